package app.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import mapsettings.UiSettingsWrapper;

import androidx.fragment.app.v_2;

import app.layers.MeshDescriptorList;
import app.config.TrackLogger;
import app.sources.LayerSource;

import java.util.ArrayList;

import jp.garmerix.jaltetor.MainActivity;

import mapclient.MapClient;
import mapinit.MapsFactories;
import mapview.MapControl;
import mapview.MapHolderView;
import mapview.MapViewController;
import mapview.MapViewDelegate;
import wrapper.WrappedObject;
import wrapper.WrappedObjectStub;
import wrapper.LifecycleRunnable;
import wrapper.CreateRunnable;
import ipc.RemoteCall;
import mapdelegate.UiSettingsDelegate;
import mapdelegate.GoogleMapDelegate;
import service.ParcelHelper;
import service.BitmapFactoryProxy;
import service.PolylineBinderStub;
import service.PolylineRemote;
import service.PolylineProxy;
import service.MarkerBinderStub;
import service.MarkerRemote;
import service.MarkerProxy;
import service.BitmapDescriptorFactoryDelegate;
import common.CommonUtils;
import mapmodel.TrackLine;
import mapmodel.MarkerHandle;
import mapmodel.LineOptions;
import mapmodel.BitmapIcon;
import mapmodel.IconCap;
import mapmodel.PinOptions;
import mapmodel.RotatedMarker;

/**
 * Map backend for the main screen. It drives the map view and its delegates through binder
 * transactions on the remote delegates, and rethrows every RemoteException as an unchecked v_2.
 */
public final class MapFragment extends MapPresenter implements MapControl {
    /**
     * Static, so every instance shares one recorded track. updateLocation caps it at 1800 points
     * and stop clears it.
     */
    public static final ArrayList<LatLng> trackPoints = new ArrayList<>();
    public MapHolderView mapView;
    public MapClient googleMap;
    public TrackLine polyline;
    public MarkerHandle marker;
    public Bundle mapState;

