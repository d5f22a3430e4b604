/*
 * Robolectric tests for Japanese data: the plane-zone coordinate display, a geoid download that
 * turns ellipsoidal height into orthometric height, and installation of semi-dynamic correction
 * parameters. Synthetic geoid and parameter grids are built here from closed formulas (geoid,
 * param, meshCode), served through FileServerStandIn, and installed through the app's own dialog
 * or list. The expected values are then recomputed with the same formulas and bilinear
 * interpolation, so each assertion ties the app's lookup to a known grid. The download threads
 * report back by toast, so toast() pumps the main looper until one appears. setUp clears static
 * state so earlier tests cannot leave a cached directory or tile manager.
 */
package jp.garmerix.jaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import app.config.TrackLogger;
import app.gnss.GnssDataParser;
import app.layers.GaussKrugerProjection;
import app.layers.GeoSettings;
import app.layers.GeoidGrid;
import app.layers.MeshTileManager;
import app.map.DownloadDialog;
import app.menu.CoordinateHelper;
import app.ui3.MultiCallbackHandler;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import stubs.FileServerStandIn;

/**
 * The plane-zone display setting, the Japanese geoid and the semi-dynamic correction. The files
 * come from the file server stand-in (PREF_GEOID_URL, PREF_SEMIDYNA_URL point the code's URLs at
 * it), made here in the formats the parsers read; heights and positions are checked against the
 * grids made here.
 */
