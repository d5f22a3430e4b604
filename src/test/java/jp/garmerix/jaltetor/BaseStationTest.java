package jp.garmerix.jaltetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.CasterStandIn;
import stubs.GnssCodec;

/**
 * The base station paths of the service from the app's start: the receiver's base output (RTCM 3 it
 * builds once set to a fixed or surveyed position) uploaded by the NTRIP server to the caster
 * stand-in, served by the app's own caster, and the position and mode the app sends to the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseStationTest {

    private static Start.Host start(String kind) {
        Start.Host host = new Start.Host(kind);
        host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        return host;
    }

    private static String shown(Start.Host host, int id) {
        TextView v = host.activity.get().findViewById(id);
        return v.isShown() ? v.getText().toString() : "(hidden)";
    }

    /** An NTRIP client of a caster (NTRIP 1): asks for the mount and returns the first RTCM 3 frame it receives. */
    static byte[] listen(String hostName, int port, String mount, Start.Host host) throws Exception {
        try (Socket s = new Socket(hostName, port)) {
            s.getOutputStream().write(("GET /" + mount + " HTTP/1.0\r\nUser-Agent: NTRIP test\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            s.setSoTimeout(100);
            InputStream in = s.getInputStream();
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; host.run(20)) {
                try {
                    int c = in.read();
                    if (c < 0) break;
                    b.write(c);
                } catch (java.net.SocketTimeoutException none) {
                    continue;
                }
                byte[] a = b.toByteArray();
                int start = new String(a, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
                if (start >= 4 && a.length > start && GnssCodec.rtcm3Length(a, start, a.length - start) > 0) {
                    return java.util.Arrays.copyOfRange(a, start, start + GnssCodec.rtcm3Length(a, start, a.length - start));
                }
            }
            return b.toByteArray();
        }
    }

    @Test
    public void ntripServerUploadsTheReceiversRtcmToTheCaster() throws Exception {
        try (CasterStandIn caster = new CasterStandIn()) {
            caster.addMount("BASE1", 35.68, 139.77, false, false);
            caster.setServerPassword("srvpass");
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREF_NTRIP_BASE", true).putString("PREF_NTRIP_SRV_HOST", caster.host())
                .putString("PREF_NTRIP_SRV_PORT", String.valueOf(caster.port())).putString("PREF_NTRIP_SRV_MOUNTPOINT", "BASE1")
                .putString("PREF_NTRIP_SRV_PASSWORD", "srvpass").putString("PREF_TMODE_LAT", "35.681236")
                .putString("PREF_TMODE_LON", "139.767125").putString("PREF_TMODE_HEIGHT", "80.0").commit();
            Start.Host host = start("f9");
            host.activity.get().findViewById(R.id.swNtrip).performClick();
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && caster.uploaded("BASE1").length == 0; ) {
                host.run(100);
            }
            byte[] got = listen(caster.host(), caster.port(), "BASE1", host);
            assertEquals("SOURCE srvpass /BASE1", caster.requests().get(0));
            assertEquals(Long.valueOf(2), host.receiver.key(0x20030001L)); // CFG-TMODE-MODE fixed
            assertEquals(Long.valueOf(356812360), host.receiver.key(0x40030009L)); // CFG-TMODE-LAT
            assertArrayEquals(GnssCodec.rtcm1005(0, 35.681236, 139.767125, 80.0), got); // relayed to the caster's client
            assertEquals("127.0.0.1:" + caster.port(), shown(host, R.id.txtNtripHost));
            assertEquals("Running", shown(host, R.id.txtNtripState));
            assertTrue(shown(host, R.id.txtNtripMsgRate).contains("1005"));
            host.finish();
        }
    }
}
