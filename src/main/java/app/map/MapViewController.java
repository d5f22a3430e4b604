/*
 * Drives an osmdroid MapView: it builds tile layers from the layer list, draws the recorded GPS
 * track, and shows position, cursor and target markers, plus the credit line. onCreate loads the
 * layer list and calls setupView, which restores the saved camera, adds a scale bar and calls
 * reloadLayers to rebuild the tile overlays. updateLocation appends each fix to track and, in
 * follow mode, recenters and rotates the map and redraws the line through updateTrack.
 * onTargetsLoaded and onTargetsChanged turn waypoint lists into badge overlays. The static
 * MapPresenter flags trackVisible and loaded, and defaultPosition, tie these paths together.
 */
package app.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config.TrackLogger;
import app.gpx.Waypoint;
import app.gpx.Waypoint2;
import app.layers.MeshDescriptorList;
import app.map.MapHandler;
import app.ui.Dispatcher;
import util.NumberParser;

import jp.garmerix.jaltetor.MainActivity;
import jp.garmerix.jaltetor.madoca.R;

/**
 * Implements MapHandler on top of MapPresenter, whose inherited fields (context, pointList,
 * targetFile, trackFile, counters) and static flags are read and written throughout.
 */
public final class MapViewController extends MapPresenter implements MapHandler {
    public MapView mapView;
    public Polyline trackLine;
    /**
     * GeoPoints of received fixes, oldest first, capped at 1800 by updateLocation; the last
     * element serves as the current position in getCurrentLatLng, reloadLayers and zoomToFit.
     */
    public ArrayList track;
    public Marker cursorMarker;
    public Marker currentMarker;
    public DistanceOverlay locationMarker;
    /**
     * When a location marker exists and no compass marker does, follow mode centers the map on
     * this point; clearOverlays resets it to null.
     */
    public IGeoPoint followTarget;
    public DualDistanceOverlay compassMarker;
    public ItemizedIconOverlay pointOverlay;
    public ItemizedIconOverlay layerOverlay;
    public ArrayList pointMarkers;
    public ArrayList layerMarkers;
    public Dispatcher dispatcher;
    /**
     * setFollow removes and re-adds this overlay so it sits last in the overlay list and is drawn
     * above the others.
     */
    public Overlay frontOverlay;
    public Handler handler;
    /**
     * True only while setupView runs reloadLayers, so that reloadLayers skips clearOverlays during
     * initial setup.
     */
    public boolean updating = false;

    /**
     * Removes the location and compass overlays, drops the follow target, and returns every badge
     * in style 2 to style 0 in both marker lists; the badge overlays themselves stay on the map.
     */
    public final void clearOverlays() {
        if (this.locationMarker != null) {
            this.mapView.getOverlays().remove(this.locationMarker);
        }
        this.locationMarker = null;
        this.followTarget = null;
        if (this.compassMarker != null) {
            this.mapView.getOverlays().remove(this.compassMarker);
        }
        this.compassMarker = null;
        // The casts rely on every item having a BadgeDrawable marker, which holds for items built
        // by onTargetsLoaded and onTargetsChanged.
        for (int i = 0; i < this.layerMarkers.size(); i++) {
            BadgeDrawable drawable = (BadgeDrawable) ((OverlayItem) this.layerMarkers.get(i)).getDrawable();
            if (drawable.style == 2) {
                drawable.setStyle(0);
            }
        }
        for (int i = 0; i < this.pointMarkers.size(); i++) {
            BadgeDrawable drawable2 = (BadgeDrawable) ((OverlayItem) this.pointMarkers.get(i)).getDrawable();
            if (drawable2.style == 2) {
                drawable2.setStyle(0);
            }
        }
    }

