/*
 * Turns map gestures into map coordinates. Both handlers convert the touch pixel through the
 * MapView projection, pass the point as a LatLng to MainActivity, and return true to consume the
 * gesture.
 */
package overlay;

import android.view.MotionEvent;
import app.map.MapPresenter;
import app.map.MapViewController;
import com.google.android.gms.maps.model.LatLng;
import jp.garmerix.jaltetor.MainActivity;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * The OpenStreetMap controller's front overlay (MapViewController.frontOverlay, kept on top by setFollow).
 * As on the Google map, a tap on the map while the camera does not follow the fix places the position
 * there through the host's updatePositionDisplay; a long press opens the host's fine-position mode.
 */
public final class OverlayHolder extends Overlay {
    public MapViewController controller;

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        // While MapPresenter.loaded is set, or when MainActivity does not host the map, returning
        // false lets the tap pass to the other overlays.
        if (MapPresenter.loaded || !(mapView.getContext() instanceof MainActivity)) return false;
        // fromPixels maps the touch point to latitude and longitude in the map's current
        // projection.
        IGeoPoint p = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
        ((MainActivity) mapView.getContext()).updatePositionDisplay(new LatLng(p.getLatitude(), p.getLongitude()));
        return true;
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView) {
        // Same gate as the single tap, so long presses are handled under exactly the same
        // conditions.
        if (MapPresenter.loaded || !(mapView.getContext() instanceof MainActivity)) return false;
        IGeoPoint p = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
        ((MainActivity) mapView.getContext()).onMapLongClick(new LatLng(p.getLatitude(), p.getLongitude()));
        return true;
    }
}
