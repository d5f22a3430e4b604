package jp.garmerix.jaltetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import jp.garmerix.jaltetor.gnss.ntrip.WifiJoiner;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import stubs.CasterStandIn;
import stubs.GnssCodec;

/**
 * The base station paths of the service from the app's start: the receiver's base output (RTCM 3 it
 * builds once set to a fixed or surveyed position) uploaded by the NTRIP server to the caster
 * stand-in, served by the app's own caster, and the position and mode the app sends to the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseStationTest {

    /**
     * Launches the host, accepts the EULA dialog when one is shown, and presses Start, leaving the
     * app running with the receiver connected. Tests that must set receiver flags before launch
     * repeat these steps by hand instead.
     */
    private static Start.Host start(String kind) {
        Start.Host host = new Start.Host(kind);
        host.launch();
        if (host.eula() != null) host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        return host;
    }

    /** The last UBX frame of class/id the app sent to the receiver, or null. */
    private static byte[] sentFrame(Start.Host host, int cls, int id) {
        // The last match wins, because found is overwritten on every hit. Frames shorter than the
        // 8-byte UBX minimum (header plus checksum) are skipped before indexing, and the class and
        // id are read from bytes 2 and 3.
        byte[] found = null;
        for (byte[] f : host.receiver.sent()) {
            if (f.length >= 8 && (f[0] & 0xFF) == 0xB5 && (f[2] & 0xFF) == cls && (f[3] & 0xFF) == id) found = f;
        }
        return found;
    }

    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Base settings: NTRIP server to host:port/mount with the password, fixed at the stored position. */
    private static SharedPreferences.Editor base(String host, int port, String mount, String password) {
        // Mount and password are the only values the tests vary. The stored position is always the
        // same three strings, which later assertions turn into receiver units, for example
        // latitude 43.062096 becomes 430620960.
        return prefs().putBoolean("PREF_NTRIP_BASE", true).putString("PREF_NTRIP_SRV_HOST", host)
            .putString("PREF_NTRIP_SRV_PORT", String.valueOf(port)).putString("PREF_NTRIP_SRV_MOUNTPOINT", mount)
            .putString("PREF_NTRIP_SRV_PASSWORD", password).putString("PREF_TMODE_LAT", "43.062096")
            .putString("PREF_TMODE_LON", "139.767125").putString("PREF_TMODE_HEIGHT", "80.0");
    }

    private static String shown(Start.Host host, int id) {
        TextView v = host.activity.get().findViewById(id);
        // A hidden view yields the marker "(hidden)" instead of its text, so an assertion on a
        // hidden panel fails with a readable value rather than matching stale text.
        return v.isShown() ? v.getText().toString() : "(hidden)";
    }

    /** An NTRIP client of a caster (NTRIP 1): asks for the mount and returns the first RTCM 3 frame it receives. */
    static byte[] listen(String hostName, int port, String mount, Start.Host host) throws Exception {
        try (Socket s = new Socket(hostName, port)) {
            s.getOutputStream().write(("GET /" + mount + " HTTP/1.0\r\nUser-Agent: NTRIP test\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // The short read timeout keeps in.read from blocking the thread that must also drive
            // the app. Each timeout falls through to host.run(20) so the app can produce the bytes
            // being waited for.
            s.setSoTimeout(100);
            InputStream in = s.getInputStream();
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            // The update step host.run(20) also runs after the continue in the catch, so the app
            // advances on every pass whether or not a byte arrived.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; host.run(20)) {
                try {
                    int c = in.read();
                    if (c < 0) break;
                    b.write(c);
                } catch (java.net.SocketTimeoutException none) {
                    continue;
                }
                byte[] a = b.toByteArray();
                // indexOf returns -1 while the blank line ending the HTTP header has not arrived,
                // which makes start 3. The start >= 4 test below therefore means the header is
                // complete.
                int start = new String(a, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
                // The tail after the header is returned only once rtcm3Length reports a whole
                // frame, so partial frames keep the loop reading. Only the first frame is copied
                // out, and later bytes are dropped.
                if (start >= 4 && a.length > start && GnssCodec.rtcm3Length(a, start, a.length - start) > 0) {
                    return java.util.Arrays.copyOfRange(a, start, start + GnssCodec.rtcm3Length(a, start, a.length - start));
                }
            }
            // Reached when the stream closes or 10 s pass without a whole frame. The raw bytes,
            // header included, are returned, so the caller's array comparison shows what did
            // arrive.
            return b.toByteArray();
        }
    }

    @Test
    public void ntripServerUploadsTheReceiversRtcmToTheCaster() throws Exception {
        try (CasterStandIn caster = new CasterStandIn()) {
            caster.addMount("BASE1", 35.68, 139.77, false, false);
            caster.setServerPassword("srvpass");
            base(caster.host(), caster.port(), "BASE1", "srvpass").commit();
            Start.Host host = start("f9");
            host.activity.get().findViewById(R.id.swNtrip).performClick();
            // Waits up to 20 s until the caster has stored bytes under BASE1. Only then does the
            // test connect as a client, so there is something to relay.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && caster.uploaded("BASE1").length == 0; ) {
                host.run(100);
            }
            byte[] got = listen(caster.host(), caster.port(), "BASE1", host);
            // The first request the caster saw is the NTRIP 1 server line, carrying the password
            // and the mount.
            assertEquals("SOURCE srvpass /BASE1", caster.requests().get(0));
            assertEquals(Long.valueOf(2), host.receiver.key(0x20030001L)); // CFG-TMODE-MODE fixed
            // 43.062096 × 1e7 = 430620960 exactly, so the whole value fits this key and the
            // high-precision key below stays 0.
            assertEquals(Long.valueOf(430620960), host.receiver.key(0x40030009L)); // CFG-TMODE-LAT
            assertEquals(Long.valueOf(0), host.receiver.key(0x2003000CL)); // CFG-TMODE-LAT_HP: they add up to the stored value
            // The relayed frame must equal, byte for byte, the one GnssCodec builds for these
            // arguments. This proves the receiver's output passed through the server upload and
            // the caster unchanged.
            assertArrayEquals(GnssCodec.rtcm1005(0, 35.681236, 139.767125, 80.0), got); // relayed to the caster's client
            assertEquals("127.0.0.1:" + caster.port(), shown(host, R.id.txtNtripHost));
            assertEquals("Running", shown(host, R.id.txtNtripState));
            assertTrue(shown(host, R.id.txtNtripMsgRate).contains("1005"));
            host.finish();
        }
    }

    @Test
    public void aWrongServerPasswordShowsTheCastersRefusal() throws Exception {
        try (CasterStandIn caster = new CasterStandIn()) {
            caster.addMount("BASE1", 35.68, 139.77, false, false);
            caster.setServerPassword("srvpass");
            base(caster.host(), caster.port(), "BASE1", "wrong").commit();
            Start.Host host = start("f9");
            host.activity.get().findViewById(R.id.swNtrip).performClick();
            // Both conditions must hold before the wait ends: the error text mentions "Bad" and
            // the state reads Closed. This guards against checking between the refusal and the
            // close.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                    && (!shown(host, R.id.txtNtripError).contains("Bad") || !shown(host, R.id.txtNtripState).equals("Closed")); ) {
                host.run(100);
            }
            assertEquals("SOURCE wrong /BASE1", caster.requests().get(0));
            assertEquals("ERROR - Bad Password", shown(host, R.id.txtNtripError));
            assertEquals("Closed", shown(host, R.id.txtNtripState));
            // After the refusal, nothing was stored under the mount.
            assertEquals(0, caster.uploaded("BASE1").length);
            host.finish();
        }
    }

    @Test
    public void theAppsOwnCasterServesTheReceiversRtcm() throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket closes when the try block ends, so
        // the app's own caster can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        base("0.0.0.0", port, "PHONE", "").commit(); // host 0.0.0.0: the phone is the caster
        Start.Host host = start("f9");
        host.activity.get().findViewById(R.id.swNtrip).performClick();
        // Gives the app time to open its listening socket before listen connects. Otherwise the
        // client connection could be refused.
        host.run(2000);
        assertArrayEquals(GnssCodec.rtcm1005(0, 35.681236, 139.767125, 80.0), listen("127.0.0.1", port, "PHONE", host));
        assertEquals("Ntrip self caster", shown(host, R.id.txtNtripType));
        // The panel shows the bind address as stored, not the loopback address the test connected
        // through.
        assertEquals("0.0.0.0:" + port, shown(host, R.id.txtNtripHost));
        host.finish();
    }

    @Test
    public void changeToBaseSavesThePickedPositionAndSetsTheReceiverFixed() throws Exception {
        // The map type is committed before launch so the first screen builds an OpenStreetMap view
        // that the test can tap and project on.
        prefs().putInt("mapType", 2).commit(); // OpenStreetMap picked in the map spinner earlier
        Start.Host host = start("f9");
        host.run(3000);
        // The user taps the spot on the map, then "Change to base" in the panel that appears.
        MapView map = (MapView) ((ViewGroup) host.activity.get().findViewById(R.id.lyMap)).getChildAt(0);
        map.getController().setCenter(new GeoPoint(35.681236, 139.767125));
        // The geographic point under the view's centre pixel is read before the tap, so the
        // expected latitude is the one the tap resolves to, not the exact coordinates set just
        // above.
        IGeoPoint spot = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
        map.getOverlayManager().onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
            map.getWidth() / 2f, map.getHeight() / 2f, 0), map);
        // Lets the tap's posted work run, so the Change to base panel exists before its first
        // child is clicked.
        host.idle();
        ((ViewGroup) host.activity.get().findViewById(R.id.lyChangeToBase)).getChildAt(0).performClick();
        host.run(3000);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The stored latitude is the tapped point formatted with 8 decimals.
        assertEquals(String.format("%.8f", spot.getLatitude()), p.getString("PREF_TMODE_LAT", null));
        assertEquals("80.000", p.getString("PREF_TMODE_HEIGHT", null)); // the ellipsoidal height shown
        assertEquals(Long.valueOf(2), host.receiver.key(0x20030001L)); // CFG-TMODE-MODE fixed
        // Expected key value: the stored string × 1e9, rounded, then integer-divided by 100. For
        // example, 35.68123659 gives 35681236590 / 100 = 356812365, i.e. the last stored decimal
        // is dropped.
        assertEquals(Long.valueOf(Math.round(Double.parseDouble(p.getString("PREF_TMODE_LAT", null)) * 1e9) / 100), host.receiver.key(0x40030009L));
        // 80 m stored as "80.000" arrives as 8000 cm.
        assertEquals(Long.valueOf(8000), host.receiver.key(0x4003000BL)); // CFG-TMODE-HEIGHT, cm
        assertFalse(host.activity.get().findViewById(R.id.lyChangeToBase).isShown());
        host.finish();
    }

    @Test
    public void surveyInPanelFollowsTheReceiver() throws Exception {
        prefs().putBoolean("PREF_NTRIP_BASE", true).putBoolean("PREF_SURVEYIN_MODE", true).putString("PREF_SURVEYIN_MIN_DUR", "5")
            .putString("PREF_SURVEYIN_ACC_LIMIT", "200").commit();
        Start.Host host = start("f9");
        // Polls until the panel shows the receiver's accuracy, which only happens after the
        // survey-in settings reached the receiver and its status came back.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !shown(host, R.id.txtSvinAcc).equals("80.0"); ) {
            host.run(100);
        }
        assertEquals(Long.valueOf(1), host.receiver.key(0x20030001L)); // CFG-TMODE-MODE survey-in
        assertEquals(Long.valueOf(5), host.receiver.key(0x40030010L)); // CFG-TMODE-SVIN_MIN_DUR, s
        // The stored limit 200 reaches the key multiplied by 100.
        assertEquals(Long.valueOf(20000), host.receiver.key(0x40030011L)); // CFG-TMODE-SVIN_ACC_LIMIT, 0.1 mm
        assertEquals("in-progress", shown(host, R.id.txtSvinStatus));
        assertEquals("80.0", shown(host, R.id.txtSvinAcc)); // the receiver's mean accuracy, 0.8 m
        // the minimum duration passed: the survey is valid and the panel goes
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && shown(host, R.id.txtSvinStatus).equals("in-progress"); ) {
            host.run(100);
        }
        // The text is read directly, not through shown, because the panel is hidden by now and
        // shown would return "(hidden)".
        assertEquals("deactive", ((TextView) host.activity.get().findViewById(R.id.txtSvinStatus)).getText().toString());
        assertFalse(host.activity.get().findViewById(R.id.lySvin).isShown());
        host.finish();
    }

    @Test
    public void p2pBaseUploadsUnderThePeerId() throws Exception {
        try (CasterStandIn caster = new CasterStandIn()) {
            caster.addMount("PEER42", 35.68, 139.77, false, false);
            caster.setServerPassword("srvpass");
            // The mount point is left empty. With P2P on, the peer id takes its place, which is
            // why the assertions below look for PEER42.
            base(caster.host(), caster.port(), "", "srvpass").putBoolean("PREF_P2P", true).putString("PREF_P2P_PEER_ID", "PEER42").commit();
            Start.Host host = start("f9");
            host.activity.get().findViewById(R.id.swNtrip).performClick();
            // Waits for data under the peer id, the same way the plain server test waits for
            // BASE1.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && caster.uploaded("PEER42").length == 0; ) {
                host.run(100);
            }
            assertEquals("SOURCE srvpass /PEER42", caster.requests().get(0));
            // the paired rover asks the caster for the same id
            assertArrayEquals(GnssCodec.rtcm1005(0, 35.681236, 139.767125, 80.0), listen(caster.host(), caster.port(), "PEER42", host));
            // In P2P mode the panel shows the peer id instead of a host and port.
            assertEquals("P2P:PEER42", shown(host, R.id.txtNtripHost));
            assertEquals("Running", shown(host, R.id.txtNtripState));
            host.finish();
        }
    }

    @Test
    public void aP2pRoverAsksTheCasterForItsPeersStream() throws Exception {
        try (CasterStandIn caster = new CasterStandIn()) {
            caster.addMount("PEER42", 35.68, 139.77, false, false);
            // Client settings only: no mount point is stored, so the GET request must name the
            // peer id.
            prefs().putBoolean("PREF_NTRIP_USE", true).putBoolean("PREF_P2P", true).putString("PREF_P2P_PEER_ID", "PEER42")
                .putString("PREF_NTRIP_HOST", caster.host()).putString("PREF_NTRIP_PORT", String.valueOf(caster.port())).commit();
            Start.Host host = start("f9");
            // The station frame is sent only after the app is counted as a client of PEER42. A
            // frame sent earlier would have nobody to relay to.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && caster.clients("PEER42") == 0; ) {
                host.run(100);
            }
            caster.sendStation("PEER42", 42, 35.68, 139.77, 50.0); // the peer base's upload, relayed
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && host.receiver.rtcmReceived().length == 0; ) {
                host.run(100);
            }
            assertEquals("GET /PEER42 HTTP/1.0", caster.requests().get(0));
            // The receiver must get exactly the frame the caster sent, so the client passes it
            // through unchanged.
            assertArrayEquals(GnssCodec.rtcm1005(42, 35.68, 139.77, 50.0), host.receiver.rtcmReceived());
            host.finish();
        }
    }

    @Test
    public void aMosaicBaseIsSetStaticAtTheStoredPosition() throws Exception {
        // The host, port and mount are empty. Only the stored fixed position and the base flag
        // matter for this receiver.
        base("", 0, "", "").commit();
        Start.Host host = start("mosaic");
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !host.receiver.commands().contains("setRTCMv3Output, COM1, RTCM1005+RTCM1075+RTCM1115+RTCM1095+RTCM1125"); ) {
            host.run(100);
        }
        String sent = String.join("\n", host.receiver.commands());
        // Joining with "\n" makes this a check of order and adjacency: the geodetic position
        // command must come directly before the static-mode command. The position is written with
        // 9 decimals and the height with 4.
        assertTrue(sent, sent.contains("sspg, Geodetic1, 43.062096000, 139.767125000, 80.0000\nspm, Static, StandAlone, Geodetic1"));
        assertTrue(sent, sent.contains("setRTCMv3Output, COM1, RTCM1005+RTCM1075+RTCM1115+RTCM1095+RTCM1125"));
        host.finish();
    }

    @Test
    public void movingBaseSettingsReachTheReceiver() throws Exception {
        prefs().putString("PREF_MOVING_BASE_ROLE", "16").putString("PREF_MOVING_BASE_CHANNLE", "2").commit();
        // The steps of start are spelled out because the module flags must be set on the receiver
        // before launch, while the app first talks to it.
        Start.Host host = new Start.Host("f9");
        host.receiver.setModuleFlagsM(0, 0x01 | 0x08, 0); // a module that runs moving base
        host.launch();
        if (host.eula() != null) host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        byte[] mb = null;
        // Waits until a UBX frame of class 0x06, id 0xAE has been sent. mb stays null if none
        // arrives in 15 s.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && (mb = sentFrame(host, 0x06, 0xAE)) == null; ) {
            host.run(100);
        }
        // the module's moving-base message: role (16 base), channel (2), RTCM flags (base: 0x22)
        assertArrayEquals(new byte[] {16, 2, 0, 0, 0, 0, 0, 0x22}, java.util.Arrays.copyOfRange(mb, 6, 14));
        host.finish();
    }

    @Test
    public void theReceiversOwnWifiNtripServerGetsItsSettings() throws Exception {
        prefs().putBoolean("PREF_NTRIP_BASE", true).putBoolean("PREF_NTRIP_SRV_ON_WIFI", true)
            .putString("PREF_WIFI_SSID", "field-ap").putString("PREF_WIFI_PASSWD", "wifipass")
            .putString("PREF_NTRIP_SRV_HOST", "caster.example").putString("PREF_NTRIP_SRV_PORT", "2101")
            .putString("PREF_NTRIP_SRV_MOUNTPOINT", "BASE1").putString("PREF_NTRIP_SRV_PASSWORD", "srvpass").commit();
        Start.Host host = new Start.Host("f9");
        // As in the moving-base test, the flags are set before launch so the app sees a module
        // with Wi-Fi.
        host.receiver.setModuleFlagsM(0, 0x08 | 0x10, 0); // a module with vendor messages and Wi-Fi
        host.launch();
        if (host.eula() != null) host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        host.activity.get().findViewById(R.id.swNtrip).performClick();
        byte[] cfg = null;
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && (cfg = sentFrame(host, 0x06, 0xAA)) == null; ) {
            host.run(100);
        }
        // the module's NTRIP settings message: Wi-Fi login, caster, mount point, password, STR record
        String text = new String(cfg, StandardCharsets.ISO_8859_1).replaceAll("\0+", "|");
        // The fields must appear in this exact order, with the station record for the mount
        // following the password.
        assertTrue(text, text.contains("|field-ap|wifipass|caster.example|5\b|BASE1|srvpass|STR;BASE1;"));
        host.finish();
    }

    @Test
    public void aCasterOnAWifiNetworkIsReachedThroughTheJoinedNetwork() throws Exception {
        try (CasterStandIn caster = new CasterStandIn()) {
            caster.addMount("RTCM32", 35.68, 139.77, false, false);
            // Client host type "2" with an SSID makes the client ask the system to join that
            // network before connecting to the caster.
            prefs().putBoolean("PREF_NTRIP_USE", true).putString("PREF_NTRIP_CLIENT_HOST_TYPE", "2")
                .putString("PREF_WIFI_SSID", "receiver-ap").putString("PREF_WIFI_PASSWD", "wifipass12")
                .putString("PREF_NTRIP_HOST", caster.host()).putString("PREF_NTRIP_PORT", String.valueOf(caster.port()))
                .putString("PREF_NTRIP_MOUNTPOINT", "RTCM32").commit();
            Start.Host host = start("f9");
            host.activity.get().findViewById(R.id.swNtrip).performClick();
            // Polls until the state reads "Wifi connecting", i.e. the join request is pending.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !shown(host, R.id.txtNtripState).equals("Wifi connecting"); ) {
                host.run(100);
            }
            // the client waits for the receiver's access point, which it asked the system for
            assertEquals("Wifi connecting", shown(host, R.id.txtNtripState));
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The first registered network callback is the joiner the app registered. Its ssid
            // field shows which network it asked for.
            WifiJoiner joiner = (WifiJoiner) shadowOf(cm).getNetworkCallbacks().iterator().next();
            assertEquals("receiver-ap", joiner.ssid);
            // Calling onAvailable stands for the system reporting the joined network, which lets
            // the client go on to connect to the caster.
            joiner.onAvailable(ShadowNetwork.newInstance(7)); // the system joined it
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && caster.clients("RTCM32") == 0; ) {
                host.run(100);
            }
            // Sent only once the app is a client of RTCM32, then the test waits for the receiver
            // to get it.
            caster.sendStation("RTCM32", 101, 35.68, 139.77, 50.0);
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && host.receiver.rtcmReceived().length == 0; ) {
                host.run(100);
            }
            assertArrayEquals(GnssCodec.rtcm1005(101, 35.68, 139.77, 50.0), host.receiver.rtcmReceived());
            host.finish();
        }
    }
}
