/*
 * Google Maps implementation of MapPresenter: the host supplies mapView and forwards its lifecycle
 * calls here, and onCreate requests the map, whose arrival in onMapReady runs setupMap to set
 * gestures, click listeners, the saved camera and the green track polyline. updateLocation records
 * each fix in the static trackPoints list, moves marker and camera, and redraws the polyline;
 * after 1800 counted fixes it tears the map down and calls onCreate again, so onMapReady and
 * setupMap run anew. Flags such as loaded, trackVisible, defaultPosition, savePosition and
 * lastUpdate live in MapPresenter. getMapType rereads a layer list file on each call.
 */
package app.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.gpx.Waypoint;
import app.layers.MeshDescriptorList;
import app.config.TrackLogger;

import java.util.ArrayList;

import jp.garmerix.jaltetor.MainActivity;

/**
 * Map backend for the main screen (Google Maps). The host sets mapView; onCreate asks it for the
 * GoogleMap, and onMapReady keeps the map and sets it up.
 */
public final class MapFragment extends MapPresenter implements OnMapReadyCallback {
    /**
     * Static, so one track is shared by all instances; updateLocation keeps it at 1800 points or
     * fewer by dropping the oldest, and stop empties it.
     */
    public static final ArrayList<LatLng> trackPoints = new ArrayList<>();
    public MapView mapView;
    public GoogleMap googleMap;
    public Polyline polyline;
    public Marker marker;
    /**
     * Holds the first non-null saved state; the rebuild in updateLocation passes it back to
     * onCreate.
     */
    public Bundle mapState;
    /** Fixes recorded since the map view was last built (it is rebuilt every 1800). */
    public int aidLayerIndex = 0;
    /** Listeners the host gives for map clicks; the click one is the host activity. */
    public GoogleMap.OnMapClickListener aidLocationChangeListener;
    public GoogleMap.OnMapLongClickListener markerClickListener;

    @Override
    public void onCreate(Context context, Bundle savedInstanceState) {
        this.context = context;
        // the host's map click and long-click listeners (MainActivity)
        aidLocationChangeListener = searchThread;
        markerClickListener = trackSource;
        // Keeps the earliest bundle, since a rebuild calls onCreate with mapState itself.
        if (mapState == null) {
            mapState = savedInstanceState;
        }
        MapView mapView = this.mapView;
        // Relaxes the thread policy only around the map view's creation, so its disk or network
        // access is not flagged; finally restores the old policy even when onCreate throws.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(threadPolicy).permitAll().build());
        try {
            mapView.onCreate(savedInstanceState);
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        // delivered to onMapReady once the map exists
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Also runs after each rebuild, because onCreate requests the map again; until then
        // googleMap is null and updateLocation, reload and initMap skip their map work.
        this.googleMap = map;
        setupMap();
    }

    @Override
    public void onStop() {
        mapView.onStop();
    }

    @Override
    public void onStart() {
        mapView.onStart();
    }


    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        mapView.onSaveInstanceState(bundle);
    }

    @Override
    public void reload() {
        // reload and initMap do the same thing; getMapType rereads the layer list on every call.
        if (googleMap != null)
            googleMap.setMapType(getMapType());

    }

    @Override
    public void initMap() {
        if (googleMap != null) {
            googleMap.setMapType(getMapType());
        }
    }

    public void setupMap() {
        // Reset so the rebuild countdown starts afresh for the new map.
        aidLayerIndex = 0;
        if (googleMap != null) {
            googleMap.clear();

            UiSettings uiSettings = googleMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(true);
            uiSettings.setZoomGesturesEnabled(true);
            uiSettings.setMapToolbarEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setRotateGesturesEnabled(false);
            // Panning starts disabled; updateListeners turns it on once a click listener is
            // present.
            uiSettings.setScrollGesturesEnabled(false);
            uiSettings.setTiltGesturesEnabled(true);
            uiSettings.setCompassEnabled(false);

            // While following (loaded true) no click listeners are attached here; setFollow sets
            // them when the mode changes.
            if (!loaded) {
                googleMap.setOnMapClickListener(aidLocationChangeListener);
                googleMap.setOnMapLongClickListener(markerClickListener);
            }

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // The camera falls back to 36, 137 at zoom 18 when no position was saved.
            float lastLati = settings.getFloat("lastLati", 36f);
            float lastLong = settings.getFloat("lastLong", 137f);
            float zoom = settings.getFloat("zoom", 18f);
            LatLng lastLatLng = new LatLng(lastLati, lastLong);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, zoom));
            googleMap.setMapType(getMapType());

