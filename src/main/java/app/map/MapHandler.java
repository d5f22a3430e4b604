/*
 * Declares the calls a map view implementation answers: Android lifecycle hooks from onCreate to
 * destroy and onLowMemory, access to its View, getting and setting the position, location updates,
 * follow mode and track visibility.
 */
package app.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

public interface MapHandler {
    LatLng getPosition();

    void onPause();

    void reload();

    boolean isFollowing();

    void setPosition(LatLng latLng);

    void setTrackVisible(boolean visible);

    void updateLocation(Location location, boolean center, boolean animate, boolean force);

    void onCreate(Context context, Bundle inState);

    void onSaveInstanceState(Bundle state);

    void stop();

    void onStop();

    void onStart();

    View getView();

    void onResume();

    void destroy();

    void onLowMemory();

    void setFollow(boolean follow);
}