    @Override
    public void onCreate(Context context, Bundle savedInstanceState) {
        this.context = context;
        // Only the first saved state is kept. Later calls, including the rebuild in updateLocation
        // that passes mapState back in, must not replace it.
        if (mapState == null) {
            mapState = savedInstanceState;
        }
        MapHolderView mapView = this.mapView;
        MapViewController controller = mapView.controller;
        // The policy is relaxed to permitAll only around view creation. The finally block restores
        // it even if creation throws.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(threadPolicy).permitAll().build());
        try {
            controller.execute(savedInstanceState, new CreateRunnable(controller, savedInstanceState));
            // No delegate after creation means the map is unavailable, so a notice is shown
            // instead.
            if (controller.delegate == null) {
                MapViewController.showUnavailableNotice(mapView);
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        // Requesting the map must happen on the main thread. This check runs after creation, so a
        // call from another thread has already run the create step before it fails.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        MapViewController current = mapView.controller;
        MapViewDelegate delegate = current.delegate;
        if (delegate != null) {
            delegate.getMapAsync(this);
        } else {
            // delivered once the map delegate has been created
            current.pendingCallbacks.add(this);
        }
    }

    @Override
    public void refresh() {
        mapView.onStop();
    }

    @Override
    public void clear() {
        mapView.onStart();
    }


    @Override
    public void onLowMemory() {
        MapViewDelegate delegate = mapView.controller.delegate;
        if (delegate != null) {
            try {
                RemoteCall remote = delegate.remote;
                // One-way transaction: nothing is read back, so there is no reply parcel to
                // recycle.
                remote.transactOneway(remote.obtainData(), 6);
            } catch (RemoteException e) {
                throw new v_2(e);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        MapViewController controller = mapView.controller;
        MapViewDelegate delegate = controller.delegate;
        if (delegate != null) {
            try {
                // State round-trips through a fresh Bundle. The caller's bundle is copied in and
                // sent to the delegate. The copy is overwritten from the reply only when the
                // reply's leading int is non-zero, then copied back. A zero flag returns the
                // copied-in state unchanged.
                Bundle state = new Bundle();
                CommonUtils.copyBundle(bundle, state);
                RemoteCall remote = delegate.remote;
                Parcel data = remote.obtainData();
                ParcelHelper.writeParcelable(data, state);
                Parcel reply = remote.transact(data, 7);
                if (reply.readInt() != 0) {
                    state.readFromParcel(reply);
                }
                reply.recycle();
                CommonUtils.copyBundle(state, bundle);
            } catch (RemoteException e) {
                throw new v_2(e);
            }
        } else {
            // Without a live delegate, the state kept by the controller is used instead, if there
            // is one.
            Bundle saved = controller.savedState;
            if (saved != null) {
                bundle.putAll(saved);
            }
        }
    }

    @Override
    public void reload() {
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
        // Resets the fix counter that triggers the map rebuild in updateLocation.
        aidLayerIndex = 0;
        if (googleMap != null) {
            googleMap.clear2();

            // UI settings are switched through transaction codes of the remote delegate
            UiSettingsWrapper uiSettings = googleMap.getUiSettings();
            try {
                // Each block below writes one int under a different transaction code and fetches
                // the UI settings wrapper again. The order follows the calls as written.
                RemoteCall remote = (UiSettingsDelegate) uiSettings.delegate;
                Parcel data = remote.obtainData();
                int parcelStatus = ParcelHelper.status;
                data.writeInt(1);
                remote.transactOneway(data, 1);
            } catch (RemoteException e) {
                throw new v_2(e);
            }
            uiSettings = googleMap.getUiSettings();
            try {
                RemoteCall remote = (UiSettingsDelegate) uiSettings.delegate;
                Parcel data = remote.obtainData();
                data.writeInt(1);
                remote.transactOneway(data, 5);
            } catch (RemoteException e) {
                throw new v_2(e);
            }
            uiSettings = googleMap.getUiSettings();
            try {
                RemoteCall remote = (UiSettingsDelegate) uiSettings.delegate;
                Parcel data = remote.obtainData();
                data.writeInt(0);
                remote.transactOneway(data, 18);
            } catch (RemoteException e) {
                throw new v_2(e);
            }
            uiSettings = googleMap.getUiSettings();
            try {
                RemoteCall remote = (UiSettingsDelegate) uiSettings.delegate;
                Parcel data = remote.obtainData();
                data.writeInt(0);
                remote.transactOneway(data, 3);
            } catch (RemoteException e) {
                throw new v_2(e);
            }
            uiSettings = googleMap.getUiSettings();
            try {
                RemoteCall remote = (UiSettingsDelegate) uiSettings.delegate;
                Parcel data = remote.obtainData();
                data.writeInt(0);
                remote.transactOneway(data, 7);
            } catch (RemoteException e) {
                throw new v_2(e);
            }
            googleMap.getUiSettings().setButtonEnabled(false);
            uiSettings = googleMap.getUiSettings();
            try {
                RemoteCall remote = (UiSettingsDelegate) uiSettings.delegate;
                Parcel data = remote.obtainData();
                data.writeInt(1);
                remote.transactOneway(data, 6);
            } catch (RemoteException e) {
                throw new v_2(e);
            }
            uiSettings = googleMap.getUiSettings();
            try {
                RemoteCall remote = (UiSettingsDelegate) uiSettings.delegate;
                Parcel data = remote.obtainData();
                data.writeInt(0);
                remote.transactOneway(data, 2);
            } catch (RemoteException e) {
                throw new v_2(e);
            }

            // Listeners are attached here only when not following. setFollow swaps the marker
            // click listener when the mode changes.
            if (!loaded) {
                googleMap.setOnCameraChangeListener(aidLocationChangeListener);
                googleMap.setOnMarkerClickListener(markerClickListener);
            }

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // The defaults 36/137 and zoom 18 apply when no camera position has been stored yet.
            float lastLati = settings.getFloat("lastLati", 36f);
            float lastLong = settings.getFloat("lastLong", 137f);
            float zoom = settings.getFloat("zoom", 18f);
            LatLng lastLatLng = new LatLng(lastLati, lastLong);
            WrappedObject cameraUpdate;
            try {
                RemoteCall factory = MapsFactories.cameraUpdateFactory;
                CommonUtils.requireNonNull(factory, "CameraUpdateFactory is not initialized");
                Parcel data = factory.obtainData();
                ParcelHelper.writeParcelable(data, lastLatLng);
                data.writeFloat(zoom);
                // Builds a camera update from the stored position and zoom, then applies it to the
                // map one-way with code 4. A missing binder fails with a NullPointerException
                // instead of sending null.
                Parcel reply = factory.transact(data, 9);
                cameraUpdate = WrappedObjectStub.asInterface(reply.readStrongBinder());
                reply.recycle();
                if (cameraUpdate == null) {
                    throw new NullPointerException("null reference");
                }
            } catch (RemoteException e) {
                throw new v_2(e);
            }
            try {
                RemoteCall remote = (GoogleMapDelegate) googleMap.delegate;
                Parcel data = remote.obtainData();
                ParcelHelper.writeStrongInterface(data, cameraUpdate);
                remote.transactOneway(data, 4);
            } catch (RemoteException e) {
                throw new v_2(e);
            }
            googleMap.setMapType(getMapType());

            LineOptions plo = new LineOptions();
            // Width scales with font density, so at scaledDensity 2.0 the track line is 10 px
            // wide. 0xFF00FF00 is opaque green in ARGB.
            float f = context.getResources().getDisplayMetrics().scaledDensity;
            plo.width = f * 5.0F;
            plo.color = 0xFF00FF00;
            BitmapIcon descriptor;
            try {
                BitmapDescriptorFactoryDelegate bitmapFactory = MapsFactories.bitmapDescriptorFactory;
                CommonUtils.requireNonNull(bitmapFactory, "IBitmapDescriptorFactory is not initialized");
                RemoteCall remote = (BitmapFactoryProxy) bitmapFactory;
                Parcel data = remote.obtainData();
                data.writeFloat(240.0F);
                Parcel reply = remote.transact(data, 5);
                WrappedObject wrapped = WrappedObjectStub.asInterface(reply.readStrongBinder());
                reply.recycle();
                descriptor = new BitmapIcon(wrapped);
            } catch (RemoteException e) {
                throw new v_2(e);
            }

            // The descriptor returned by the factory becomes the line's end cap.
            IconCap gs = new IconCap(descriptor, 60.0F);
            plo.endCap = gs;
            TrackLine line;
            try {
                RemoteCall remote = (GoogleMapDelegate) googleMap.delegate;
                Parcel data = remote.obtainData();
                ParcelHelper.writeParcelable(data, plo);
                Parcel reply = remote.transact(data, 9);
                IBinder binder = reply.readStrongBinder();
                int stubStatus = PolylineBinderStub.status;
                PolylineRemote polylineRemote;
                // A null binder leaves the TrackLine wrapping null. A local interface is used
                // directly; otherwise a proxy wraps the remote binder.
                if (binder == null) {
                    polylineRemote = null;
                } else {
                    IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
                    polylineRemote = local instanceof PolylineRemote ? (PolylineRemote) local
                            : new PolylineProxy(binder, "com.google.android.gms.maps.model.internal.IPolylineDelegate", 2);
                }
                reply.recycle();
                line = new TrackLine(polylineRemote);
            } catch (RemoteException e) {
                throw new v_2(e);
            }
            polyline = line;

            // Re-centres on the position recorded before the map was set up. The listener is cast
            // to MainActivity, so it must be one whenever defaultPosition is set.
            if (defaultPosition != null)
                ((MainActivity) aidLocationChangeListener).moveToPosition(defaultPosition);
        }
    }

    @Override
    public void resume() {
        MapViewController controller = mapView.controller;
        controller.execute(null, new LifecycleRunnable(controller, 1));
    }

    @Override
    public LatLng getMarkerPosition() {
        // Returns null while no marker exists instead of querying a delegate.
        MarkerHandle marker = this.marker;
        if (marker == null) {
            return null;
        }
        try {
            RemoteCall remote = (MarkerProxy) marker.delegate;
            Parcel reply = remote.transact(remote.obtainData(), 4);
            LatLng position = (LatLng) ParcelHelper.readParcelable(reply, LatLng.CREATOR);
            reply.recycle();
            return position;
        } catch (RemoteException e) {
            throw new v_2(e);
        }
    }

    @Override
    public void setMarkerPosition(LatLng latLng) {
        MarkerHandle marker = this.marker;
        if (marker == null) {
            // The first call creates the marker and later calls only move it. Alpha starts at 1.0
            // with the other defaults and is then lowered to 0.7.
            PinOptions options = new PinOptions();
            options.anchorU = 0.5F;
            options.anchorV = 1.0F;
            options.visible = true;
            options.flat = false;
            options.rotation = 0.0F;
            options.infoWindowAnchorU = 0.5F;
            options.infoWindowAnchorV = 0.0F;
            options.alpha = 1.0F;
            options.collisionBehavior = 0;
            // A null position is rejected only on creation. An existing marker is moved with
            // whatever is passed.
            if (latLng == null) {
                throw new IllegalArgumentException("latlng cannot be null - a position is required.");
            }
            options.position = latLng;
            options.alpha = 0.7F;
            MarkerHandle added;
            try {
                RemoteCall remote = (GoogleMapDelegate) googleMap.delegate;
                Parcel data = remote.obtainData();
                ParcelHelper.writeParcelable(data, options);
                Parcel reply = remote.transact(data, 11);
                IBinder binder = reply.readStrongBinder();
                int stubStatus = MarkerBinderStub.status;
                MarkerRemote markerRemote;
                if (binder == null) {
                    markerRemote = null;
                } else {
                    IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
                    if (local instanceof MarkerRemote) {
                        markerRemote = (MarkerRemote) local;
                    } else {
                        markerRemote = new MarkerProxy(binder, "com.google.android.gms.maps.model.internal.IMarkerDelegate", 2);
                    }
                }
                reply.recycle();
                // If the delegate returns no binder, marker stays null and the next call tries to
                // create it again.
                added = markerRemote != null
                        ? options.markerType == 1 ? new RotatedMarker(markerRemote) : new MarkerHandle(markerRemote)
                        : null;
            } catch (RemoteException e) {
                throw new v_2(e);
            }
            this.marker = added;
        } else {
            marker.setPosition(latLng);
        }
        // While the track is hidden, the pin position is remembered so setupMap can re-centre
        // there.
        if (!trackVisible) {
            defaultPosition = latLng;
        }
    }

    @Override
    public void destroy() {
        MapViewController controller = mapView.controller;
        controller.execute(null, new LifecycleRunnable(controller, 0));
        aidLayerIndex = 0;

    }

    @Override
    public void pause() {
        mapView.onPause();
    }

    @Override
    public void stop() {
        // Clearing the static list affects every instance. The polyline is emptied by passing it
        // the now-empty list.
        trackPoints.clear();
        try {
            if (polyline != null)
                polyline.setPoints(trackPoints);
            // While following, the marker and default position are kept. Otherwise the marker is
            // removed from the map and forgotten.
            if (!loaded) {
                MarkerHandle marker = this.marker;
                if (marker != null) {
                    try {
                        RemoteCall remote = (MarkerProxy) marker.delegate;
                        remote.transactOneway(remote.obtainData(), 1);
                    } catch (RemoteException e) {
                        throw new v_2(e);
                    }
                }
                this.marker = null;
                defaultPosition = null;
            }
        } catch (Exception e) {
        }

    }


    @Override
    public boolean isFollowing() {
        return marker != null;
    }

    @Override
    public float getZoom() {
        // Falls back to 18 before the map exists, matching the default zoom in setupMap.
        return (googleMap != null) ? googleMap.getCameraPosition().zoom : 18f;
    }


    @Override
    public void setFollow(boolean b) {
        // Both branches set the same camera listener. Only the marker click listener differs, and
        // it is cleared while following.
        loaded = b;
        if (googleMap != null) {
            try {
                if (b) {
                    googleMap.setOnCameraChangeListener(aidLocationChangeListener);
                    googleMap.setOnMarkerClickListener(null);
                } else {
                    googleMap.setOnCameraChangeListener(aidLocationChangeListener);
                    googleMap.setOnMarkerClickListener(markerClickListener);
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void updateLocation(Location location, boolean b, boolean c, boolean d) {
        try {
            // Nothing is recorded while savePosition is 0 or before the map is attached.
            if (savePosition != 0 && googleMap != null) {
                LatLng jaltetorLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                location.getLatitude();
                location.getLongitude();
                trackPoints.add(jaltetorLatLng);
                // Keeps the newest 1800 points. remove(0) shifts the whole list on every trim.
                if (trackPoints.size() > 1800)
                    trackPoints.remove(0);
                // Counts every recorded fix. Once it reaches 1800, the next fix rebuilds the map
                // view instead of moving the camera.
                aidLayerIndex++;
                if (trackVisible && marker != null) {
                    marker.setPosition(jaltetorLatLng);
                    defaultPosition = jaltetorLatLng;
                }
                // When b is false, the point is recorded but the camera and polyline are left as
                // they are.
                if (!b)
                    return;
                if (aidLayerIndex < 1800) {
                    long currentUpdate = System.currentTimeMillis();
                    // The camera update is sent at most once per second. lastUpdate advances only
                    // when an update is sent.
                    if (currentUpdate - lastUpdate >= 1000L) {
                        lastUpdate = currentUpdate;
                        if (!c) {
                            WrappedObject cameraUpdate;
                            try {
                                RemoteCall factory = MapsFactories.cameraUpdateFactory;
                                CommonUtils.requireNonNull(factory, "CameraUpdateFactory is not initialized");
                                Parcel data = factory.obtainData();
                                ParcelHelper.writeParcelable(data, jaltetorLatLng);
                                Parcel reply = factory.transact(data, 8);
                                cameraUpdate = WrappedObjectStub.asInterface(reply.readStrongBinder());
                                reply.recycle();
                                if (cameraUpdate == null) {
                                    throw new NullPointerException("null reference");
                                }
                            } catch (RemoteException e) {
                                throw new v_2(e);
                            }
                            try {
                                RemoteCall remote = (GoogleMapDelegate) googleMap.delegate;
                                Parcel data = remote.obtainData();
                                ParcelHelper.writeStrongInterface(data, cameraUpdate);
                                remote.transactOneway(data, 4);
                            } catch (RemoteException e) {
                                throw new v_2(e);
                            }
                        }
                    }
                    // With c set, the camera follows the fix using the device bearing. Otherwise
                    // the bearing is reset to 0, only if it isn't 0 already. Zoom and tilt are
                    // kept in both cases.
                    if (c) {
                        CameraPosition pre = googleMap.getCameraPosition();
                        if (pre == null) {
                            throw new NullPointerException("previous must not be null.");
                        }
                        float targetZoom = pre.zoom;
                        float tilt = pre.tilt;
                        float bearing = location.getBearing();
                        googleMap.setLocationSource(MapsFactories.newCameraPosition(
                                                        new CameraPosition(jaltetorLatLng, targetZoom, tilt, bearing)));
                    } else {
                        if (googleMap.getCameraPosition().bearing != 0f) {
                            CameraPosition pre = googleMap.getCameraPosition();
                            if (pre == null) {
                                throw new NullPointerException("previous must not be null.");
                            }
                            float targetZoom = pre.zoom;
                            float tilt = pre.tilt;
                            float bearing = 0f;
                            googleMap.setLocationSource(MapsFactories.newCameraPosition(
                                    new CameraPosition(jaltetorLatLng, targetZoom, tilt, bearing)));
                        }
                    }
                    // ポリラインの頂点を追加
                    polyline.setPoints(trackPoints);
                } else {
                    // too many updates: recreate the map view
                    MapHolderView view = this.mapView;
                    try {
                        // Saves settings and drops the map and marker references before replaying
                        // the view lifecycle. onCreate then requests the map again.
                        saveSettings();
                        googleMap = null;
                        marker = null;
                        view.onStart();
                        MapViewController controller = view.controller;
                        view.onStop();
                        view.onPause();
                        onCreate(context, mapState);
                        controller.execute(null, new LifecycleRunnable(controller, 0));
                        controller.execute(null, new LifecycleRunnable(controller, 1));
                    } catch (Exception e) {
                    }

                    // Reset even when the rebuild throws, so the next 1800 fixes take the normal
                    // path again.
                    aidLayerIndex = 0;


                }
            }

        } catch (Exception e) {
        }

    }

    @Override
    public void pauseCameraMove() {
        if (googleMap != null) {
            // The button is enabled only while a camera listener is set.
            googleMap.getUiSettings().setButtonEnabled(aidLocationChangeListener != null);
        }
    }

    @Override
    public View getView() {
        return mapView;
    }


    @Override
    public LatLng getCurrentLatLng() {
        // Returns the newest track point, or (0,0) when recording is off or nothing has been
        // recorded yet.
        if (savePosition != 0 && trackPoints.size() > 0)
            return trackPoints.get(trackPoints.size() - 1);
        else
            return new LatLng(0, 0);
    }


    public int getMapType() {
        // 1 is returned when no source carries flag bit 2.
        int result = 1;

        MeshDescriptorList mapTypeSourceList;
        mapTypeSourceList = pointList;

        try {
            String fed1GoogleLayerFile =
                    TrackLogger.getLogDirectory(context) + "google_layer_source_list.xml";
            // The list is cleared and reloaded from the log directory on every call. Load failures
            // are ignored and keep whatever was read. The asset copy is used only when that left
            // the list empty.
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
            // The first source with bit 2 set wins, and its id is narrowed to int.
            if ((((LayerSource) mapTypeSourceList.get(i)).flags & 2) == 2) {
                result = (int) ((LayerSource) mapTypeSourceList.get(i)).id;
                break;
            }
        }
        return result;
    }
};