            // Width scales with font density, so at scaledDensity 2.0 the track line is 10 px
            // wide. 0xFF00FF00 is opaque green in ARGB. The end cap is a blue default marker.
            float f = context.getResources().getDisplayMetrics().scaledDensity;
            polyline = googleMap.addPolyline(new PolylineOptions()
                    .width(f * 5.0F)
                    .color(0xFF00FF00)
                    .endCap(new CustomCap(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE), 60.0F)));

            // Re-centres on the position recorded before the map was set up. The listener is cast
            // to MainActivity, and the step is skipped while the host has cleared it.
            if (defaultPosition != null && aidLocationChangeListener != null)
                ((MainActivity) aidLocationChangeListener).updatePositionDisplay(defaultPosition);
        }
    }

    @Override
    public void onResume() {
        mapView.onResume();
    }

    @Override
    public LatLng getPosition() {
        // Returns null while no marker exists.
        Marker marker = this.marker;
        if (marker == null) {
            return null;
        }
        return marker.getPosition();
    }

    @Override
    public void setPosition(LatLng latLng) {
        // googleMap must already be set by onMapReady for the first call, since creating the
        // marker uses it.
        Marker marker = this.marker;
        if (marker == null) {
            // The first call creates the marker and later calls only move it.
            this.marker = googleMap.addMarker(new MarkerOptions().position(latLng).alpha(0.7F));
        } else {
            marker.setPosition(latLng);
        }
        // Only while the track is hidden does this become the position setupMap re-centres on;
        // while it is shown, updateLocation keeps defaultPosition in step with the marker.
        if (!trackVisible) {
            defaultPosition = latLng;
        }
    }

    @Override
    public void destroy() {
        mapView.onDestroy();
        aidLayerIndex = 0;

    }

    @Override
    public void onPause() {
        mapView.onPause();
    }

    @Override
    public void stop() {
        // Empties the shared track and the drawn line; marker and saved position are dropped only
        // when not following, and any exception is ignored.
        trackPoints.clear();
        try {
            if (polyline != null)
                polyline.setPoints(trackPoints);
            if (!loaded) {
                Marker marker = this.marker;
                if (marker != null) {
                    marker.remove();
                }
                this.marker = null;
                defaultPosition = null;
            }
        } catch (Exception e) {
        }

    }


    @Override
    public boolean isFollowing() {
        // True whenever a marker exists, independent of the loaded flag that setFollow sets.
        return marker != null;
    }

    @Override
    public float getZoom() {
        // 18 matches setupMap's default zoom for when the map is not ready.
        return (googleMap != null) ? googleMap.getCameraPosition().zoom : 18f;
    }


    @Override
    public void setFollow(boolean b) {
        // Both modes keep the click listener; following (true) only removes the long-click one.
        loaded = b;
        if (googleMap != null) {
            try {
                if (b) {
                    googleMap.setOnMapClickListener(aidLocationChangeListener);
                    googleMap.setOnMapLongClickListener(null);
                } else {
                    googleMap.setOnMapClickListener(aidLocationChangeListener);
                    googleMap.setOnMapLongClickListener(markerClickListener);
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void updateLocation(Location location, boolean b, boolean c, boolean d) {
        try {
            // Nothing is recorded while savePosition is 0 or before the map is ready.
            if (savePosition != 0 && googleMap != null) {
                LatLng jaltetorLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                location.getLatitude();
                location.getLongitude();
                trackPoints.add(jaltetorLatLng);
                // Caps the track at 1800 points: the 1801st fix pushes out the first.
                if (trackPoints.size() > 1800)
                    trackPoints.remove(0);
                // Counts toward the rebuild even when b is false; at one fix per second the map
                // view is recreated every 1800 s, or 30 minutes.
                aidLayerIndex++;
                if (trackVisible && marker != null) {
                    marker.setPosition(jaltetorLatLng);
                    defaultPosition = jaltetorLatLng;
                }
                // With b false the fix is stored and the marker moved, but camera and polyline are
                // left as they are.
                if (!b)
                    return;
                if (aidLayerIndex < 1800) {
                    long currentUpdate = System.currentTimeMillis();
                    // Plain panning is limited to once per 1000 ms; the timestamp also advances in
                    // rotating mode, though that mode moves the camera on every fix.
                    if (currentUpdate - lastUpdate >= 1000L) {
                        lastUpdate = currentUpdate;
                        if (!c) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLng(jaltetorLatLng));
                        }
                    }
                    // Rotating mode turns the camera to the fix's bearing while keeping its zoom
                    // and tilt.
                    if (c) {
                        CameraPosition pre = googleMap.getCameraPosition();
                        if (pre == null) {
                            throw new NullPointerException("previous must not be null.");
                        }
                        float targetZoom = pre.zoom;
                        float tilt = pre.tilt;
                        float bearing = location.getBearing();
                        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                                                        new CameraPosition(jaltetorLatLng, targetZoom, tilt, bearing)));
                    } else {
                        // North-up mode resets any leftover bearing to 0 in one move, again
                        // keeping zoom and tilt.
                        if (googleMap.getCameraPosition().bearing != 0f) {
                            CameraPosition pre = googleMap.getCameraPosition();
                            if (pre == null) {
                                throw new NullPointerException("previous must not be null.");
                            }
                            float targetZoom = pre.zoom;
                            float tilt = pre.tilt;
                            float bearing = 0f;
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                                    new CameraPosition(jaltetorLatLng, targetZoom, tilt, bearing)));
                        }
                    }
                    // ポリラインの頂点を追加
                    polyline.setPoints(trackPoints);
                } else {
                    // too many updates: recreate the map view
                    MapView view = this.mapView;
                    // Clearing googleMap and marker stops map calls until onMapReady hands over
                    // the new map, and the next setPosition creates a fresh marker. The view is
                    // cycled to paused before onCreate, then started and resumed again.
                    try {
                        saveSettings();
                        googleMap = null;
                        marker = null;
                        view.onStart();
                        view.onStop();
                        view.onPause();
                        onCreate(context, mapState);
                        view.onStart();
                        view.onResume();
                    } catch (Exception e) {
                    }

                    // Reset even when the rebuild threw, so another attempt waits for 1800 more
                    // fixes.
                    aidLayerIndex = 0;


                }
            }

        } catch (Exception e) {
        }

    }

    @Override
    public void updateListeners() {
        // the host's listeners as it set them now (the fine-position mode clears them while it runs)
        aidLocationChangeListener = searchThread;
        markerClickListener = trackSource;
        if (googleMap != null) {
            // Scrolling is enabled only while a camera listener is set.
            googleMap.getUiSettings().setScrollGesturesEnabled(aidLocationChangeListener != null);
        }
    }

    @Override
    public View getView() {
        return mapView;
    }


    @Override
    public LatLng getCurrentLatLng() {
        // Latest recorded fix, or 0,0 when positions are not being saved or none has arrived yet.
        if (savePosition != 0 && trackPoints.size() > 0)
            return trackPoints.get(trackPoints.size() - 1);
        else
            return new LatLng(0, 0);
    }


    /**
     * Refills pointList, shared with MapPresenter, from google_layer_source_list.xml in the log
     * directory, falling back to the bundled asset of that name when the file yields no entries.
     * The first entry whose state has bit 2 set gives its id as the map type; with states 1 then 3
     * the second wins, since 3 & 2 is 2. With no such entry the result stays 1,
     * GoogleMap.MAP_TYPE_NORMAL.
     */
    public int getMapType() {
        int result = 1;

        MeshDescriptorList mapTypeSourceList;
        mapTypeSourceList = pointList;

        try {
            String fed1GoogleLayerFile =
                    TrackLogger.getLogDirectory(context) + "google_layer_source_list.xml";
            // Load errors are ignored, so a missing file just leads to the asset fallback.
            mapTypeSourceList.clear();
            mapTypeSourceList.loadFromFile(fed1GoogleLayerFile);
        } catch (Exception e) {
        }
        try {
            if (mapTypeSourceList.size() == 0) {
                mapTypeSourceList.loadFromAssets(context, "google_layer_source_list.xml");
            }
        } catch (Exception er) {
        }

        for (int i = 0; i < mapTypeSourceList.size(); i++) {
            if ((((Waypoint) mapTypeSourceList.get(i)).state & 2) == 2) {
                result = (int) ((Waypoint) mapTypeSourceList.get(i)).id;
                break;
            }
        }
        return result;
    }
};