    /**
     * Redraws the track polyline from track and moves the cursor marker to currentPoint; it
     * expects currentPoint to be already appended to track.
     */
    public final void updateTrack(GeoPoint currentPoint) {
        // After the first fix the list holds one point, so that point is added again to give the
        // polyline two vertices.
        if (this.track.size() == 1) {
            this.track.add(currentPoint);
        }
        // The line and the cursor marker are created together on the first call, so cursorMarker
        // is non-null whenever trackLine is.
        if (this.trackLine == null) {
            this.trackLine = new Polyline(this.mapView);
            // detach the line from any info window
            this.trackLine.setInfoWindow(null);
            this.trackLine.getOutlinePaint().setColor(Color.GREEN);
            this.trackLine.getOutlinePaint().setStrokeWidth(15.0f);
            this.trackLine.setGeodesic(false);
            this.mapView.getOverlays().add(this.trackLine);
            this.cursorMarker = new Marker(this.mapView);
            this.cursorMarker.setInfoWindow(null);
            Drawable iconDrawable = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.blue_crose, null);
            if (iconDrawable != null) {
                this.cursorMarker.setIcon(iconDrawable);
            } else {
                this.cursorMarker.setDefaultIcon();
            }
            this.cursorMarker.setAnchor(0.5f, 0.5f);
            this.mapView.getOverlays().add(this.cursorMarker);
        }
        // The line's enabled state follows MapPresenter.trackVisible on each call, and points are
        // only pushed while it is enabled.
        boolean shouldBeVisible = MapPresenter.trackVisible;
        if (shouldBeVisible != this.trackLine.isEnabled()) {
            this.trackLine.setEnabled(shouldBeVisible);
        }
        if (this.trackLine.isEnabled()) {
            this.trackLine.setPoints(this.track);
        }
        if (MapPresenter.trackVisible) {
            this.mapView.getController().setCenter(currentPoint);
        }
        this.cursorMarker.setPosition(currentPoint);
        this.mapView.invalidate();
    }

    /**
     * Hands osmdroid's Configuration the default shared preferences before resuming the map view.
     */
    @Override
    public final void onStart() {
        // A failure while handing the preferences over is ignored so the overlays below are still
        // resumed.
        try {
            Configuration.getInstance().load(this.context, PreferenceManager.getDefaultSharedPreferences(this.context));
        } catch (Exception e) {
        }
        this.mapView.onResume();
    }

    @Override
    public final LatLng getPosition() {
        // Null until setPosition creates the marker, or again after stop removes it.
        if (this.currentMarker == null) {
            return null;
        }
        GeoPoint position = this.currentMarker.getPosition();
        return new LatLng(position.getLatitude(), position.getLongitude());
    }

    /**
     * Creates the current-position marker on first use and places it at latLng with altitude 0.
     */
    @Override
    public final void setPosition(LatLng latLng) {
        if (this.currentMarker == null) {
            this.currentMarker = new Marker(this.mapView);
            this.mapView.getOverlays().add(this.currentMarker);
        }
        Marker marker = this.currentMarker;
        double latitude = latLng.latitude;
        double longitude = latLng.longitude;
        GeoPoint star = new GeoPoint(latitude, longitude, 0.0);
        marker.setPosition(star);
        // While the track is shown, updateLocation keeps defaultPosition in step with fixes, so a
        // manual position is only stored when it is hidden.
        if (!MapPresenter.trackVisible) {
            MapPresenter.defaultPosition = latLng;
        }
        this.mapView.invalidate();
    }

    /**
     * Turning the track on also removes the location and compass overlays and resets highlighted
     * badges through clearOverlays; turning it off changes only the flag.
     */
    @Override
    public final void setTrackVisible(boolean visible) {
        MapPresenter.trackVisible = visible;
        if (MapPresenter.trackVisible) {
            clearOverlays();
        }
    }

    /**
     * Handles one location fix: it feeds the distance overlays, appends to track, then, in follow
     * mode only, recenters, rotates and redraws the track. Any exception ends the call silently,
     * keeping the steps already done.
     */
    @Override
    public final void updateLocation(Location location, boolean followPosition, boolean rotateMap, boolean rotateMarker) {
        try {
            // With savePosition at 0 nothing is recorded, and getCurrentLatLng falls back to its
            // fixed point.
            if (savePosition == 0) {
                return;
            }
            if (this.locationMarker != null) {
                this.locationMarker.updateLocation(location);
            }
            if (this.compassMarker != null) {
                this.compassMarker.updateLocation(location);
            }
            GeoPoint currentPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
            this.track.add(currentPoint);
            // keep at most 1800 track points
            if (this.track.size() > 1800) {
                this.track.remove(0);
            }
            // zoomLevel here counts fixes since setupView reset it to 0.
            this.zoomLevel++;
            if (MapPresenter.trackVisible && this.currentMarker != null) {
                this.currentMarker.setPosition(currentPoint);
                MapPresenter.defaultPosition = new LatLng(currentPoint.getLatitude(), currentPoint.getLongitude());
            }
            if (!followPosition) {
                return;
            }
            // Every 1800th follow-mode fix resets the counter and skips centering, rotation and
            // the track redraw for that fix.
            if (this.zoomLevel >= 1800) {
                this.zoomLevel = 0;
                return;
            }
            long currentTime = System.currentTimeMillis();
            // Centers at most about once per 1000 ms, and only when the map is not being rotated
            // and the track is visible.
            if (currentTime - this.lastUpdate >= 1000) {
                this.lastUpdate = currentTime;
                if (!rotateMap && MapPresenter.trackVisible) {
                    this.mapView.getController().setCenter(currentPoint);
                }
            }
            // The follow target wins when only the location marker exists; with a compass marker
            // the map centers on the fix itself.
            if (this.locationMarker != null && this.followTarget != null && this.compassMarker == null) {
                this.mapView.getController().setCenter(this.followTarget);
            } else if (this.compassMarker != null) {
                this.mapView.getController().setCenter(currentPoint);
            }
            // Example: bearing 90 gives map orientation (360-90)%360 = 270 and, with rotateMarker,
            // marker rotation -270; bearing 0 gives orientation 0.
            if (rotateMap && (rotateMarker || (this.locationMarker == null && this.compassMarker == null))) {
                if (this.locationMarker != null) {
                    this.locationMarker.rotation = rotateMarker ? -(360.0f - location.getBearing()) : 0.0f;
                }
                if (this.compassMarker != null) {
                    this.compassMarker.rotation = rotateMarker ? -(360.0f - location.getBearing()) : 0.0f;
                }
                this.mapView.setMapOrientation((360.0f - location.getBearing()) % 360.0f);
            } else if (this.mapView.getMapOrientation() != 0.0f) {
                if (this.locationMarker != null) {
                    this.locationMarker.rotation = 0.0f;
                }
                if (this.compassMarker != null) {
                    this.compassMarker.rotation = 0.0f;
                }
                this.mapView.setMapOrientation(0.0f);
            }
            // The track line is only redrawn on fixes that reach this point in follow mode.
            updateTrack(currentPoint);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the follow flag in MapPresenter.loaded; stop reads that flag to decide whether to
     * keep the current marker.
     */
    @Override
    public final void setFollow(boolean follow) {
        Overlay front = this.frontOverlay;
        MapPresenter.loaded = follow;
        try {
            this.mapView.getOverlays().remove(front);
            this.mapView.getOverlays().add(front);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onPause() {
    }

    /**
     * Resumes the map and writes osmdroid's configuration back to the default preferences.
     */
    @Override
    public final void onResume() {
        this.mapView.onResume();
        Configuration.getInstance().save(this.context, PreferenceManager.getDefaultSharedPreferences(this.context));
    }

    /**
     * Reads the layer list from the log directory; if that yields no layers, loads a
     * country-specific default, e.g. osm_layer_source_list_JP.xml for country JP.
     */
    @Override
    public final void onCreate(Context context, Bundle bundle) {
        this.context = context;
        try {
            String sourcePath = TrackLogger.getLogDirectory(this.context) + "osm_layer_source_list.xml";
            this.pointList.clear();
            this.pointList.loadDefaults(sourcePath);
        } catch (Exception e) {
        }
        try {
            // Runs whether the first load threw or simply produced an empty list.
            if (this.pointList.size() == 0) {
                this.pointList.loadDefaults(this.context, String.format("osm_layer_source_list_%s.xml", Locale.getDefault().getCountry()));
            }
        } catch (Exception e) {
        }
        // the new view is set up once, from the saved camera, with the layers just read
        setupView();
    }

    /**
     * Empties the track and its line; unless loaded is set, also removes the current marker and
     * forgets defaultPosition, so isFollowing then returns false.
     */
    @Override
    public final void stop() {
        this.track.clear();
        try {
            if (this.trackLine != null) {
                this.trackLine.setPoints(this.track);
            }
            if (!MapPresenter.loaded) {
                if (this.currentMarker != null) {
                    this.mapView.getOverlays().remove(this.currentMarker);
                }
                this.currentMarker = null;
                MapPresenter.defaultPosition = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only osmdroid's configuration is persisted; the bundle is not written.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        Configuration.getInstance().save(this.context, PreferenceManager.getDefaultSharedPreferences(this.context));
    }

    /** osmdroid's MapView needs no teardown of its own here; the tile layers are dropped in onStop. */
    @Override
    public final void destroy() {
    }

    /**
     * Resets the fix counter, then, when a map view and controller exist, restores center and zoom
     * from preferences, enables touch and zoom controls, adds the scale bar, rebuilds layers and
     * re-applies saved targets.
     */
    public final void setupView() {
        this.zoomLevel = 0;
        if (this.mapView != null) {
            IMapController controller = this.mapView.getController();
            if (controller != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                String latitude = "";
                boolean showCurrentMarker = false;
                float latitudeFloat = 36.0f;
                float longitudeFloat = 138.0f;
                float zoomFloat = 10.0f;
                // Without preferences, or when keys are missing, the view opens at 36, 138 with
                // zoom 10.
                if (prefs != null) {
                    latitudeFloat = prefs.getFloat("lastLati", 36.0f);
                    longitudeFloat = prefs.getFloat("lastLong", 138.0f);
                    zoomFloat = prefs.getFloat("zoom", 10.0f);
                    showCurrentMarker = prefs.getBoolean("isShowCurMarker", false);
                    latitude = prefs.getString("targetMakerFilenames", "");
                }
                controller.setCenter(new GeoPoint(latitudeFloat, longitudeFloat));
                controller.setZoom((double) zoomFloat);
                this.mapView.setBuiltInZoomControls(true);
                this.mapView.setMultiTouchControls(true);
                this.mapView.setTilesScaledToDpi(true);
                this.mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
                // Reapplies the stored follow flag and moves frontOverlay to the top of the
                // overlay list.
                setFollow(MapPresenter.loaded);
                DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
                ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(this.mapView);
                scaleBarOverlay.setCentred(true);
                scaleBarOverlay.setAlignBottom(false);
                scaleBarOverlay.setAlignRight(false);
                // Example: a density of 2.0 gives 30 px text; the bar is centred at half the
                // screen width, 10 px from the top.
                float textSize = this.context.getResources().getDisplayMetrics().density * 15.0f;
                scaleBarOverlay.setTextSize(textSize);
                scaleBarOverlay.setScaleBarOffset(metrics.widthPixels / 2, 10);
                this.mapView.getOverlays().add(scaleBarOverlay);
                // Setting updating makes reloadLayers skip clearOverlays for this initial build.
                this.updating = true;
                reloadLayers();
                this.updating = false;
                if (MapPresenter.defaultPosition != null && MapPresenter.trackOverlay != null) {
                    ((MainActivity) MapPresenter.trackOverlay).updatePositionDisplay(MapPresenter.defaultPosition);
                }
                try {
                    // Failures while restoring targets are swallowed so setup still completes.
                    if (showCurrentMarker) {
                        loadTargets(false);
                    }
                    if (latitude.length() > 0) {
                        // comma separated list, at most 20 entries are used
                        String[] stringArray = NumberParser.split(44, latitude);
                        int sizeMin = Math.min(stringArray.length, 20);
                        for (int i = 0; i < sizeMin; i++) {
                            toggleTarget(stringArray[i], false);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Tracks whether the current-position marker exists, not the follow flag.
     */
    @Override
    public final boolean isFollowing() {
        return this.currentMarker != null;
    }

    /**
     * Re-reads the layer list from the log directory and rebuilds the tile overlays; an error
     * leaves the previous overlays in place only if it happens before reloadLayers.
     */
    @Override
    public final void reload() {
        try {
            String sourcePath = TrackLogger.getLogDirectory(this.context) + "osm_layer_source_list.xml";
            this.pointList.clear();
            this.pointList.loadDefaults(sourcePath);
            reloadLayers();
        } catch (Exception e) {
        }
    }

    /**
     * Drops each layer's reference to its TilesOverlay; reloadLayers creates fresh ones.
     */
    @Override
    public final void onStop() {
        for (int i = 0; i < this.pointList.size(); i++) {
            ((Waypoint) this.pointList.get(i)).mapLayer = null;
        }
    }

    @Override
    public final void onLowMemory() {
    }

    @Override
    public final View getView() {
        return this.mapView;
    }

    /**
     * Last recorded fix when recording is on and track is non-empty, otherwise the same 36, 138
     * default that setupView uses.
     */
    @Override
    public final LatLng getCurrentLatLng() {
        if (savePosition != 0) {
            if (this.track.size() > 0) {
                GeoPoint lastPoint = (GeoPoint) this.track.get(this.track.size() - 1);
                return new LatLng(lastPoint.getLatitude(), lastPoint.getLongitude());
            }
        }
        return new LatLng(36.0, 138.0);
    }

    @Override
    public final float getZoom() {
        return (float) this.mapView.getZoomLevelDouble();
    }

    /**
     * Rebuilds pointMarkers from targetFile as style-0 badges at each waypoint's centre and
     * replaces pointOverlay, with dispatcher as the item listener; optionally zooms to fit.
     */
    @Override
    public final void onTargetsLoaded(boolean fitToMarkers) {
        // clearOverlays runs first so it resets styles on the old items before the list is
        // emptied.
        clearOverlays();
        ArrayList list = this.pointMarkers;
        list.clear();
        for (int i = 0; i < this.targetFile.size(); i++) {
            Waypoint2 point = (Waypoint2) this.targetFile.get(i);
            OverlayItem item = new OverlayItem(point.name, point.comment, new GeoPoint(point.lat, point.lon));
            item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            BadgeDrawable badge = new BadgeDrawable(this.context, 0);
            badge.label = point.name;
            item.setMarker(badge);
            list.add(item);
        }
        // The new overlay is appended at the end, so it draws above overlays added earlier.
        if (this.pointOverlay != null) {
            this.mapView.getOverlays().remove(this.pointOverlay);
        }
        this.pointOverlay = new ItemizedIconOverlay(list, this.dispatcher, this.context);
        this.mapView.getOverlays().add(this.pointOverlay);
        if (fitToMarkers) {
            zoomToFit(list);
        }
        this.mapView.invalidate();
    }

    /**
     * Same as onTargetsLoaded but for trackFile, using style-1 badges, layerMarkers and
     * layerOverlay.
     */
    @Override
    public final void onTargetsChanged(boolean fitToMarkers) {
        clearOverlays();
        ArrayList list = this.layerMarkers;
        list.clear();
        for (int i = 0; i < this.trackFile.size(); i++) {
            Waypoint2 point = (Waypoint2) this.trackFile.get(i);
            OverlayItem item = new OverlayItem(point.name, point.comment, new GeoPoint(point.lat, point.lon));
            item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            BadgeDrawable badge = new BadgeDrawable(this.context, 1);
            badge.label = point.name;
            item.setMarker(badge);
            list.add(item);
        }
        if (this.layerOverlay != null) {
            this.mapView.getOverlays().remove(this.layerOverlay);
        }
        this.layerOverlay = new ItemizedIconOverlay(list, this.dispatcher, this.context);
        this.mapView.getOverlays().add(this.layerOverlay);
        if (fitToMarkers) {
            zoomToFit(list);
        }
        this.mapView.invalidate();
    }

    /**
     * Removes every TilesOverlay, then adds one for each layer whose state has bit 2 set,
     * recenters on the last fix, and updates the credit text from the highest-index enabled layer.
     */
    public final void reloadLayers() {
        if (!this.updating) {
            clearOverlays();
        }
        MapView mapView = this.mapView;
        int size = mapView.getOverlays().size();
        // Walks from the end so removals do not shift the indices still to visit; non-tile
        // overlays fail the cast and are skipped by the catch.
        while (true) {
            size--;
            if (size < 0) {
                break;
            }
            try {
                TilesOverlay overlay = (TilesOverlay) mapView.getOverlays().get(size);
                if (overlay != null) {
                    mapView.getOverlays().get(size).setEnabled(false);
                    mapView.getOverlays().remove(overlay);
                    overlay.onDetach(mapView);
                }
            } catch (Exception e) {
            }
        }
        Waypoint activeLayer = null;
        MeshDescriptorList layerList = this.pointList;
        // Walking backwards while inserting at index 0 keeps list order, e.g. [A,B,C] ends as
        // A,B,C below all other overlays; the first layer met, the highest index, becomes
        // activeLayer.
        for (int i = layerList.size() - 1; i >= 0; i--) {
            Waypoint currentLayer = (Waypoint) layerList.get(i);
            if ((currentLayer.state & 2) == 2) {
                MapTileProviderBasic tileProvider = new MapTileProviderBasic(this.context, TileSourceFactory.DEFAULT_TILE_SOURCE);
                // The tile source uses maximum zoom 30 and a single base URL; a stored
                // PREF_TILE_URL value replaces the URL of every enabled layer.
                tileProvider.setTileSource(new XYTileSource(
                        "GSI" + currentLayer.id,
                        currentLayer.zoomMin,
                        30,
                        currentLayer.pixels,
                        currentLayer.extension,
                        new String[]{PreferenceManager.getDefaultSharedPreferences(this.context).getString("PREF_TILE_URL", currentLayer.url)}
                ));
                currentLayer.mapLayer = new TilesOverlay(tileProvider, this.context, true, true);
                TilesOverlay tilesOverlay = currentLayer.mapLayer;
                // A loading background of 0 is transparent, so layers below show through untiled
                // areas.
                tilesOverlay.setLoadingBackgroundColor(0);
                mapView.getOverlays().add(0, currentLayer.mapLayer);
                if (activeLayer == null) {
                    activeLayer = currentLayer;
                }
            }
        }
        // With no recorded fixes the center stays where it was.
        if (this.track.size() > 0) {
            IMapController controller = mapView.getController();
            IGeoPoint targetPosition = (IGeoPoint) this.track.get(this.track.size() - 1);
            controller.setCenter(targetPosition);
        }
        this.mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);

        // credit line of the first enabled layer, OpenStreetMap when none is enabled
        if (this.searchThread != null) {
            MainActivity activity = (MainActivity) this.searchThread;
            TextView creditLinkView = (TextView) activity.findViewById(R.id.txtCreditlink);
            String copyrightUrlStr = activeLayer == null
                    ? "https://www.openstreetmap.org/copyright"
                    : (String) activeLayer.copyright.secondary;
            activity.copyrightUrl = copyrightUrlStr;
            String copyrightNameStr = activeLayer == null ? "OpenStreetMap" : (String) activeLayer.copyright.primary;
            // A non-empty URL makes the name underlined and blue; an empty one leaves it plain in
            // dark gray.
            if (!copyrightUrlStr.equals("")) {
                copyrightNameStr = String.format("<u>%s</u>", copyrightNameStr);
                creditLinkView.setTextColor(Color.BLUE);
            } else {
                creditLinkView.setTextColor(Color.DKGRAY);
            }
            creditLinkView.setText(Html.fromHtml(copyrightNameStr));
            TextView creditAfterkView = (TextView) activity.findViewById(R.id.txtCreditAfterk);
            String authorStr = activeLayer == null ? "Contributors" : (String) activeLayer.copyright.tertiary;
            creditAfterkView.setText(" " + authorStr);
        }
        this.mapView.invalidate();
    }

    @Override
    public final void initMap() {
        reloadLayers();
    }

    /**
     * Zooms to a box centered on the last fix, or else on the first item, or else 0,0, whose
     * half-height and half-width are twice the largest offset of any item from that center.
     */
    public final void zoomToFit(ArrayList pointList) {
        double centerLatitude = 0.0;
        double centerLongitude = 0.0;
        // centerLongitude receives the latitude and centerLatitude the longitude; the names are
        // kept consistent below, so longDiff and minLong/maxLong are latitude offsets.
        if (this.track.size() != 0) {
            GeoPoint lastPoint = (GeoPoint) this.track.get(this.track.size() - 1);
            centerLongitude = lastPoint.getLatitude();
            centerLatitude = lastPoint.getLongitude();
        } else if (pointList.size() > 0) {
            centerLongitude = ((OverlayItem) pointList.get(0)).getPoint().getLatitude();
            centerLatitude = ((OverlayItem) pointList.get(0)).getPoint().getLongitude();
        }

        // Integer extremes seed the min/max search; with an empty pointList the loop never runs
        // and these values remain.
        double minLong = Integer.MAX_VALUE;
        double maxLong = Integer.MIN_VALUE;
        double minLat = Integer.MAX_VALUE;
        double maxLat = Integer.MIN_VALUE;

        for (final Object p : pointList) {
            OverlayItem item = (OverlayItem) p;
            IGeoPoint geo = item.getPoint();
            double longDiff = geo.getLatitude() - centerLongitude;
            double latDiff = geo.getLongitude() - centerLatitude;

            if (longDiff < minLong) minLong = longDiff;
            if (longDiff > maxLong) maxLong = longDiff;
            if (latDiff < minLat) minLat = latDiff;
            if (latDiff > maxLat) maxLat = latDiff;
        }

        // box of twice the largest offset around the centre
        double longitudeRange, latitudeRange;
        // Example: center latitude 35 with items at 35.1 and 34.8 gives offsets 0.1 and -0.2; -0.2
        // dominates, so the pair is 35.4 and 34.6.
        if (minLong * minLong > maxLong * maxLong) {
            longitudeRange = centerLongitude - minLong * 2;
            latitudeRange = centerLongitude + minLong * 2;
        } else {
            longitudeRange = centerLongitude - maxLong * 2;
            latitudeRange = centerLongitude + maxLong * 2;
        }

        double longitudeMin, latitudeMin, longitudeMax, latitudeMax;
        if (minLat * minLat > maxLat * maxLat) {
            longitudeMin = centerLatitude - minLat * 2;
            latitudeMin = centerLatitude + minLat * 2;
        } else {
            longitudeMin = centerLatitude - maxLat * 2;
            latitudeMin = centerLatitude + maxLat * 2;
        }

        // Orders each pair so the larger value becomes the north or east edge and the smaller the
        // south or west edge.
        if (latitudeRange > longitudeRange) {
            longitudeMax = longitudeRange;
            latitudeMax = latitudeRange;
        } else {
            longitudeMax = latitudeRange;
            latitudeMax = longitudeRange;
        }

        double westLongitude, eastLongitude;
        if (latitudeMin > longitudeMin) {
            westLongitude = longitudeMin;
            eastLongitude = latitudeMin;
        } else {
            westLongitude = latitudeMin;
            eastLongitude = longitudeMin;
        }

        // BoundingBox takes north, east, south, west; the call animates to fit it.
        BoundingBox box = new BoundingBox(latitudeMax, eastLongitude, longitudeMax, westLongitude);
        this.mapView.zoomToBoundingBox(box, true);
    }
}
