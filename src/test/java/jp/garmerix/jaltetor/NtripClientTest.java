package jp.garmerix.jaltetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.CasterStandIn;
import stubs.GnssCodec;

/**
 * The NTRIP client as its settings page configures it (rover, caster host, port, mount point, user,
 * password, GGA): Start connects the service's client to the caster, RTCM goes on to the receiver
 * and the main screen's NTRIP panel shows the stream; a wrong password shows the caster's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class NtripClientTest {

    /** The rover settings point at the caster stand-in; the user presses Start and opens the NTRIP panel. */
    private static Start.Host start(CasterStandIn caster, String password) {
        caster.addUser("rover", "secret");
        caster.addMount("RTCM32", 35.68, 139.77, true, true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("PREF_NTRIP_USE", true).putString("PREF_NTRIP_HOST", caster.host())
            .putString("PREF_NTRIP_PORT", String.valueOf(caster.port())).putString("PREF_NTRIP_MOUNTPOINT", "RTCM32")
            .putString("PREF_NTRIP_USERNAME", "rover").putString("PREF_NTRIP_PASSWORD", password)
            .putString("PREF_NTRIP_SEND_GGA", "1").commit();
        Start.Host host = new Start.Host("f9");
        host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        host.activity.get().findViewById(R.id.swNtrip).performClick();
        return host;
    }

    private static String shown(Start.Host host, int id) {
        TextView v = host.activity.get().findViewById(id);
        return v.isShown() ? v.getText().toString() : "(hidden)";
    }

    @Test
    public void correctionsFromTheCasterReachTheReceiver() throws Exception {
        try (CasterStandIn caster = new CasterStandIn()) {
            Start.Host host = start(caster, "secret");
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && caster.clients("RTCM32") == 0; ) {
                host.run(100);
            }
            assertEquals("[GET /RTCM32 HTTP/1.0]", caster.requests().toString()); // its Basic credentials were accepted
            assertTrue(caster.gga().get(0).startsWith("$GPGGA,") && caster.gga().get(0).contains(",3540.87416")); // 35.681236 N
            caster.sendStation("RTCM32", 101, 35.68, 139.77, 50.0);
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && host.receiver.rtcmReceived().length == 0; ) {
                host.run(100);
            }
            host.run(1500);
            assertArrayEquals(GnssCodec.rtcm1005(101, 35.68, 139.77, 50.0), host.receiver.rtcmReceived());
            assertEquals("127.0.0.1:" + caster.port(), shown(host, R.id.txtNtripHost));
            assertEquals("RTCM32", shown(host, R.id.txtNtripMountPoint));
            assertEquals("Running", shown(host, R.id.txtNtripState));
            assertTrue(shown(host, R.id.txtNtripMsgRate).contains("1005"));
            host.finish();
        }
    }

    @Test
    public void aWrongPasswordShowsTheRefusal() throws Exception {
        try (CasterStandIn caster = new CasterStandIn()) {
            Start.Host host = start(caster, "wrong");
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                    && !"Unauthorized".equals(shown(host, R.id.txtNtripError)); ) {
                host.run(100);
            }
            assertEquals("[GET /RTCM32 HTTP/1.0]", caster.requests().subList(0, 1).toString());
            assertEquals(0, caster.clients("RTCM32")); // the caster answered 401 and closed
            assertEquals("Unauthorized", shown(host, R.id.txtNtripError));
            assertEquals("Closed", shown(host, R.id.txtNtripState));
            assertEquals(0, host.receiver.rtcmReceived().length);
            host.finish();
        }
    }
}
