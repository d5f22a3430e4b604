/*
 * Robolectric tests of WayPointEditActivity and DataActivity over a GPX file written by gpxFile
 * with three points P1 to P3, plus the main screen's add-point dialog run against Start.Host's
 * simulated receiver. Static helpers build the waypoint XML, open the editor on a path through the
 * "filename" extra, find EditTexts, check list rows into an action mode and compute reference
 * Vincenty distances; TrackLogTest reuses check. Tests that read the data screen wait for its
 * worker thread with real sleeps and main-looper idles. gpxFile deletes earlier .gpx files from
 * the shared log directory before writing, so each test starts from the same three points.
 */
package jp.garmerix.jaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.config.TrackLogger;
import app.gpx.Waypoint2;
import jaltetor.datalist.DataListFragment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.xml.parsers.DocumentBuilderFactory;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xml.sax.InputSource;

/**
 * The waypoint editor on a GPX file in the app's format (vendor extensions): list, edit, survey
 * header, delete, compare, HTML reports, and the base-point pick through the data screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WaypointEditTest {

    /**
     * Builds one <wpt> in the app's layout with CRLF line ends; numbers are joined with
     * Double.toString, so 10.0 stays "10.0". Every point gets geoid 36.7 and antenna height 1.5,
     * so its ellipsoidal height is ele + 35.2, e.g. P3 is 25.0 + 36.7 − 1.5 = 60.2.
     */
    static String wpt(String name, double lat, double lon, double ele, int number) {
        return "<wpt lat=\"" + lat + "\" lon=\"" + lon + "\">\r\n"
                + "\t<ele>" + ele + "</ele>\r\n\t<time>2024-06-01T10:00:00.000+0900</time>\r\n"
                + "\t<geoidheight>36.7000</geoidheight>\r\n\t<name>" + name + "</name>\r\n\t<cmt></cmt>\r\n"
                + "\t<fix>rtk</fix>\r\n\t<sat>20</sat>\r\n\t<hdop>0.6</hdop>\r\n\t<vdop>0.9</vdop>\r\n\t<pdop>1.1</pdop>\r\n"
                + "\t<extensions>\r\n\t\t<b:pointNumber>" + number + "</b:pointNumber>\r\n"
                + "\t\t<b:coordGenaration>JGD2011_R</b:coordGenaration>\r\n"
                + "\t\t<b:measurement>\r\n\t\t\t<b:geoidSystem>GSIGEO2011</b:geoidSystem>\r\n"
                + "\t\t\t<b:starttime>2024-06-01T10:00:00</b:starttime>\r\n\t\t\t<b:endtime>2024-06-01T10:00:10</b:endtime>\r\n"
                + "\t\t\t<b:epochs>10</b:epochs>\r\n\t\t\t<b:epochInterval>1.0</b:epochInterval>\r\n"
                + "\t\t\t<b:antennaHeightNote>1.500</b:antennaHeightNote>\r\n"
                + "\t\t\t<b:receiverName>RWS.F9P-0001</b:receiverName>\r\n"
                + "\t\t</b:measurement>\r\n\t</extensions>\r\n</wpt>\n";
    }

    static File gpxFile() throws Exception {
        // The date in this name is what the survey header later turns into a day-of-year session
        // name.
        File f = new File(TrackLogger.getLogDirectory(RuntimeEnvironment.getApplication()), "2024-06-01_wpt.gpx");
        // The log directory is cached for the whole run: earlier tests' files go first.
        for (File old : f.getParentFile().listFiles((dir, n) -> n.endsWith(".gpx"))) old.delete();
        // As on a device, the shared storage root holds Android/data/ and so the log directory
        // (Robolectric's external files dir has no "files" level).
        ShadowEnvironment.setExternalStorageDirectory(f.getParentFile().getParentFile().getParentFile().toPath());
        // Three points numbered 1 to 3, under the GPX 1.1 namespace and the b: extension prefix
        // the editor reads.
        String xml = "<?xml version='1.0' encoding='utf-8' ?>\n"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:b=\"http://www.vendor.example/waypoint_extension\" creator=\"JalteTor for Android 1.0\" version=\"1.1\">\n"
                + wpt("P1", 35.6812, 139.7671, 10.0, 1) + wpt("P2", 35.6895, 139.6917, 40.0, 2)
                + wpt("P3", 35.6586, 139.7454, 25.0, 3) + "</gpx>\n";
        // Overwrites any earlier content of the file before its path is returned.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /**
     * setup() runs create, start and resume, so the file is loaded when the controller returns;
     * openListEditDelete later pauses it to make the editor write the file.
     */
    static ActivityController<WayPointEditActivity> open(File f) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WayPointEditActivity.class);
        intent.putExtra("filename", f.getPath());
        return Robolectric.buildActivity(WayPointEditActivity.class, intent).setup();
    }

    /** The n-th EditText of a view tree, depth first. */
    static EditText edit(View v, int[] n) {
        // n is a one-element array so the countdown is shared across the recursion: each EditText
        // met decrements it and the one seen while it is 0 is returned, so {1} yields the second
        // EditText and null comes back when there are fewer.
        if (v instanceof EditText && n[0]-- == 0) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i), n);
                if (e != null) return e;
            }
        return null;
    }

    /** Checks list rows as a long press does, and returns the selection's action mode. */
    static ActionMode check(ListView list, int... rows) {
        // Checking rows of a modal multi-choice list starts its action mode, which ListView keeps
        // in the private field mChoiceActionMode; positions count the header row, so row 1 is the
        // first point.
        for (int r : rows) list.setItemChecked(r, true);
        return ReflectionHelpers.getField(list, "mChoiceActionMode");
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void openListEditDelete() throws Exception {
        File f = gpxFile();
        ActivityController<WayPointEditActivity> c = open(f);
        WayPointEditActivity a = c.get();
        assertEquals(3, a.waypoints.size());
        assertEquals(f.getName(), a.getSupportActionBar().getTitle());
        ListView list = a.wpListView;
        // header row + 3 points + footer
        assertEquals(5, list.getAdapter().getCount());
        // Adapter positions include the header at 0, so position 2 is P2; its latitude is shown
        // with nine decimals.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("P2", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        assertEquals("35.689500000", ((TextView) row.findViewById(R.id.txtLat)).getText().toString());

        // Tap the second point: its edit dialog; rename it and press OK.
        list.performItemClick(row, 2, 0);
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = edit(dlg.getWindow().getDecorView(), new int[] {0});
        assertEquals("P2", name.getText().toString());
        name.setText("P2b");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work the dialog posted finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();

        // The header row opens the survey document; OK names the session after the file's date
        // (day of year) and renames the file after the session.
        list.performItemClick(a.headerView, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The renamed file carries the session name "153-"; the result extra and the action bar
        // title must follow the rename.
        File renamed = new File(f.getParentFile(), "153-_wpt.gpx");
        assertEquals(renamed.getPath(), shadowOf(a).getResultIntent().getStringExtra("filename"));
        assertEquals("153-_wpt.gpx", a.getSupportActionBar().getTitle());

        // Select the first point and delete it (confirm dialog).
        ActionMode mode = check(list, 1);
        // Action 1 of the selection menu asks for deletion, and the confirm dialog's OK removes
        // P1.
        mode.getMenu().performIdentifierAction(1, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, a.waypoints.size());
        // Pausing makes the editor write its list to the renamed file: the session name is stored,
        // P1 is gone, P2's new name is kept and P3 keeps point number 3.
        c.pause();
        String text = read(renamed);
        assertTrue(text, text.contains("<b:sessionName>153-</b:sessionName>"));
        assertFalse(text, text.contains("<name>P1</name>"));
        assertTrue(text, text.contains("<name>P2b</name>"));
        assertTrue(text, text.contains("<b:pointNumber>3</b:pointNumber>"));

        // A file that does not parse closes the editor, so no save can overwrite it.
        File broken = new File(f.getParentFile(), "broken_wpt.gpx");
        // Half of the saved text is cut off, so the XML no longer parses.
        Files.write(broken.toPath(), text.substring(0, text.length() / 2).getBytes(StandardCharsets.UTF_8));
        assertTrue(open(broken).get().isFinishing());
    }

    /** Vincenty's inverse on WGS 84: {distance m, initial bearing deg}. */
    static double[] vincenty(double lat1, double lon1, double lat2, double lon2) {
        // WGS 84 semi-major axis and flattening; L is the longitude difference in radians, and U1
        // and U2 are the reduced latitudes.
        double a = 6378137, f = 1 / 298.257223563, b = a * (1 - f), L = Math.toRadians(lon2 - lon1);
        double U1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1))), U2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
        double lam = L, prev, sinS, cosS, sig, sinA, cos2A, cos2Sm;
        // Iterates lam, the longitude difference on the auxiliary sphere, until it changes by at
        // most 1e-12 rad; the two points must differ, because sinS is a divisor.
        do {
            sinS = Math.hypot(Math.cos(U2) * Math.sin(lam), Math.cos(U1) * Math.sin(U2) - Math.sin(U1) * Math.cos(U2) * Math.cos(lam));
            cosS = Math.sin(U1) * Math.sin(U2) + Math.cos(U1) * Math.cos(U2) * Math.cos(lam);
            sig = Math.atan2(sinS, cosS);
            sinA = Math.cos(U1) * Math.cos(U2) * Math.sin(lam) / sinS;
            cos2A = 1 - sinA * sinA;
            cos2Sm = cosS - 2 * Math.sin(U1) * Math.sin(U2) / cos2A;
            double C = f / 16 * cos2A * (4 + f * (4 - 3 * cos2A));
            prev = lam;
            lam = L + (1 - C) * f * sinA * (sig + C * sinS * (cos2Sm + C * cosS * (-1 + 2 * cos2Sm * cos2Sm)));
        } while (Math.abs(lam - prev) > 1e-12);
        // After convergence, A and B are the series coefficients for the geodesic length, dS the
        // correction to sig, and the distance is b · A · (sig − dS).
        double u2 = cos2A * (a * a - b * b) / (b * b);
        double A = 1 + u2 / 16384 * (4096 + u2 * (-768 + u2 * (320 - 175 * u2))), B = u2 / 1024 * (256 + u2 * (-128 + u2 * (74 - 47 * u2)));
        double dS = B * sinS * (cos2Sm + B / 4 * (cosS * (-1 + 2 * cos2Sm * cos2Sm) - B / 6 * cos2Sm * (-3 + 4 * sinS * sinS) * (-3 + 4 * cos2Sm * cos2Sm)));
        // The forward azimuth from atan2 lies in (−180, 180]; adding 360 and taking the remainder
        // maps it into [0, 360), e.g. −60 becomes 300.
        double az = Math.toDegrees(Math.atan2(Math.cos(U2) * Math.sin(lam), Math.cos(U1) * Math.sin(U2) - Math.sin(U1) * Math.cos(U2) * Math.cos(lam)));
        return new double[] {b * A * (sig - dS), (az + 360) % 360};
    }

    static String cell(ListView l, int id) {
        // Builds the compute list's first row from its adapter and reads one TextView of it.
        return ((TextView) l.getAdapter().getView(0, null, l).findViewById(id)).getText().toString();
    }

    @Test
    public void twoCheckedPointsAreCompared() throws Exception {
        WayPointEditActivity a = open(gpxFile()).get();
        // Rows 1 and 2 are P1 and P2; two checked points show the compute panel with one pair row.
        check(a.wpListView, 1, 2);
        assertEquals(View.VISIBLE, a.lyCompute.getVisibility());
        ListView rows = a.findViewById(R.id.lstCompute);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("P1-P2", cell(rows, R.id.txtTitle));
        // Horizontal distance and initial bearing must match this Vincenty result within 0.01 m
        // and 0.01 degree.
        double[] geo = vincenty(35.6812, 139.7671, 35.6895, 139.6917);
        assertEquals(geo[0], Double.parseDouble(cell(rows, R.id.txtHori)), 0.01);
        assertEquals(geo[1], Double.parseDouble(cell(rows, R.id.txtAngle).replace("°", "")), 0.01);
        // ellipsoidal heights (ele + geoid - antenna): 40 - 10
        assertEquals("30.000", cell(rows, R.id.txtHeight));

        // The value-type menu switches to North/East: P2 lies north-west of P1.
        a.onContextItemSelected(new RoboMenuItem(1));
        // After context item 1, txtAngle holds the north component and txtHori the east one; north
        // is matched with the geodesic along P1's meridian and east with the one along P1's
        // parallel, negated because P2's longitude is smaller.
        double n = Double.parseDouble(cell(rows, R.id.txtAngle)), e = Double.parseDouble(cell(rows, R.id.txtHori));
        assertTrue(n > 0 && e < 0);
        assertEquals(vincenty(35.6812, 139.7671, 35.6895, 139.7671)[0], n, 0.01);
        assertEquals(-vincenty(35.6812, 139.7671, 35.6812, 139.6917)[0], e, 0.01);
        assertEquals("North", ((TextView) a.findViewById(R.id.txtAngleTitle)).getText().toString());
    }

    @Test
    public void reportsAreWrittenAndOpened() throws Exception {
        File f = gpxFile();
        WayPointEditActivity a = open(f).get();
        // Menu item 9 writes <base>_syubo.html next to the GPX and opens it through a content URI;
        // its table joins point number and name, as in "3 P3".
        shadowOf(a).clickMenuItem(9);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().getPath().endsWith("/2024-06-01_wpt_syubo.html"));
        String html = read(new File(f.getParentFile(), "2024-06-01_wpt_syubo.html"));
        assertTrue(html, html.contains("<td>3 P3</td>") && html.contains("RWS.F9P-0001"));

        // Item 10 does the same for the _kibo.html report, which lists latitudes with nine
        // decimals and the coordinate generation.
        shadowOf(a).clickMenuItem(10);
        assertTrue(shadowOf(a).getNextStartedActivity().getData().getPath().endsWith("_kibo.html"));
        html = read(new File(f.getParentFile(), "2024-06-01_wpt_kibo.html"));
        assertTrue(html, html.contains("35.689500000") && html.contains("JGD2011_R"));

        // Share: a chooser over SEND_MULTIPLE of the record book as text/html.
        shadowOf(a).clickMenuItem(43);
        // The started activity is the chooser; the SEND_MULTIPLE intent sits in its EXTRA_INTENT,
        // with the report URIs in EXTRA_STREAM.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", send.getType());
        assertTrue(send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).getPath().endsWith("_kibo.html"));
    }

    /** The data screen's waypoint tab, once its worker thread has listed and loaded the files. */
    static DataListFragment waypointTab(DataActivity d) throws Exception {
        // The first fragment must be the waypoint section.
        DataListFragment tab = (DataListFragment) d.getSupportFragmentManager().getFragments().get(0);
        assertEquals(1, tab.sectionNumber);
        // The list is filled on a worker thread, so each pass sleeps in real time and idles the
        // main looper to deliver its results, at most 100 × 50 ms; it stops once the first item's
        // document holds three points.
        for (int i = 0; i < 100 && (tab.items.isEmpty() || tab.items.get(0).document == null
                || tab.items.get(0).document.size() < 3); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more sleep and idle lets an adapter update posted after the document completed land
        // too.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return tab;
    }

    static DataActivity dataScreen(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataActivity.class);
        // Mode 0 adds no extra, so pickModeReturnsThePointAsXml can check that a later editor
        // intent has no mode either.
        if (mode != 0) intent.putExtra("mode", mode);
        return Robolectric.buildActivity(DataActivity.class, intent).setup().get();
    }

    @Test
    public void dataScreenListsTheWaypointFileAndOpensIt() throws Exception {
        File f = gpxFile();
        DataActivity d = dataScreen(0);
        DataListFragment tab = waypointTab(d);
        assertEquals(1, tab.listView.getAdapter().getCount());
        // The row's second child holds the file name and a summary that starts with the point
        // count.
        ViewGroup row = (ViewGroup) ((ViewGroup) tab.listView.getAdapter().getView(0, null, tab.listView)).getChildAt(1);
        assertEquals(f.getName(), ((TextView) row.getChildAt(0)).getText().toString());
        assertTrue(((TextView) row.getChildAt(1)).getText().toString().startsWith("3 points"));

        // Position 0 taps the only file; the editor must be started with its path.
        tab.listView.performItemClick(null, 0, 0);
        Intent editor = shadowOf(d).getNextStartedActivity();
        assertEquals(WayPointEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(f.getPath(), editor.getStringExtra("filename"));
    }

    /** A SIMA file another app sends: its points, in the plane zone picked (IX), become a waypoint file the editor opens. */
    @Test
    public void simaFileFromAnotherAppOpensInTheEditor() throws Exception {
        File dir = gpxFile().getParentFile();
        File sim = new File(RuntimeEnvironment.getApplication().getCacheDir(), "route.sim");
        // toPlane gives the plane coordinates in zone 9 for P1's position; the SIMA text carries
        // them in an A01 point line after a G00 header.
        double[] xy = app.layers.GaussKrugerProjection.toPlane(35.6812, 139.7671, 9);
        Files.write(sim.toPath(), ("G00,01,test,\r\nA01,1,KP1," + xy[0] + "," + xy[1] + ",10.5,\r\n").getBytes(StandardCharsets.US_ASCII));
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sim));
        Robolectric.buildActivity(DataActivity.class, send).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((android.widget.Spinner) dialog.findViewById(R.id.spinner)).setSelection(3 + 8); // Japan plane zone IX
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The import writes route_wpt.gpx, named after the shared file's base name, and converting
        // back must return P1's latitude within 1e-7 degree.
        WayPointEditActivity a = open(new File(dir, "route_wpt.gpx")).get();
        assertEquals(1, a.waypoints.size());
        assertEquals(35.6812, ((Waypoint2) a.waypoints.get(0)).lat, 1e-7);
    }

    /** The waypoint tab's button makes a new, empty waypoint file the editor opens. */
    @Test
    public void newWaypointFileOpensInTheEditor() throws Exception {
        File f = gpxFile();
        DataActivity d = dataScreen(0);
        waypointTab(d);
        // The floating button opens the new-file dialog; the typed suffix names the file, so
        // "field" gives field_wpt.gpx.
        d.fab.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtSuffix)).setText("field");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WayPointEditActivity a = open(new File(f.getParentFile(), "field_wpt.gpx")).get();
        assertEquals("field_wpt.gpx", String.valueOf(a.getSupportActionBar().getTitle())); // it loaded
    }

    @Test
    public void pickModeReturnsThePointAsXml() throws Exception {
        // The position settings' "select base point" opens the data screen in mode 1003.
        File f = gpxFile();
        DataActivity d = dataScreen(1003);
        assertEquals(d.getString(R.string.pref_select_base_point_title), d.getSupportActionBar().getTitle());
        waypointTab(d).listView.performItemClick(null, 0, 0);
        // In pick mode the tap starts the editor for a result and passes mode 1003 on.
        Intent toEditor = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(1003, toEditor.getIntExtra("mode", 0));

        WayPointEditActivity a = Robolectric.buildActivity(WayPointEditActivity.class, toEditor).setup().get();
        assertEquals(d.getString(R.string.pref_select_base_point_title), a.getSupportActionBar().getTitle());
        // Position 3 is P3 after the header row; in pick mode the tap finishes the editor with
        // RESULT_OK and the file path instead of opening the edit dialog.
        a.wpListView.performItemClick(null, 3, 0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(f.getPath(), shadowOf(a).getResultIntent().getStringExtra("filename"));
        // Feeding the editor's result back makes the data screen finish with the point as XML in
        // its "Waypoint" extra.
        shadowOf(d).receiveResult(toEditor, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertTrue(d.isFinishing());
        // The settings page reads the point with DOM and Waypoint2.
        Waypoint2 wp = new Waypoint2();
        wp.fromXml(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
                new StringReader(shadowOf(d).getResultIntent().getStringExtra("Waypoint")))).getDocumentElement());
        assertEquals("P3", wp.name);
        assertEquals(35.6586, wp.lat, 1e-9);
        // Ellipsoidal height is elevation plus geoid minus antenna height: 25.0 + 36.7 − 1.5 =
        // 60.2.
        assertEquals(25.0 + 36.7 - 1.5, wp.ellipsoidHeight(), 1e-6);
        assertEquals("JGD2011_R", wp.coordGeneration);

        // Opened later from the main screen's Logs, a tap edits the file again (no pick mode).
        DataActivity logs = dataScreen(0);
        waypointTab(logs).listView.performItemClick(null, 0, 0);
        assertFalse(shadowOf(logs).getNextStartedActivity().hasExtra("mode"));
    }

    /** The receiver streams; the user presses the main screen's add-point button; its dialog. */
    static AlertDialog addPoint(Start.Host host) {
        // When the host already runs an activity, the dialog is opened again on it; otherwise the
        // app is launched, the EULA accepted and Start pressed.
        if (host.activity != null) {
            host.activity.get().onAddPoint(null);
            host.idle();
            return (AlertDialog) ShadowAlertDialog.getLatestDialog();
        }
        TrackLogger.lastDirectory = "";
        MainActivity a = host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        TextView latitude = a.findViewById(R.id.txtLatitude);
        // Waits for the receiver's latitude in the main screen's nine-decimal form, so positions
        // are arriving before the dialog opens.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !"35.681236000".equals(latitude.getText().toString()); ) {
            host.run(100);
        }
        a.onAddPoint(null);
        host.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses the dialog's OK and runs until its message changes from the progress text. */
    static String confirm(Start.Host host, AlertDialog d) {
        // After OK the dialog stays open and its message starts with "Waiting" while it averages;
        // the loop runs the app until that changes or 20 s pass, and returns whatever text is
        // there.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView msg = d.findViewById(R.id.txtMsg);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && msg.getText().toString().startsWith("Waiting"); ) {
            host.run(100);
        }
        return msg.getText().toString();
    }

    /**
     * Add point: averaged over the seconds the dialog sets, antenna height from the antenna
     * spinner's constant plus the measured height, written to the day's GPX with the vendor extension.
     */
    @Test
    public void addPointRecordsAnAveragedWaypoint() throws Exception {
        Start.Host host = new Start.Host("f9");
        AlertDialog d = addPoint(host);
        ((android.widget.Spinner) d.findViewById(R.id.spnAntennaName)).setSelection(0); // Other: constant typed in
        host.idle();
        ((EditText) d.findViewById(R.id.timesec)).setText("3");
        ((EditText) d.findViewById(R.id.waypointName)).setText("KP1");
        ((EditText) d.findViewById(R.id.edtPointNuber)).setText("7");
        ((EditText) d.findViewById(R.id.antennaConst)).setText("0.065");
        ((EditText) d.findViewById(R.id.antennaBottom)).setText("1.5");
        // The antenna field adds the typed constant and the measured height: 0.065 + 1.5 = 1.565.
        assertEquals("1.565", ((TextView) d.findViewById(R.id.antenna)).getText().toString());
        assertEquals("Point KP1 was saved. Record another one?", confirm(host, d));
        // Exactly one day's _way-point.gpx must hold the point; 3 epochs are expected for the 3 s
        // set, and spinner item 0 gives antenna type Other.
        File[] gpx = new File(TrackLogger.getLogDirectory(host.app)).listFiles((dir, n) -> n.endsWith("_way-point.gpx"));
        assertEquals(1, gpx.length);
        org.w3c.dom.Element w = (org.w3c.dom.Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(gpx[0]).getElementsByTagName("wpt").item(0);
        assertEquals("35.681236", w.getAttribute("lat"));
        assertEquals("139.767125", w.getAttribute("lon"));
        assertEquals("KP1", text(w, "name"));
        assertEquals("7", text(w, "b:pointNumber"));
        assertEquals("3", text(w, "b:epochs"));
        assertEquals("1.565", text(w, "b:antennaHeightNote"));
        assertEquals("Other", text(w, "b:antennaType"));
        host.finish();
    }

    static String text(org.w3c.dom.Element e, String tag) {
        // Matches the qualified tag as written, e.g. "b:pointNumber", and returns the first
        // element's text; a missing tag throws NullPointerException.
        return e.getElementsByTagName(tag).item(0).getTextContent();
    }

    /**
     * The dialog's checks: the public-survey check refuses before averaging and lists the receiver
     * settings that don't suit; the fix check refuses a point whose fixes are not RTK fixed.
     */
    @Test
    public void surveyAndFixChecksRefuseThePoint() throws Exception {
        Start.Host host = new Start.Host("f9");
        AlertDialog d = addPoint(host);
        ((EditText) d.findViewById(R.id.waypointName)).setText("KP2");
        ((android.widget.CheckBox) d.findViewById(R.id.chkSurcheck)).setChecked(true);
        // The survey check answers at once, without averaging, so the message is read right after
        // the tap.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String refused = ((TextView) d.findViewById(R.id.txtMsg)).getText().toString();
        assertTrue(refused, refused.startsWith("\nError!\n* The Japanese geoid is off.\n")); // PREF_USE_JPN_GEOID is unset
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // OK closes it
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the button takes taps again a second later
        // The second addPoint call reuses the running host instead of launching again.
        d = addPoint(host);
        ((EditText) d.findViewById(R.id.timesec)).setText("2");
        ((EditText) d.findViewById(R.id.waypointName)).setText("KP3");
        ((android.widget.CheckBox) d.findViewById(R.id.chkSurcheck)).setChecked(false); // kept from the last dialog
        ((android.widget.CheckBox) d.findViewById(R.id.chkfixcheck)).setChecked(true);
        assertEquals("RTK is not Fixed, Point KP3 was not saved.", confirm(host, d)); // the receiver has a 3D fix
        // A refused point leaves no _way-point.gpx in the log directory.
        assertEquals(0, new File(TrackLogger.getLogDirectory(host.app)).listFiles((dir, n) -> n.endsWith("_way-point.gpx")).length);
        host.finish();
    }
}
