package jp.garmerix.jaltetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import jp.garmerix.jaltetor.pref.PrefFragmentNtripClt;
import jp.garmerix.jaltetor.pref.PrefFragmentRtk;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubs.CasterStandIn;
import stubs.GnssCodec;

/**
 * The NTRIP client as its settings page configures it (rover, caster host, port, mount point, user,
 * password, GGA): Start connects the service's client to the caster, RTCM goes on to the receiver
 * and GGA goes up every 10 s; the main screen's NTRIP panel shows the stream and its button pauses and
 * restarts it; a wrong password or an unknown mount point shows the caster's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class NtripClientTest {

    /** The rover settings point at the caster stand-in; the user presses Start and opens the NTRIP panel. */
    private static Start.Host start(CasterStandIn caster, String password) {
        // Defaults to the one mount point the caster registers, so only refused() points the
        // client at a mount the caster does not know.
        return start(caster, password, "RTCM32");
    }

    private static Start.Host start(CasterStandIn caster, String password, String mount) {
        // The caster knows a single account and a single mount, so any other password or mount in
        // the settings makes it refuse the client.
        caster.addUser("rover", "secret");
        caster.addMount("RTCM32", 35.68, 139.77, true, true);
        // commit() writes before it returns, so the values are in place when the service reads
        // them at Start; the port goes in as a string, the way an EditTextPreference stores it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("PREF_NTRIP_USE", true).putString("PREF_NTRIP_HOST", caster.host())
            .putString("PREF_NTRIP_PORT", String.valueOf(caster.port())).putString("PREF_NTRIP_MOUNTPOINT", mount)
            .putString("PREF_NTRIP_USERNAME", "rover").putString("PREF_NTRIP_PASSWORD", password)
            .putString("PREF_NTRIP_SEND_GGA", "1").commit();
        Start.Host host = new Start.Host("f9");
        host.launch();
        // The EULA dialog is accepted first, as every test that presses Start does.
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        // The switch opens the NTRIP panel; while it is off, the panel's text views are not shown
        // and shown() gives "(hidden)".
        host.activity.get().findViewById(R.id.swNtrip).performClick();
        return host;
    }

    /**
     * Reads a text view of the main screen and gives "(hidden)" for one not on screen, so a failed
     * assertion tells a hidden field from an empty one.
     */
    private static String shown(Start.Host host, int id) {
        TextView v = host.activity.get().findViewById(id);
        return v.isShown() ? v.getText().toString() : "(hidden)";
    }

    @Test
    public void correctionsFromTheCasterReachTheReceiver() throws Exception {
        try (CasterStandIn caster = new CasterStandIn()) {
            Start.Host host = start(caster, "secret");
            // The deadline only bounds the wait: the loop ends as soon as the caster counts one
            // client, and the assertions below do the checking.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && caster.clients("RTCM32") == 0; ) {
                host.run(100);
            }
            long connected = System.currentTimeMillis(); // the first GGA goes with the request
            assertEquals("[GET /RTCM32 HTTP/1.0]", caster.requests().toString()); // its Basic credentials were accepted
            // GGA writes latitude as ddmm.mmmmm: 0.681236 degrees × 60 = 40.87416 minutes, hence
            // ",3540.87416".
            assertTrue(caster.gga().get(0).startsWith("$GPGGA,") && caster.gga().get(0).contains(",3540.87416")); // 35.681236 N
            caster.sendStation("RTCM32", 101, 35.68, 139.77, 50.0);
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && host.receiver.rtcmReceived().length == 0; ) {
                host.run(100);
            }
            // The wait above ends on the first RTCM bytes; 1.5 s more lets the whole message
            // arrive before it is compared byte for byte with GnssCodec's encoding of station 101.
            host.run(1500);
            assertArrayEquals(GnssCodec.rtcm1005(101, 35.68, 139.77, 50.0), host.receiver.rtcmReceived());
            assertEquals("127.0.0.1:" + caster.port(), shown(host, R.id.txtNtripHost));
            assertEquals("RTCM32", shown(host, R.id.txtNtripMountPoint));
            assertEquals("Running", shown(host, R.id.txtNtripState));
            // The message-rate line lists the RTCM types received, so the 1005 just sent must
            // appear in it.
            assertTrue(shown(host, R.id.txtNtripMsgRate).contains("1005"));
            assertFalse(host.activity.get().findViewById(R.id.lyTraceLog).isShown()); // the trace-log switch is off
            // GGA goes up again at the client's interval (10 s) while the stream runs.
            for (long end = connected + 15000; System.currentTimeMillis() < end && caster.gga().size() == 1; ) {
                host.run(100);
            }
            // The loop waited from the connection for a second GGA, at most 15 s; a 10 s interval
            // seen through 100 ms slices lands between 9 and 12 s, e.g. 10.1 s.
            long interval = System.currentTimeMillis() - connected;
            assertTrue(interval + " ms", interval >= 9000 && interval <= 12000);
            assertEquals(2, caster.gga().size());
            assertTrue(caster.gga().get(1).startsWith("$GPGGA,"));
            host.finish();
        }
    }

    /** The caster's refusal as the NTRIP panel shows it; nothing reaches the receiver. */
    private static void refused(String password, String mount, String error) throws Exception {
        // Shared by both refusal tests: the same start path, then up to 20 s of waiting until the
        // panel's error line shows the expected text.
        try (CasterStandIn caster = new CasterStandIn()) {
            Start.Host host = start(caster, password, mount);
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                    && !error.equals(shown(host, R.id.txtNtripError)); ) {
                host.run(100);
            }
            // Only the first request is compared, so a later attempt by the client does not change
            // this check.
            assertEquals("[GET /" + mount + " HTTP/1.0]", caster.requests().subList(0, 1).toString());
            assertEquals(0, caster.clients(mount)); // the caster answered and closed
            assertEquals(error, shown(host, R.id.txtNtripError));
            assertEquals("Closed", shown(host, R.id.txtNtripState));
            assertEquals(0, host.receiver.rtcmReceived().length);
            host.finish();
        }
    }

    @Test
    public void aWrongPasswordShowsTheRefusal() throws Exception {
        refused("wrong", "RTCM32", "Unauthorized"); // 401
    }

    @Test
    public void anUnknownMountPointShowsTheRefusal() throws Exception {
        refused("secret", "NOPE", "Mountpoint not found: NOPE"); // NTRIP 1: the sourcetable instead of the stream
    }

    @Test
    public void thePanelButtonPausesAndRestartsTheStream() throws Exception {
        try (CasterStandIn caster = new CasterStandIn()) {
            Start.Host host = start(caster, "secret");
            // The button's tag holds the id of the drawable it shows: pause while the stream runs,
            // play while it is stopped.
            View button = host.activity.get().findViewById(R.id.btnServiceControl);
            // Waits for both the caster's client and the pause icon, so the click below pauses a
            // running stream and not one still connecting.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                    && !(caster.clients("RTCM32") == 1 && button.getTag().equals(android.R.drawable.ic_media_pause)); ) {
                host.run(100);
            }
            button.performClick(); // pause
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                    && !(caster.clients("RTCM32") == 0 && button.getTag().equals(android.R.drawable.ic_media_play)); ) {
                host.run(100);
            }
            assertEquals(0, caster.clients("RTCM32"));
            assertEquals("Closed", shown(host, R.id.txtNtripState));
            assertEquals(android.R.drawable.ic_media_play, button.getTag());
            button.performClick(); // restart: a new request, and corrections flow again
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && caster.clients("RTCM32") == 0; ) {
                host.run(100);
            }
            // Each connection sends one request, so a second request shows that the restart opened
            // a new connection.
            assertEquals(2, caster.requests().size());
            // Station 102 is sent only after the restart, so the bytes compared below came through
            // the new connection.
            caster.sendStation("RTCM32", 102, 35.68, 139.77, 50.0);
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && host.receiver.rtcmReceived().length == 0; ) {
                host.run(100);
            }
            host.run(1000);
            assertEquals("Running", shown(host, R.id.txtNtripState));
            assertArrayEquals(GnssCodec.rtcm1005(102, 35.68, 139.77, 50.0), host.receiver.rtcmReceived());
            host.finish();
        }
    }

    @Test
    public void theSettingsPageListsTheBondedReceiversAsMountPointsOfTheVendorCaster() {
        // SettingsTest opens the settings pages as the user does; the RTK page's client switch is
        // clicked before the client page is opened.
        SettingsTest t = new SettingsTest();
        t.open();
        t.open("PREF_NTRIP", PrefFragmentRtk.class).findPreference("PREF_NTRIP_USE").performClick();
        PreferenceFragmentCompat page = t.open("PREF_NTRIP_CLT_H", PrefFragmentNtripClt.class);
        ListPreference type = page.findPreference("PREF_NTRIP_CLIENT_HOST_TYPE");
        // callChangeListener runs the page's listener first, and the value is stored only if that
        // listener accepts it.
        if (type.callChangeListener("1")) type.setValue("1"); // the user picks the vendor caster, as the list dialog does
        EditTextPreference host = page.findPreference("PREF_NTRIP_HOST");
        // Picking the vendor caster fills in its fixed host and disables the host field.
        assertEquals("ntrip1.caster.example", host.getText()); // its fixed host, locked
        assertFalse(host.isEnabled());
        // The mount-point dialog has an edit field and a List button; List opens a second dialog
        // that lists the bonded receivers.
        page.findPreference("PREF_NTRIP_MOUNTPOINT").performClick();
        android.app.AlertDialog mountDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        mountDialog.findViewById(R.id.button).performClick(); // List
        Dialog listDialog = ShadowDialog.getLatestDialog();
        ListView list = listDialog.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("00334455 RWS.F9P-0001", list.getAdapter().getItem(0)); // first and last three octets
        // Clicking the row copies its mount point into the first dialog's edit field.
        list.performItemClick(null, 0, 0);
        assertEquals("00334455", ((EditText) mountDialog.findViewById(R.id.edtMaountPoint)).getText().toString());
        mountDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs the posted work, so the value saved by the positive button and the updated
        // summary are in place before they are read.
        SettingsTest.idle();
        assertEquals("00334455", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .getString("PREF_NTRIP_MOUNTPOINT", ""));
        assertEquals("00334455", String.valueOf(page.findPreference("PREF_NTRIP_MOUNTPOINT").getSummary()));
        t.host.finish();
    }
}
