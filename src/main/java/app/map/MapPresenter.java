/*
 * Abstract base for MapHandler implementations that holds the map state they share: the save and
 * follow flags, the target GPX documents and the list of loaded target filenames. Subclasses
 * supply the current centre, the zoom and the map setup, and are notified through the onTargets
 * hooks. saveSettings writes the centre, zoom, marker flag and target list to the default
 * SharedPreferences. It and loadTargets both read context, so context has to be set before either
 * is called.
 */
package app.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.gpx.GpxDocument;
import app.layers.MeshDescriptorList;
import app.maps.util.ParcelUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import track.TrackSink;
import track.TrackSource;

public abstract class MapPresenter implements MapHandler {
    public byte savePosition = 1;
    public byte followMode = 0;

    public static boolean loaded = false;

    public int zoomLevel = 0;
    public long lastUpdate = 0L;
    /**
     * trackVisible is static, so both the constructor's reset to true and setTrackVisible affect
     * every instance.
     */
    public static boolean trackVisible;

    public static LatLng defaultPosition;

    public MapPresenter() {
        this.trackVisible = true;
        this.searchThread = null;
        this.pointList = new MeshDescriptorList(1);
        this.trackFile = new GpxDocument();
        this.targetFile = new GpxDocument();
        this.showCurMarker = false;
        this.targetFilenames = new ArrayList<>();
    }

    public LocationSearch searchThread;

    /** Re-applies the map's gesture listeners after trackSource / searchThread change. */
    public void updateListeners() {
    }

    public TrackSink trackSource;
    public static TrackSource trackOverlay;
    public Context context;

    public final MeshDescriptorList pointList;
    public boolean showCurMarker;
    public final GpxDocument trackFile;
    public final GpxDocument targetFile;
    public final ArrayList targetFilenames;

    @Override
    public void setTrackVisible(boolean visible) {
        this.trackVisible = visible;
    }

    public abstract LatLng getCurrentLatLng();

    public abstract float getZoom();

    public void onTargetsLoaded(boolean flag) {}

    public void onTargetsChanged(boolean flag) {}

    public void onTargetsCleared() {}

    public abstract void initMap();

    public final void saveSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = preferences.edit();
        LatLng latLng = this.getCurrentLatLng();
        // Position and zoom are written only when savePosition is non-zero and neither coordinate
        // is exactly 0.0. A centre at latitude 0.0, or an unset (0, 0), therefore leaves the
        // previously stored values in place.
        if ((this.savePosition & 255) != 0 && latLng.latitude != 0.0D && latLng.longitude != 0.0D) {
            editor.putFloat("lastLati", (float) latLng.latitude);
            editor.putFloat("lastLong", (float) latLng.longitude);
            editor.putFloat("zoom", this.getZoom());
        }

        editor.putBoolean("isShowCurMarker", this.showCurMarker);
        String filenames = "";

        // each name is followed by a comma; the last one is cut off below
        for (int i = 0; i < this.targetFilenames.size(); ++i) {
            filenames = new StringBuilder(filenames).append((String) this.targetFilenames.get(i)).append(",").toString();
        }

        String value;
        if (filenames.length() > 0) {
            // For the names a.gpx and b.gpx the loop builds "a.gpx,b.gpx," and this keeps
            // "a.gpx,b.gpx"; an empty list stores the empty string.
            value = filenames.substring(0, filenames.length() - 1);
        } else {
            value = filenames;
        }

        editor.putString("targetMakerFilenames", value);
        editor.commit();
    }

    /**
     * An empty filename drops every target: it is passed to trackFile with false, the hook gets
     * false, and the name list is emptied. A new name is loaded into trackFile and recorded only
     * after the load, so a load that throws leaves targetFilenames unchanged. A name already in
     * the list does nothing.
     */
    public final void toggleTarget(String filename, boolean flag) throws IOException, ParseException, ParserConfigurationException, SAXException {
        if (filename.equals("")) {
            this.trackFile.loadFile(filename, false);
            this.onTargetsChanged(false);
            this.targetFilenames.clear();
        } else if (this.targetFilenames.indexOf(filename) == -1) {
            this.trackFile.loadFile(filename, true);
            this.onTargetsChanged(flag);
            this.targetFilenames.add(filename);
        }
    }

    public final void loadTargets(boolean flag) throws IOException, ParseException, ParserConfigurationException, SAXException {
        // The marker flag is set before loading, so it stays true even if loadFile throws.
        this.showCurMarker = true;
        String path = ParcelUtils.getGpxFilePath(this.context, "");
        this.targetFile.loadFile(path, false);
        this.onTargetsLoaded(flag);
    }
}
