/*
 * Drives the main screen under Robolectric through each map backend. The spinner puts the Google
 * map fragment, the osmdroid controller or nothing into the map frame. With the simulated receiver
 * started, tests wait for the controller's track list to grow before they check the cursor, the
 * orientation, the targets and the fine position. Every test starts with host(), which saves the
 * map type and the gps mock provider and points osmdroid's paths into the app cache before launch,
 * and ends with host.finish(). The layer list tests build LayerListActivity from the intent the
 * main screen started, then feed the result back to the main screen.
 */
package jp.garmerix.jaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import app.config.TrackLogger;
import app.map.BadgeDrawable;
import app.map.MapFragment;
import app.map.MapPresenter;
import app.map.MapViewController;
import com.google.android.gms.maps.GoogleMap;
import app.gpx.Waypoint;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;
import stubs.GoogleMapStandIn;
import stubs.TileServerStandIn;
import stubs.TestLocationProviders;

/**
 * Maps on the main screen: the map spinner, the OpenStreetMap view following the receiver's fixes
 * (track, targets from a waypoint file with distance readout and beep, fine position), tile layers
 * from the layer list, and the layer list screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestLocationProviders.class)
public class MapTest {
    /**
     * The position the receiver is expected to report: the cursor, the map centre and the target
     * distances are all checked against it.
     */
    static final double LAT = 35.681236, LON = 139.767125;

    /** The receiver at LAT, LON; the fix reaches the screen's map through the gps provider; mapType as saved. */
    static Start.Host host(String receiver, int mapType) {
        Start.Host host = new Start.Host(receiver);
        // commit() writes synchronously, so the values are in place before launch reads them.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("mapType", mapType)
            .putStringSet("PREF_USEED_MOCK_PROVIDER", Collections.singleton("1")).commit();
        File base = new File(host.app.getCacheDir(), "osmdroid"); // osmdroid's cache, as the app's load() would set on a device
        // Must run before launch so the map view the activity creates picks up these paths.
        Configuration.getInstance().setOsmdroidBasePath(base);
        Configuration.getInstance().setOsmdroidTileCache(new File(base, "tiles"));
        return host;
    }

    /**
     * Launches, accepts the EULA dialog and presses Start so the receiver connects. Fixes arrive
     * later, so tests then wait with until().
     */
    static MainActivity launchAndStart(Start.Host host) {
        MainActivity a = host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        return a;
    }

    static void until(Start.Host host, BooleanSupplier done) {
        // Advances the host 100 ms at a time until done holds or 20 s of wall time pass. The final
        // assertion makes a timeout fail the test rather than fall through.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) host.run(100);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void mapSpinnerSwitchesNoneGoogleAndOpenStreetMap() {
        // Saved map type 1 makes the Google fragment the first presenter, as the first assertion
        // shows.
        Start.Host host = host("none", 1);
        MainActivity a = host.launch();
        Spinner maps = a.findViewById(R.id.spnMap);
        ViewGroup frame = a.findViewById(R.id.lyMap);
        assertSame(((MapFragment) a.mapPresenter).mapView, frame.getChildAt(0)); // Google's MapView
        // Position 2 is OpenStreetMap. This replaces the presenter, so it is read again from the
        // activity after idle().
        maps.setSelection(2);
        host.idle();
        MapViewController osm = (MapViewController) a.mapPresenter;
        assertSame(osm.mapView, frame.getChildAt(0));
        assertEquals(10.0, osm.mapView.getZoomLevelDouble(), 0); // set up from the saved camera (none yet: 36, 138, zoom 10)
        assertEquals(36.0, osm.mapView.getMapCenter().getLatitude(), 1e-3);
        // The credit is split over two views, the link and the text after it, so both are joined
        // for the check.
        assertEquals("OpenStreetMap Contributors", ((TextView) a.findViewById(R.id.txtCreditlink)).getText() + ""
            + ((TextView) a.findViewById(R.id.txtCreditAfterk)).getText());
        // Position 0 is none: the presenter becomes null and the frame is hidden.
        maps.setSelection(0);
        host.idle();
        assertNull(a.mapPresenter);
        assertEquals(View.GONE, frame.getVisibility());
        host.finish();
    }

    @Test
    public void openStreetMapFollowsTheFixesHeadingUpWithTrackOnOffClearAndLock() {
        Start.Host host = host("f9", 2);
        // Turns on heading-up rotation, which the orientation assertion below depends on.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("compassRotateScale", true).commit();
        MainActivity a = launchAndStart(host);
        MapViewController c = (MapViewController) a.mapPresenter;
        // Three points give the fixes time to move both the map and the track before anything is
        // checked.
        until(host, () -> c.track.size() >= 3);
        assertEquals(LAT, c.cursorMarker.getPosition().getLatitude(), 1e-7);
        assertEquals(LON, c.cursorMarker.getPosition().getLongitude(), 1e-7);
        assertEquals(LAT, c.mapView.getMapCenter().getLatitude(), 1e-3); // follows (to the pixel)
        // Map orientation runs opposite to the heading: 360 − 90 = 270.
        assertEquals(270f, c.mapView.getMapOrientation(), 0); // heading up: the receiver heads east (90)
        assertTrue(c.trackLine.isEnabled());
        // Every stored track point reaches the polyline.
        assertEquals(c.track.size(), c.trackLine.getActualPoints().size());
        // Found by position: the fourth child of the row holding txtLayerEdit is the track box and
        // the fifth is clear. Reordering that row breaks these lookups.
        CheckBox track = (CheckBox) ((ViewGroup) a.findViewById(R.id.txtLayerEdit).getParent()).getChildAt(3);
        // Forcing the box checked first means the next click always turns the track off, whatever
        // state it started in.
        track.setChecked(true);
        track.performClick(); // off
        int n = c.track.size();
        // Turning the track off only hides the line; fixes keep being recorded, so the list still
        // grows.
        until(host, () -> c.track.size() > n);
        assertFalse(c.trackLine.isEnabled());
        track.performClick(); // on
        until(host, () -> c.trackLine.isEnabled());
        ((ViewGroup) track.getParent()).getChildAt(4).performClick(); // clear
        // Clear empties the polyline at once, with no wait needed.
        assertEquals(0, c.trackLine.getActualPoints().size());
        // The lock is read from MapPresenter's static trackVisible, not from the controller.
        a.fab2.performLongClick(); // lock
        assertFalse(MapPresenter.trackVisible);
        host.finish();
    }

    @Test
    public void waypointTargetsShowTheDistanceAndBeep() throws Exception {
        Start.Host host = host("f9", 2);
        // Small accuracy values so the beep chosen below is the one for a close target with
        // centimetre accuracy.
        host.receiver.setAccuracy(0.05, 0.08);
        File gpx = new File(TrackLogger.getLogDirectory(host.app), "targets.gpx");
        // P1 lies 0.000003° north of the fix, about 0.33 m. P2 lies 0.0001° east, about 9 m at
        // this latitude (0.0001 × 111 km × cos 35.68°).
        Files.write(gpx.toPath(), ("<?xml version='1.0' encoding='utf-8' ?>\n<gpx version=\"1.1\">\n"
            + "<wpt lat=\"35.681239\" lon=\"139.767125\"><name>P1</name></wpt>\n"
            + "<wpt lat=\"35.681236\" lon=\"139.767225\"><name>P2</name></wpt>\n</gpx>\n").getBytes(StandardCharsets.UTF_8));
        MainActivity a = launchAndStart(host);
        MapViewController c = (MapViewController) a.mapPresenter;
        until(host, () -> c.track.size() >= 1);
        a.onContextItemSelected(new RoboMenuItem(301)); // fab's menu: load waypoints -> data screen picks the file
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The filename extra carries the chosen GPX path back, so no data screen has to run.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("filename", gpx.getPath()));
        // Both waypoints become layer markers, in file order.
        assertEquals(2, c.layerMarkers.size());
        OverlayItem p1 = (OverlayItem) c.layerMarkers.get(0);
        // Clears earlier tones so the beep for this target is at index 0.
        ShadowToneGenerator.reset();
        c.dispatcher.onItemSingleTapUp(0, p1); // the marker overlay's tap
        host.idle();
        // The tapped marker's badge switches to style 2 once it becomes the target.
        assertEquals(2, ((BadgeDrawable) p1.getDrawable()).style);
        int n = c.track.size();
        // A fresh fix is needed before distance and beep are computed against the new target.
        until(host, () -> c.track.size() > n);
        float[] d = new float[1];
        // The expected value uses the same platform routine, so the tolerance only has to absorb
        // float rounding.
        Location.distanceBetween(35.681239, 139.767125, LAT, LON, d);
        assertEquals(d[0], c.locationMarker.distance[0], 1e-3);
        assertEquals(41, ShadowToneGenerator.getPlayedTones().get(0).type()); // 0.33 m from the target with cm accuracy
        // Tapping the second marker moves the target. Its distance is then read from
        // compassMarker.distanceToEnd.
        c.dispatcher.onItemSingleTapUp(1, c.layerMarkers.get(1));
        host.idle();
        int m = c.track.size();
        until(host, () -> c.track.size() > m);
        Location.distanceBetween(35.681236, 139.767225, LAT, LON, d);
        assertEquals(d[0], c.compassMarker.distanceToEnd[0], 1e-3);
        // Draws every overlay into an offscreen bitmap with targets set; the test only needs this
        // not to throw.
        c.mapView.draw(new Canvas(Bitmap.createBitmap(c.mapView.getWidth(), c.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        host.finish();
    }

    @Test
    public void longPressOpensFinePositionWithTwoSeekBars() {
        Start.Host host = host("f9", 2);
        MainActivity a = launchAndStart(host);
        MapViewController c = (MapViewController) a.mapPresenter;
        until(host, () -> c.track.size() >= 1);
        // A long press at (100, 100) on the front overlay opens the fine position action mode.
        c.frontOverlay.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0), c.mapView);
        assertNotNull(a.actionMode);
        assertEquals(View.VISIBLE, a.latSeek.getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a layout pass with the mode open
        assertEquals(a.mapLayout.getHeight(), a.lonSeek.getBottom()); // portrait: at the map's foot, as the mode places it
        // The seek bars centre at 50, so 60 is +10 steps of 1 cm, or 0.1 m north, and 40 is 0.1 m
        // west.
        a.latSeek.setProgress(60); // ten steps of a centimetre north
        a.lonSeek.setProgress(40); // ten west
        GeoPoint p = c.currentMarker.getPosition();
        float[] d = new float[1];
        Location.distanceBetween(LAT, LON, p.getLatitude(), LON, d);
        // 2 mm of tolerance covers rounding in the conversion between metres and degrees.
        assertEquals(0.1, d[0], 0.002);
        assertTrue(p.getLatitude() > LAT);
        Location.distanceBetween(LAT, LON, LAT, p.getLongitude(), d);
        assertEquals(0.1, d[0], 0.002);
        assertTrue(p.getLongitude() < LON);
        // Ends the mode before teardown so the bars close through the normal path.
        a.actionMode.finish();
        host.idle();
        host.finish();
    }

    static AlertDialog dialog() {
        // Casts the latest dialog, so it throws if the latest one is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The user presses OK on the dialog showing. */
    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the handlers the click posted before the caller reads any state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void layerListEditsAreKeptAndTheShownLayerDrawsTilesFromItsServer() throws Exception {
        // Set before the host is built so the Japanese list is the one chosen; the finally block
        // restores US for other tests.
        Locale.setDefault(Locale.JAPAN); // the OpenStreetMap layer list for Japan (GSI layers)
        // try-with-resources shuts the tile server even when an assertion fails.
        try (TileServerStandIn tiles = new TileServerStandIn()) {
            Start.Host host = host("none", 2);
            // Sends tile requests to the local server under /gsi, which the request pattern at the
            // end checks.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("PREF_TILE_URL", tiles.url("gsi")).commit();
            MainActivity a = host.launch();
            a.findViewById(R.id.btnLayerEdit).performClick();
            Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
            // The layer list runs as its own activity, built from the intent the main screen
            // started.
            ActivityController<LayerListActivity> lc = Robolectric.buildActivity(LayerListActivity.class, edit).setup();
            LayerListActivity l = lc.get();
            // Three default layers, so the added entry lands at index 3.
            assertEquals(3, l.layerListView.getCount());
            shadowOf(l).clickMenuItem(2); // add
            ((EditText) dialog().findViewById(R.id.edtName)).setText("Mine");
            ok();
            // Index and id 3 are the entry just added.
            l.onItemLongClick(l.layerListView, null, 3, 3); // edit
            ((EditText) dialog().findViewById(R.id.edtName)).setText("Mine 2");
            ok();
            assertEquals("Mine 2", ((Waypoint) l.layerAdapter.getItem(3)).name);
            // Selects the entry first, so the delete menu item acts on it.
            l.layerListView.performItemClick(null, 3, 3);
            shadowOf(l).clickMenuItem(4); // delete it
            ok();
            l.layerListView.performItemClick(null, 1, 1); // show the pale map
            ((ViewGroup) l.findViewById(R.id.lyUpdown)).getChildAt(0).performClick(); // and move it up
            lc.pause().stop().destroy(); // saved on pause
            String saved = new String(Files.readAllBytes(new File(TrackLogger.getLogDirectory(host.app), "osm_layer_source_list.xml").toPath()), StandardCharsets.UTF_8);
            // Pale before standard proves the move, and no "Mine" proves the delete; saved serves
            // as the failure message.
            assertTrue(saved, saved.indexOf("GSI pale map") < saved.indexOf("GSI standard map") && !saved.contains("Mine"));
            // Even a cancelled result makes the main screen use the edited list, as the credit and
            // overlay checks show.
            shadowOf(a).receiveResult(edit, Activity.RESULT_CANCELED, null);
            MapViewController c = (MapViewController) a.mapPresenter;
            assertEquals("Geospatial Information Authority of Japan", ((TextView) a.findViewById(R.id.txtCreditlink)).getText().toString());
            // The tile layer comes first in the overlay list.
            assertTrue(c.mapView.getOverlays().get(0) instanceof TilesOverlay);
            // Drawing makes the view ask for tiles, so requests reach the server.
            c.mapView.draw(new Canvas(Bitmap.createBitmap(c.mapView.getWidth(), c.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
            until(host, () -> !tiles.requests().isEmpty());
            // Zoom 10 in the path matches the camera's starting zoom.
            assertTrue(tiles.requests().toString(), tiles.requests().get(0).matches("GET /gsi/10/\\d+/\\d+\\.png"));
            LayerListActivity again = Robolectric.buildActivity(LayerListActivity.class, edit).setup().get();
            shadowOf(again).clickMenuItem(1); // reset: the saved list goes, the defaults come back
            assertEquals("GSI standard map", ((Waypoint) again.layerAdapter.getItem(0)).name);
            // Reset deletes the saved XML as well as restoring the defaults.
            assertFalse(new File(TrackLogger.getLogDirectory(host.app), "osm_layer_source_list.xml").exists());
            host.finish();
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void googleLayerListSelectsTheMapType() {
        Start.Host host = host("none", 1);
        MainActivity a = host.launch();
        a.findViewById(R.id.btnLayerEdit).performClick();
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        ActivityController<LayerListActivity> lc = Robolectric.buildActivity(LayerListActivity.class, edit).setup();
        lc.get().layerListView.performItemClick(null, 1, 1); // Satellite
        // Choosing a Google type finishes the list straight away.
        assertTrue(lc.get().isFinishing());
        lc.pause().stop().destroy();
        shadowOf(a).receiveResult(edit, Activity.RESULT_CANCELED, null);
        // The cancelled result still applies the chosen type to the fragment.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, ((MapFragment) a.mapPresenter).getMapType());
        host.finish();
        // Removes the list file this test left in the log directory, so later tests start from the
        // defaults.
        new File(TrackLogger.getLogDirectory(host.app), "google_layer_source_list.xml").delete();
    }

    @Test
    public void googleMapGetsThePresenterCalls() {
        Start.Host host = host("f9", 1);
        MainActivity a = launchAndStart(host);
        // Records each GoogleMap call as a string, which the assertions below match.
        GoogleMapStandIn play = new GoogleMapStandIn();
        ((MapFragment) a.mapPresenter).onMapReady(play.map()); // what Play services delivers once its map is made
        // Written the way LatLng prints itself, since the recorded calls use that format.
        String fix = "lat/lng: (" + LAT + "," + LON + ")";
        until(host, () -> play.calls().contains("moveCamera(newLatLng(" + fix + "))"));
        List<String> calls = play.calls();
        // Expects the saved map type (1) and a camera move to 36, 137 at zoom 18. contains() does
        // not check their order.
        assertTrue(calls.toString(), calls.contains("setMapType(1)") && calls.contains("moveCamera(newLatLngZoom(lat/lng: (36.0,137.0), 18.0))"));
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.contains("([" + fix))); // the track line's points
        host.finish();
    }
}
