package jp.garmerix.jaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import app.config.TrackLogger;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import androidx.viewpager.widget.ViewPager;
import jaltetor.datalist.DataListFragment;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Logs: with a log type set in the logging settings (or the main screen's phone NMEA log button
 * pressed), the service writes the log in the log directory while the receiver streams, with the
 * receiver's position; the main screen's log status shows it; Stop closes it; the data screen lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackLogTest {

    /** Runs the receiver at lat, lon with log type logType (0 off, 1 CSV, 2 GPX); returns the one log written. */
    private static String log(String logType, String suffix, double lat, double lon, boolean nmeaButton, String status) throws Exception {
        Start.Host host = new Start.Host("f9");
        TrackLogger.lastDirectory = ""; // a fresh process probes its directory anew
        host.receiver.setPosition(lat, lon, 120.5);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
            .putString("PREF_LOG_TYPE", logType).putString("PREF_LOG_CYCLE", "-1").commit();
        MainActivity a = host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        TextView latitude = a.findViewById(R.id.txtLatitude);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !String.format("%.9f", lat).equals(latitude.getText().toString()); ) {
            host.run(100);
        }
        if (nmeaButton) { // the phone NMEA log button takes the receiver up for more than 10 s
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                    && JalteTorLocationService.syncGpsState().fixEvent.elapsedSec <= 10L; ) {
                host.run(100);
            }
            a.findViewById(R.id.nmeaButton).performClick();
            host.idle();
        }
        host.run(2000);
        assertEquals(status, ((TextView) a.findViewById(R.id.txtLogginng)).getText().toString());
        host.pressStart(); // Stop
        host.run(1000);
        File[] files = new File(TrackLogger.getLogDirectory(host.app)).listFiles((d, n) -> n.endsWith(suffix));
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The data screen lists it in its tab (sections: 2 track GPX, 3 CSV, 4 NMEA text).
        int section = suffix.equals(".gpx") ? 2 : suffix.equals(".csv") ? 3 : 4;
        DataActivity data = Robolectric.buildActivity(DataActivity.class).setup().get();
        ((ViewPager) data.findViewById(R.id.view_pager)).setCurrentItem(section - 1);
        host.run(1000);
        DataListFragment tab = (DataListFragment) data.getSupportFragmentManager().getFragments().stream()
            .filter(f -> ((DataListFragment) f).sectionNumber == section).findFirst().get();
        assertEquals(files[0].getName(), tab.items.get(0).file.getName());
        host.finish();
        return text;
    }

    @Test
    public void csvLogHoldsThePosition() throws Exception {
        String csv = log("1", ".csv", 35.681236, 139.767125, false, "C ");
        assertTrue(csv, csv.contains("35.681236"));
        assertTrue(csv, csv.contains("139.767125"));
    }

    @Test
    public void gpxLogHoldsThePosition() throws Exception {
        String gpx = log("2", ".gpx", 43.068661, 141.350755, false, "G ");
        assertTrue(gpx, gpx.contains("lat=\"43.068661"));
        assertTrue(gpx, gpx.contains("lon=\"141.350755"));
        assertTrue(gpx, gpx.trim().endsWith("</gpx>"));
    }

    @Test
    public void nmeaButtonLogsTheSentences() throws Exception {
        String nmea = log("0", ".nmea.txt", 35.681236, 139.767125, true, "N ");
        assertTrue(nmea, nmea.contains("GGA,") && nmea.contains(",3540.87416"));
    }
}
