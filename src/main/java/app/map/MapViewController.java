package app.map;

import android.content.Context;
import android.content.SharedPreferences;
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

public final class MapViewController extends MapPresenter implements MapHandler {
    public w4.k_2 mapView;
    public x4.o_2 trackLine;
    public ArrayList track;
    public x4.i_2 cursorMarker;
    public x4.i_2 currentMarker;
    public DistanceOverlay locationMarker;
    public n4.a_2 followTarget;
    public DualDistanceOverlay compassMarker;
    public x4.e_2 pointOverlay;
    public x4.e_2 layerOverlay;
    public ArrayList pointMarkers;
    public ArrayList layerMarkers;
    public Dispatcher dispatcher;
    public x4.h_2 frontOverlay;
    public Handler handler;
    public boolean updating = false;

    /**
     * Removes the location and compass overlays and drops the follow target. Badges in style 2 on
     * both marker lists go back to style 0; other styles are left as they are.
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
        for (int i = 0; i < this.layerMarkers.size(); i++) {
            BadgeDrawable drawable = (BadgeDrawable) ((x4.l_2) this.layerMarkers.get(i)).b;
            if (drawable.style == 2) {
                drawable.setStyle(0);
            }
        }
        for (int i = 0; i < this.pointMarkers.size(); i++) {
            BadgeDrawable drawable2 = (BadgeDrawable) ((x4.l_2) this.pointMarkers.get(i)).b;
            if (drawable2.style == 2) {
                drawable2.setStyle(0);
            }
        }
    }

    public final void updateTrack(u4.c_2 currentPoint) {
        // Called right after the first point is added, so the sole point is added a second time
        // and the list holds two entries before it reaches the line.
        if (this.track.size() == 1) {
            this.track.add(currentPoint);
        }
        // The line and the cursor marker are created together on the first call only. Later calls
        // reuse both.
        if (this.trackLine == null) {
            this.trackLine = new x4.o_2(this.mapView);
            // detach the line from any info window
            z4.b_2 infoWindow = this.trackLine.c;
            if (infoWindow != null && infoWindow.d == this.trackLine) {
                infoWindow.d = null;
            }
            this.trackLine.c = null;
            this.trackLine.m = true;
            this.trackLine.f.setColor(-16711936);
            this.trackLine.m = true;
            this.trackLine.f.setStrokeWidth(15.0f);
            this.trackLine.d.o = false;
            this.mapView.getOverlays().add(this.trackLine);
            this.cursorMarker = new x4.i_2(this.mapView);
            this.cursorMarker.c = null;
            Drawable iconDrawable = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.blue_crose, null);
            if (iconDrawable != null) {
                this.cursorMarker.d = iconDrawable;
            } else {
                this.cursorMarker.i();
            }
            // Anchor 0.5/0.5 centres the icon on the point instead of hanging it from a corner.
            this.cursorMarker.f = 0.5f;
            this.cursorMarker.g = 0.5f;
            this.mapView.getOverlays().add(this.cursorMarker);
        }
        boolean shouldBeVisible = MapPresenter.trackVisible;
        // Assigns only on change, so the line's flag follows MapPresenter.trackVisible.
        if (shouldBeVisible != this.trackLine.a) {
            this.trackLine.a = shouldBeVisible;
        }
        if (this.trackLine.a) {
            this.trackLine.g(this.track);
        }
        if (MapPresenter.trackVisible) {
            ((w4.f_2) this.mapView.getController()).c(currentPoint);
        }
        // The cursor follows every fix, even while the track line is hidden.
        this.cursorMarker.j(currentPoint);
        this.mapView.invalidate();
    }

    @Override
    public final void clear() {
        // A failure while handing the preferences over is ignored so the overlays below are still
        // walked.
        try {
            o4.a_2.k().i(this.context, PreferenceManager.getDefaultSharedPreferences(this.context));
        } catch (Exception e) {
        }
        x4.c_2 overlayManager = (x4.c_2) this.mapView.getOverlayManager();
        x4.r_2 backgroundOverlay = overlayManager.a;
        // Re-reads the overlay list until a backward iterator can be taken. A concurrent change
        // that throws IndexOutOfBoundsException causes another attempt instead of an error.
        while (true) {
            ListIterator backwardIter;
            try {
                CopyOnWriteArrayList overlays = overlayManager.b;
                backwardIter = overlays.listIterator(overlays.size());
            } catch (IndexOutOfBoundsException ignored) {
                // the overlay list changed while it was read; try again
                continue;
            }
            x4.a_2 reverseIterator = new x4.a_2(backwardIter);
            while (reverseIterator.a.hasPrevious()) {
                reverseIterator.next();
            }
            return;
        }
    }

    @Override
    public final LatLng getPosition() {
        // Returns null until setPosition has created the marker.
        if (this.currentMarker == null) {
            return null;
        }
        // Field b holds latitude and a holds longitude, as written by setPosition.
        u4.c_2 position = this.currentMarker.e;
        return new LatLng(position.b, position.a);
    }

    @Override
    public final void setPosition(LatLng latLng) {
        // The marker is created and added to the overlays once. Later calls only move it.
        if (this.currentMarker == null) {
            this.currentMarker = new x4.i_2(this.mapView);
            this.mapView.getOverlays().add(this.currentMarker);
        }
        x4.i_2 marker = this.currentMarker;
        double latitude = latLng.latitude;
        double longitude = latLng.longitude;
        u4.c_2 star = new u4.c_2(0);
        star.b = latitude;
        star.a = longitude;
        star.c = 0.0;
        marker.e = star;
        if (marker.h()) {
            z4.b_2 infoWindow = marker.c;
            if (infoWindow != null) {
                infoWindow.a();
            }
            marker.k();
        }
        u4.a_2 boundingBox = new u4.a_2(latitude, longitude, latitude, longitude);
        // The default position is only taken from here while the track is hidden. updateLocation
        // sets it while the track is shown.
        if (!MapPresenter.trackVisible) {
            MapPresenter.defaultPosition = latLng;
        }
        this.mapView.invalidate();
    }

    @Override
    public final void setTrackVisible(boolean visible) {
        MapPresenter.trackVisible = visible;
        // Turning the track on removes the location and compass overlays.
        if (MapPresenter.trackVisible) {
            clearOverlays();
        }
    }

    @Override
    public final void updateLocation(Location location, boolean followPosition, boolean rotateMap, boolean rotateMarker) {
        try {
            // With savePosition at 0, fixes are ignored entirely: markers, track and camera stay
            // unchanged.
            if (savePosition == 0) {
                return;
            }
            if (this.locationMarker != null) {
                this.locationMarker.updateLocation(location);
            }
            if (this.compassMarker != null) {
                this.compassMarker.updateLocation(location);
            }
            u4.c_2 currentPoint = new u4.c_2(location.getLatitude(), location.getLongitude());
            this.track.add(currentPoint);
            // keep at most 1800 track points
            if (this.track.size() > 1800) {
                this.track.remove(0);
            }
            // Counts every accepted fix, whether or not the map follows. The 1800th counted fix
            // while following resets it to 0 and skips centring, rotation and the track redraw for
            // that fix.
            this.zoomLevel++;
            if (MapPresenter.trackVisible && this.currentMarker != null) {
                this.currentMarker.j(currentPoint);
                MapPresenter.defaultPosition = new LatLng(currentPoint.b, currentPoint.a);
            }
            if (!followPosition) {
                return;
            }
            if (this.zoomLevel >= 1800) {
                this.zoomLevel = 0;
                return;
            }
            long currentTime = System.currentTimeMillis();
            // Centres on the fix at most once per 1000 ms. Fixes arriving sooner still extend the
            // track.
            if (currentTime - this.lastUpdate >= 1000) {
                this.lastUpdate = currentTime;
                if (!rotateMap && MapPresenter.trackVisible) {
                    ((w4.f_2) this.mapView.getController()).c(currentPoint);
                }
            }
            if (this.locationMarker != null && this.followTarget != null && this.compassMarker == null) {
                ((w4.f_2) this.mapView.getController()).c(this.followTarget);
            } else if (this.compassMarker != null) {
                ((w4.f_2) this.mapView.getController()).c(currentPoint);
            }
            // The map turns so the heading points up. Bearing 90 gives a map rotation of (360 -
            // 90) % 360 = 270 and a marker rotation of -270. Bearing 0 gives 0.
            if (rotateMap && (rotateMarker || (this.locationMarker == null && this.compassMarker == null))) {
                if (this.locationMarker != null) {
                    this.locationMarker.rotation = rotateMarker ? -(360.0f - location.getBearing()) : 0.0f;
                }
                if (this.compassMarker != null) {
                    this.compassMarker.rotation = rotateMarker ? -(360.0f - location.getBearing()) : 0.0f;
                }
                this.mapView.r = (360.0f - location.getBearing()) % 360.0f;
            } else if (this.mapView.getMapOrientation() != 0.0f) {
                if (this.locationMarker != null) {
                    this.locationMarker.rotation = 0.0f;
                }
                if (this.compassMarker != null) {
                    this.compassMarker.rotation = 0.0f;
                }
                this.mapView.r = 0.0f;
            }
            // Any exception above is swallowed, so a failing fix may already be in the track
            // without the line being redrawn.
            updateTrack(currentPoint);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void setFollow(boolean follow) {
        x4.h_2 front = this.frontOverlay;
        MapPresenter.loaded = follow;
        try {
            // Removing before adding moves frontOverlay to the end of the overlay list without
            // leaving a second copy.
            this.mapView.getOverlays().remove(front);
            this.mapView.getOverlays().add(front);
        } catch (Exception e) {
        }
    }

    @Override
    public final void pause() {
    }

    @Override
    public final void resume() {
        x4.c_2 overlayManager = (x4.c_2) this.mapView.getOverlayManager();
        x4.r_2 backgroundOverlay = overlayManager.a;
        while (true) {
            ListIterator backwardIter;
            try {
                CopyOnWriteArrayList overlays = overlayManager.b;
                backwardIter = overlays.listIterator(overlays.size());
            } catch (IndexOutOfBoundsException ignored) {
                // the overlay list changed while it was read; try again
                continue;
            }
            x4.a_2 reverseIterator = new x4.a_2(backwardIter);
            while (reverseIterator.a.hasPrevious()) {
                reverseIterator.next();
            }
            o4.a_2.k().j(PreferenceManager.getDefaultSharedPreferences(this.context));
            return;
        }
    }

    @Override
    public final void start(Context context, Bundle bundle) {
        this.context = context;
        try {
            String sourcePath = TrackLogger.getLogDirectory(this.context) + "osm_layer_source_list.xml";
            this.pointList.clear();
            this.pointList.loadDefaults(sourcePath);
        } catch (Exception e) {
        }
        try {
            // Falls back to the per-country file only when the log-directory list loaded nothing,
            // e.g. "osm_layer_source_list_JP.xml" for country "JP".
            if (this.pointList.size() == 0) {
                this.pointList.loadDefaults(this.context, String.format("osm_layer_source_list_%s.xml", Locale.getDefault().getCountry()));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void stop() {
        // Passing the emptied list to the line clears the drawn track too.
        this.track.clear();
        try {
            if (this.trackLine != null) {
                this.trackLine.g(this.track);
            }
            // The current marker and default position are only dropped when MapPresenter.loaded is
            // false.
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

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        o4.a_2.k().j(PreferenceManager.getDefaultSharedPreferences(this.context));
    }

    @Override
    public final void destroy() {
        this.zoomLevel = 0;
        if (this.mapView != null) {
            n4.b_2 controller = this.mapView.getController();
            if (controller != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                String latitude = "";
                boolean showCurrentMarker = false;
                float latitudeFloat = 36.0f;
                float longitudeFloat = 138.0f;
                float zoomFloat = 10.0f;
                // Without preferences the camera starts at 36.0/138.0 with zoom 10 and no targets.
                if (prefs != null) {
                    latitudeFloat = prefs.getFloat("lastLati", 36.0f);
                    longitudeFloat = prefs.getFloat("lastLong", 138.0f);
                    zoomFloat = prefs.getFloat("zoom", 10.0f);
                    showCurrentMarker = prefs.getBoolean("isShowCurMarker", false);
                    latitude = prefs.getString("targetMakerFilenames", "");
                }
                w4.f_2 mapController = (w4.f_2) controller;
                mapController.c(new u4.c_2(latitudeFloat, longitudeFloat));
                mapController.a.d(zoomFloat);
                this.mapView.setBuiltInZoomControls(true);
                this.mapView.setMultiTouchControls(true);
                this.mapView.setTilesScaledToDpi(true);
                this.mapView.getZoomController().c(3);
                setFollow(MapPresenter.loaded);
                DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
                x4.p_2 scaleBarOverlay = new x4.p_2(this.mapView);
                scaleBarOverlay.u = true;
                scaleBarOverlay.g = false;
                scaleBarOverlay.h = false;
                scaleBarOverlay.m = -1.0;
                // Text size scales with density, e.g. 2.0 gives 30 px.
                float textSize = this.context.getResources().getDisplayMetrics().density * 15.0f;
                scaleBarOverlay.t.setTextSize(textSize);
                // The scale bar starts at half the screen width, e.g. 540 px on a 1080 px screen.
                scaleBarOverlay.c = metrics.widthPixels / 2;
                scaleBarOverlay.d = 10;
                this.mapView.getOverlays().add(scaleBarOverlay);
                // The flag makes reloadLayers skip clearOverlays during this setup.
                this.updating = true;
                reloadLayers();
                this.updating = false;
                if (MapPresenter.defaultPosition != null && MapPresenter.trackOverlay != null) {
                    ((MainActivity) MapPresenter.trackOverlay).showPosition(MapPresenter.defaultPosition);
                }
                try {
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

    @Override
    public final boolean isFollowing() {
        return this.currentMarker != null;
    }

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

    @Override
    public final void refresh() {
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

    @Override
    public final LatLng getCurrentLocation() {
        // Falls back to the fixed 36.0/138.0 when positions are not kept or the track is empty.
        if (savePosition != 0) {
            if (this.track.size() > 0) {
                u4.c_2 lastPoint = (u4.c_2) this.track.get(this.track.size() - 1);
                return new LatLng(lastPoint.b, lastPoint.a);
            }
        }
        return new LatLng(36.0, 138.0);
    }

    @Override
    public final float getZoomLevel() {
        return this.mapView.getZoomLevel();
    }

    @Override
    public final void showPointMarkers(boolean fitToMarkers) {
        clearOverlays();
        ArrayList list = this.pointMarkers;
        // The old items are reset by clearOverlays first, then dropped. The previous overlay is
        // removed below so overlays never stack.
        list.clear();
        for (int i = 0; i < this.markerPoints.size(); i++) {
            Waypoint2 point = (Waypoint2) this.markerPoints.get(i);
            x4.l_2 item = new x4.l_2(new u4.c_2(point.latitude, point.longitude));
            item.c = 2;
            BadgeDrawable badge = new BadgeDrawable(this.context, 0);
            badge.label = point.name;
            item.b = badge;
            list.add(item);
        }
        if (this.pointOverlay != null) {
            this.mapView.getOverlays().remove(this.pointOverlay);
        }
        this.pointOverlay = new x4.e_2(list, this.dispatcher, this.context);
        this.mapView.getOverlays().add(this.pointOverlay);
        if (fitToMarkers) {
            zoomToFit(list);
        }
        this.mapView.invalidate();
    }

    @Override
    public final void showLayerMarkers(boolean fitToMarkers) {
        clearOverlays();
        ArrayList list = this.layerMarkers;
        // The old items are reset by clearOverlays first, then dropped. The previous overlay is
        // removed below so overlays never stack.
        list.clear();
        for (int i = 0; i < this.layerPoints.size(); i++) {
            Waypoint2 point = (Waypoint2) this.layerPoints.get(i);
            x4.l_2 item = new x4.l_2(new u4.c_2(point.latitude, point.longitude));
            item.c = 2;
            BadgeDrawable badge = new BadgeDrawable(this.context, 1);
            badge.label = point.name;
            item.b = badge;
            list.add(item);
        }
        if (this.layerOverlay != null) {
            this.mapView.getOverlays().remove(this.layerOverlay);
        }
        this.layerOverlay = new x4.e_2(list, this.dispatcher, this.context);
        this.mapView.getOverlays().add(this.layerOverlay);
        if (fitToMarkers) {
            zoomToFit(list);
        }
        this.mapView.invalidate();
    }

    public final void reloadLayers() {
        if (!this.updating) {
            clearOverlays();
        }
        w4.k_2 mapView = this.mapView;
        int size = mapView.getOverlays().size();
        // Walks from the last index down so removals do not shift the indices still to visit. Each
        // removal has its own try, so one failure does not stop the rest.
        while (true) {
            size--;
            if (size < 0) {
                break;
            }
            try {
                x4.r_2 overlay = (x4.r_2) mapView.getOverlays().get(size);
                if (overlay != null) {
                    ((x4.k_2) mapView.getOverlays().get(size)).a = false;
                    mapView.getOverlays().remove(overlay);
                }
            } catch (Exception e) {
            }
        }
        Waypoint activeLayer = null;
        MeshDescriptorList layerList = this.pointList;
        // Only layers with flag bit 2 set get a tile overlay. Walking backwards and inserting each
        // at index 0 leaves them in pointList order ahead of every other overlay.
        for (int i = layerList.size() - 1; i >= 0; i--) {
            Waypoint currentLayer = (Waypoint) layerList.get(i);
            if ((currentLayer.flags & 2) == 2) {
                q4.h_2 tileProvider = new q4.h_2(this.context, s4.e_2.a);
                tileProvider.h(new s4.d_2(
                        "GSI" + currentLayer.id,
                        currentLayer.zoomMin,
                        30,
                        currentLayer.pixels,
                        currentLayer.extension,
                        new String[]{currentLayer.url}
                ));
                currentLayer.mapLayer = new x4.r_2(tileProvider, true, true);
                x4.r_2 tilesOverlay = currentLayer.mapLayer;
                if (tilesOverlay.i != 0) {
                    tilesOverlay.i = 0;
                    BitmapDrawable bitmapDrawable = tilesOverlay.h;
                    tilesOverlay.h = null;
                    q4.a_2.c.a(bitmapDrawable);
                }
                mapView.getOverlays().add(0, currentLayer.mapLayer);
                // activeLayer ends up as the enabled entry with the highest index, the first one
                // met by this backward loop.
                if (activeLayer == null) {
                    activeLayer = currentLayer;
                }
            }
        }
        // After rebuilding, the camera returns to the newest track point when there is one.
        if (this.track.size() > 0) {
            n4.b_2 controller = mapView.getController();
            n4.a_2 targetPosition = (n4.a_2) this.track.get(this.track.size() - 1);
            ((w4.f_2) controller).c(targetPosition);
        }
        this.mapView.getZoomController().c(3);

        // credit line of the first enabled layer, OpenStreetMap when none is enabled
        if (this.searchThread != null) {
            MainActivity activity = (MainActivity) this.searchThread;
            TextView creditLinkView = (TextView) activity.findViewById(R.id.txtCreditlink);
            String copyrightUrlStr = activeLayer == null
                    ? "https://www.openstreetmap.org/copyright"
                    : (String) activeLayer.copyright.url;
            activity.creditUrl = copyrightUrlStr;
            String copyrightNameStr = activeLayer == null ? "OpenStreetMap" : (String) activeLayer.copyright.name;
            // A credit with a URL is underlined in one colour. An empty URL gets a different
            // colour and no underline.
            if (!copyrightUrlStr.equals("")) {
                copyrightNameStr = String.format("<u>%s</u>", copyrightNameStr);
                creditLinkView.setTextColor(-16776961);
            } else {
                creditLinkView.setTextColor(-12303292);
            }
            creditLinkView.setText(Html.fromHtml(copyrightNameStr));
            TextView creditAfterkView = (TextView) activity.findViewById(R.id.txtCreditAfterk);
            String authorStr = activeLayer == null ? "Contributors" : (String) activeLayer.copyright.author;
            creditAfterkView.setText(" " + authorStr);
        }
        this.mapView.invalidate();
    }

    @Override
    public final void initMap() {
        reloadLayers();
    }

    public final void zoomToFit(ArrayList pointList) {
        double centerLatitude = 0.0;
        double centerLongitude = 0.0;
        // The centre is the newest track point, else the first marker, else 0/0.
        if (this.track.size() != 0) {
            u4.c_2 lastPoint = (u4.c_2) this.track.get(this.track.size() - 1);
            centerLongitude = lastPoint.b;
            centerLatitude = lastPoint.a;
        } else if (pointList.size() > 0) {
            centerLongitude = ((u4.c_2) ((x4.l_2) pointList.get(0)).a).b;
            centerLatitude = ((u4.c_2) ((x4.l_2) pointList.get(0)).a).a;
        }

        // Start at the opposite extremes so the first point replaces all four values.
        double minLong = Integer.MAX_VALUE;
        double maxLong = Integer.MIN_VALUE;
        double minLat = Integer.MAX_VALUE;
        double maxLat = Integer.MIN_VALUE;

        for (final Object p : pointList) {
            x4.l_2 item = (x4.l_2) p;
            u4.c_2 geo = (u4.c_2) item.a;
            double longDiff = geo.b - centerLongitude;
            double latDiff = geo.a - centerLatitude;

            if (longDiff < minLong) minLong = longDiff;
            if (longDiff > maxLong) maxLong = longDiff;
            if (latDiff < minLat) minLat = latDiff;
            if (latDiff > maxLat) maxLat = latDiff;
        }

        // box of twice the largest offset around the centre
        double longitudeRange, latitudeRange;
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

        u4.a_2 box = new u4.a_2(latitudeMax, eastLongitude, longitudeMax, westLongitude);

        double minZoom = this.mapView.getMaxZoomLevel();
        int mapViewTileSize = this.mapView.getWidth();
        int mapViewHeight = this.mapView.getHeight();

        double westX = u4.r_2.h(box.d, true);
        double longitudeSpan = u4.r_2.h(box.c, true) - westX;
        // A west edge right of the east edge is taken as crossing the wrap point, so one full x
        // range of 1.0 is added.
        if (longitudeSpan < 0.0) {
            longitudeSpan += 1.0;
        }
        double zoomFitLat;
        // Double.MIN_VALUE marks an axis with zero span as giving no zoom limit.
        if (longitudeSpan == 0.0) {
            zoomFitLat = Double.MIN_VALUE;
        } else {
            // zoom = log2(pixels / span / u4.r_2.a). Doubling the pixels per span adds one zoom
            // level.
            zoomFitLat = Math.log(mapViewTileSize / longitudeSpan / u4.r_2.a) / Math.log(2.0);
        }

        double northY = u4.r_2.i(box.a, true);
        double latitudeSpan = u4.r_2.i(box.b, true) - northY;
        double zoomFitLon;
        if (latitudeSpan <= 0.0) {
            zoomFitLon = Double.MIN_VALUE;
        } else {
            zoomFitLon = Math.log(mapViewHeight / latitudeSpan / u4.r_2.a) / Math.log(2.0);
        }

        // The tighter of the two axes wins. When both axes are unbounded, the maximum zoom is
        // used.
        if (zoomFitLat == Double.MIN_VALUE) {
            zoomFitLat = zoomFitLon;
        } else if (zoomFitLon != Double.MIN_VALUE) {
            zoomFitLat = Math.min(zoomFitLon, zoomFitLat);
        }

        double zoomLevelNew = zoomFitLat != Double.MIN_VALUE && !(zoomFitLat > minZoom) ? zoomFitLat : minZoom;
        // The result is clamped to the view's allowed zoom range.
        zoomLevelNew = Math.min(this.mapView.getMaxZoomLevel(), Math.max(zoomLevelNew, this.mapView.getMinZoomLevel()));

        double newZoomLevel = zoomLevelNew;
        double centerLatitudeNew = (box.a + box.b) / 2.0;
        double centerLongitudeNew = box.a();
        u4.c_2 mapCenterNew = new u4.c_2(centerLatitudeNew, centerLongitudeNew);

        w4.k_2 tempView = this.mapView;
        int screenWidth = tempView.getWidth();
        int screenHeight = tempView.getHeight();

        float orientation = this.mapView.getMapOrientation();
        boolean horizontalWrap = this.mapView.I;
        boolean verticalWrap = this.mapView.J;

        w4.k_2 targetView = this.mapView;
        int centerOffsetX = targetView.getMapCenterOffsetX();

        int centerOffsetY = targetView.getMapCenterOffsetY();

        Rect screenRect = new Rect(0, 0, screenWidth, screenHeight);

        u4.r_2 ts1 = w4.k_2.getTileSystem();

        w4.m_2 proj = new w4.m_2(newZoomLevel, screenRect, mapCenterNew, 0L, 0L, orientation, horizontalWrap, verticalWrap, ts1, centerOffsetX, centerOffsetY);

        Point topLeft = new Point();

        double longitude = box.a();
        double latitude = Math.max(box.a, box.b);

        boolean commonBottom1 = proj.l;
        double zoom = proj.n;
        topLeft.x = u4.r_2.j(proj.g(u4.r_2.e(longitude, zoom, commonBottom1), commonBottom1));

        boolean yBottom = proj.m;
        int y3 = topLeft.y = u4.r_2.j(proj.h(u4.r_2.f(latitude, zoom, yBottom), yBottom));

        double latitude2 = Math.min(box.a, box.b);

        boolean xLeft = proj.l;
        topLeft.x = u4.r_2.j(proj.g(u4.r_2.e(longitude, zoom, xLeft), xLeft));

        boolean yTop = proj.m;
        int y6 = topLeft.y = u4.r_2.j(proj.h(u4.r_2.f(latitude2, zoom, yTop), yTop));

        // Half the vertical difference between the view height and the two edge rows. A nonzero
        // value shifts the projection before the final move.
        int newX2Other = (this.mapView.getHeight() - y6 - y3) / 2;

        if (newX2Other != 0) {
            proj.b(0L, newX2Other);
            proj.d(this.mapView.getWidth() / 2, this.mapView.getHeight() / 2, mapCenterNew, false);
        }

        ((w4.f_2) this.mapView.getController()).a(mapCenterNew, newZoomLevel);
    }
}