@RunWith(RobolectricTestRunner.class)
public class JapanDataTest {
    /**
     * The single test point used throughout. It lies inside both synthetic grids built below.
     */
    private static final double LAT = 36.10414564, LON = 140.08783222;
    private FileServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // Both statics survive between tests in one JVM. Resetting them makes each test start
        // without a remembered directory or a cached MeshTileManager.
        TrackLogger.lastDirectory = "";
        MeshTileManager.instance = null;
        server = new FileServerStandIn(false);
    }

    @After
    public void tearDown() { server.close(); }

    @Test
    public void planeZoneNineFromTheUnitSettings() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_LATLON_UNIT", "3").putString("PREF_JUNIT_NUM", "9").commit();
        CoordinateHelper helper = new CoordinateHelper(9);
        ((GeoSettings) helper.extra).loadPreferences(app);
        MultiCallbackHandler xy = helper.computeCoordinates(LAT, LON);
        double[] zone9 = GaussKrugerProjection.toPlane(LAT, LON, 9); // its math: app.layers.ProjectionTest
        // The helper's payload must carry the first plane coordinate and holder the second, each
        // formatted to 4 decimals like the projection's own output.
        assertEquals(String.format("%.4f", zone9[0]), xy.payload);
        assertEquals(String.format("%.4f", zone9[1]), xy.holder);
    }

    /** Geoid value in 1/10000 m at row i (1/60° from 20°N), column j (1/40° from 120°E). */
    private static int geoid(int i, int j) { return 300000 + 37 * i + 11 * j + (i * 7 + j * 13) % 50 * 100; }

    /** Runs the main looper until a toast shows (the download threads post their results to it). */
    private static String toast() throws InterruptedException {
        // Polls at most 400 times 50 ms, about 20 s. Each pass idles the main looper so results
        // the download threads posted there can raise their toast.
        for (int n = 0; n < 400 && ShadowToast.getLatestToast() == null; n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void geoidDownloadGivesOrthometricHeight() throws Exception {
        // 1801 rows at 1/60° from 20°N span 30° of latitude, and 1201 columns at 1/40° from 120°E
        // span 30° of longitude. Each value is a 4-byte little-endian int.
        ByteBuffer grid = ByteBuffer.allocate(1801 * 1201 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 1801; i++) for (int j = 0; j < 1201; j++) grid.putInt(geoid(i, j));
        server.put("/geoid/jgeoid2.2.bin", grid.array());
        // A plain FragmentActivity is enough to host the download dialog.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("PREF_GEOID_URL", server.url("/geoid/jgeoid2.2.bin")).putBoolean("PREF_USE_JPN_GEOID", true).commit();

        // Starts the download. Its success is seen only through the toast that toast() waits for.
        new DownloadDialog().show2(activity);
        assertEquals("Loading data(s) success", toast());
        assertTrue(GeoidGrid.isDataFileReady(activity));

        // The main screen, from the start: height above the Japanese geoid and the ellipsoidal height.
        Start.Host host = new Start.Host("f9");
        // For example, 36.10414564 becomes 36.1041456, so the expected geoid value is computed at
        // the same point the receiver reports.
        double lat = Math.round(LAT * 1e7) / 1e7, lon = Math.round(LON * 1e7) / 1e7; // NAV-PVT's 1e-7° steps
        host.receiver.setPosition(lat, lon, 75.0);
        MainActivity a = host.launch();
        host.eula().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        TextView ellipsoid = a.findViewById(R.id.txtEllipsoid);
        // Waits until the ellipsoidal height shows 75.000, which means a fix has been displayed.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !"75.000".equals(ellipsoid.getText().toString()); ) {
            host.run(100);
        }
        host.run(1500); // and it stays so
        // Grid coordinates of the point: y = (36.1041456 − 20) × 60 = 966.248736 and x =
        // (140.0878322 − 120) × 40 = 803.513288, giving cell (966, 803) with fractions of about
        // 0.249 and 0.513.
        double y = (lat - 20) * 60, x = (lon - 120) * 40, fy = y - Math.floor(y), fx = x - Math.floor(x);
        int i = (int) Math.floor(y), j = (int) Math.floor(x);
        // Bilinear mix of the four surrounding nodes, divided by 10000 to turn the stored units
        // into metres.
        double n = ((1 - fy) * ((1 - fx) * geoid(i, j) + fx * geoid(i, j + 1)) + fy * ((1 - fx) * geoid(i + 1, j) + fx * geoid(i + 1, j + 1))) / 10000;
        // The shown altitude must be the ellipsoidal 75 m minus the interpolated geoid height, to
        // 3 decimals.
        assertEquals(String.format("%.3f", 75.0 - n), ((TextView) a.findViewById(R.id.txtAltitude)).getText().toString());
        assertEquals("75.000", ellipsoid.getText().toString());
        host.finish();
    }

    /** 3rd-level mesh code of the node at L·30" latitude, M·45" longitude. */
    private static int meshCode(int l, int m) {
        // For example, l = 4330, m = 11205 gives 54×1000000 + 40×10000 + 1×1000 + 0×100 + 0×10 + 5
        // = 54401005.
        return l / 80 * 1000000 + (m / 80 - 100) * 10000 + l % 80 / 10 * 1000 + m % 80 / 10 * 100 + l % 10 * 10 + m % 10;
    }

    /** Parameters at node (L, M) in 1/100000 of their units: dB ["], dL ["], dH [m]. */
    private static int[] param(int l, int m) {
        // Each parameter mixes different moduli of l and m, so neighbouring nodes differ and an
        // interpolation that used the wrong node would give a different result.
        return new int[] {10000 + l % 37 * 100 + m % 41 * 70, -20000 + l % 23 * 90 - m % 19 * 50, 3000 + (l + m) % 17 * 40};
    }

    /** The 2024 parameter zip (GSI .par layout: 16 header lines, then "code dB dL dH") around the test point. */
    private static byte[] parameterZip() throws Exception {
        StringBuilder par = new StringBuilder();
        // The 16 header lines carry no data. They only fill the lines the layout expects before
        // the first node.
        for (int h = 0; h < 16; h++) par.append("header ").append(h).append("\r\n");
        // Nodes every 5 steps, 6 by 6 in all. L from 4320 to 4345 and M from 11195 to 11220
        // enclose the test point, whose L is about 4332.5 and M about 11207.0.
        for (int l = 4320; l <= 4345; l += 5) {
            for (int m = 11195; m <= 11220; m += 5) {
                int[] p = param(l, m);
                // Locale.ROOT keeps "." as the decimal separator whatever the default locale is.
                // The ints go back to units with 5 decimals.
                par.append(String.format(Locale.ROOT, "%d   %.5f  %.5f   %.5f\r\n", meshCode(l, m), p[0] / 1e5, p[1] / 1e5, p[2] / 1e5));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes the zip so its central directory is written before the bytes are
        // taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("SemiDyna2024.par"));
            zip.write(par.toString().getBytes(StandardCharsets.US_ASCII));
        }
        return bytes.toByteArray();
    }

    /** dB ["], dL ["], dH [m] at a point: bilinear between the four nodes of its cell. */
    private static double[] correction(double lat, double lon) {
        // Node indices are rounded down to multiples of 5. For the test point, 4332.497 gives l0 =
        // 4330 and fy ≈ 0.4995, and 11207.027 gives m0 = 11205 and fx ≈ 0.4053.
        int l0 = (int) (lat * 120) / 5 * 5, m0 = (int) (lon * 80) / 5 * 5;
        double fy = (lat * 120 - l0) / 5, fx = (lon * 80 - m0) / 5;
        double[] d = new double[3];
        for (int k = 0; k < 3; k++) {
            // Same bilinear form as the geoid check, over nodes 5 apart, divided by 1e5 to return
            // to arcseconds and metres.
            d[k] = ((1 - fy) * ((1 - fx) * param(l0, m0)[k] + fx * param(l0, m0 + 5)[k])
                + fy * ((1 - fx) * param(l0 + 5, m0)[k] + fx * param(l0 + 5, m0 + 5)[k])) / 1e5;
        }
        return d;
    }

    /** Opens the parameter list, checks the 2024 entry and presses Install, as the user does. */
    private SemiDynaParaListActivity install() throws Exception {
        SemiDynaParaListActivity activity = Robolectric.buildActivity(SemiDynaParaListActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("PREF_SEMIDYNA_URL", server.url("/common/")).commit();
        ListView list = activity.findViewById(R.id.params);
        // The checked item and the menu click only take effect inside an action mode, so one is
        // started on the list first.
        ActionMode mode = list.startActionMode(activity);
        list.setItemChecked(5, true);
        activity.onActionItemClicked(mode, new RoboMenuItem(10));
        return activity;
    }

    @Test
    public void semiDynamicInstallCorrectsPosition() throws Exception {
        // The zip is served at the path the app requests. missingParameterFileShowsError leaves
        // the path empty to get the error.
        server.put("/common/000256608.zip", parameterZip());
        SemiDynaParaListActivity activity = install();
        assertEquals("Installing data(s) success", toast());

        GnssDataParser fix = new GnssDataParser();
        fix.latitude = LAT;
        fix.longitude = LON;
        fix.altitude = 60.0;
        fix.ellipsoidHeight = 100.0;
        Calendar when = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        when.set(2024, Calendar.JULY, 1, 0, 0, 0);
        fix.fixTimeMillis = when.getTimeInMillis();
        // prepareLookup corrects the fields of fix in place, so the assertions read the same
        // object.
        MeshTileManager.getInstance(activity).prepareLookup(null, fix);

        double[] d = correction(LAT, LON);
        // Arcsecond corrections become degrees by dividing by 3600 and are subtracted from the
        // fix.
        assertEquals(LAT - d[0] / 3600, fix.latitude, 1e-8);
        assertEquals(LON - d[1] / 3600, fix.longitude, 1e-8);
        // Here the orthometric altitude takes the height correction, while the ellipsoidal height
        // field is not checked.
        assertEquals(60.0 - d[2], fix.altitude, 1e-4);
        // The two-bit field at bits 5 and 6 of datumFlags must read 3 after the correction.
        assertEquals(3, fix.datumFlags >> 5 & 3);
    }

    @Test
    public void theServiceCorrectsTheReceiversFixOnTheMainScreen() throws Exception {
        server.put("/common/000256608.zip", parameterZip());
        install();
        assertEquals("Installing data(s) success", toast());
        // The flag is committed after installation and before launch, so the service starts with
        // the conversion on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("PREF_SEMIDYNA_TO_JGD2011", true).commit(); // as the unit page's agreement stores it
        Start.Host host = new Start.Host("f9");
        double lat = Math.round(LAT * 1e7) / 1e7, lon = Math.round(LON * 1e7) / 1e7; // NAV-PVT's 1e-7° steps
        host.receiver.setPosition(lat, lon, 100.0);
        Calendar when = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        when.set(2024, Calendar.JULY, 1, 0, 0, 0);
        host.receiver.setTime(when.getTimeInMillis()); // an epoch the 2024 parameters cover
        MainActivity a = host.launch();
        host.eula().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        TextView latitude = a.findViewById(R.id.txtLatitude);
        double[] d = correction(lat, lon);
        // waits for the corrected fix: in a full-suite run the first fix shown was once still uncorrected
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !String.format("%.9f", lat - d[0] / 3600).equals(latitude.getText().toString()); ) {
            host.run(100);
        }
        // The displayed latitude and longitude must be the corrected values to 9 decimals.
        assertEquals(String.format("%.9f", lat - d[0] / 3600), latitude.getText().toString());
        assertEquals(String.format("%.9f", lon - d[1] / 3600), ((TextView) a.findViewById(R.id.txtLongitude)).getText().toString());
        // On the main screen it is the ellipsoidal height that shows 100 m minus the height
        // correction.
        assertEquals(String.format("%.3f", 100.0 - d[2]), ((TextView) a.findViewById(R.id.txtEllipsoid)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.txtNaviTitle)).getText().toString().endsWith("(JGD2011_R)"));
        host.finish();
    }

    @Test
    public void missingParameterFileShowsError() throws Exception {
        // Nothing was put on the server, so the download of the parameter zip fails and the error
        // names its URL.
        install();
        assertEquals("Error!!!, Installing error occurred\n" + server.url("/common/000256608.zip"), toast());
        // Waits a little and idles the looper again, so any later toast from a continuing queue
        // would be counted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount()); // the queue stopped: nothing was converted
    }
}
