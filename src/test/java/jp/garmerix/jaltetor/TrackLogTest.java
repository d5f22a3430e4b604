package jp.garmerix.jaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.EditText;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import app.config.TrackLogger;
import app.stream.UsbSerialDriver;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import androidx.viewpager.widget.ViewPager;
import jaltetor.datalist.DataListFragment;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubs.GnssCodec;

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
            upTenSeconds(host);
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
        assertEquals(files[0].getName(), tab(host, section).items.get(0).file.getName());
        host.finish();
        return text;
    }

    /** The data screen's tab of a section (1 waypoints, 2 track GPX, 3 CSV, 4 NMEA text, 5 raw). */
    private static DataListFragment tab(Start.Host host, int section) {
        DataActivity data = Robolectric.buildActivity(DataActivity.class).setup().get();
        ((ViewPager) data.findViewById(R.id.view_pager)).setCurrentItem(section - 1);
        host.run(1000);
        return (DataListFragment) data.getSupportFragmentManager().getFragments().stream()
            .filter(f -> ((DataListFragment) f).sectionNumber == section).findFirst().get();
    }

    /** Runs the app until the service counts the receiver up for more than 10 s (what the log buttons ask). */
    static void upTenSeconds(Start.Host host) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && JalteTorLocationService.syncGpsState().fixEvent.elapsedSec <= 10L; ) {
            host.run(100);
        }
    }

    @Test
    public void csvLogHoldsThePosition() throws Exception {
        String csv = log("1", ".csv", 35.681236, 139.767125, false, "C ");
        assertTrue(csv, csv.contains("35.681236"));
        assertTrue(csv, csv.contains("139.767125"));
    }

    @Test
    public void gpxLogHoldsThePosition() throws Exception {
        java.util.Locale before = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("fa")); // a phone set to Persian (its own digits)
        String gpx;
        try {
            gpx = log("2", ".gpx", 43.068661, 141.350755, false, "G ");
        } finally {
            java.util.Locale.setDefault(before);
        }
        assertTrue(gpx, gpx.contains("lat=\"43.068661"));
        assertTrue(gpx, gpx.matches("(?s).*<time>20[0-9]{2}-[0-9]{2}-[0-9]{2}T.*"));
        assertTrue(gpx, gpx.contains("lon=\"141.350755"));
        assertTrue(gpx, gpx.trim().endsWith("</gpx>"));
    }

    @Test
    public void nmeaButtonLogsTheSentences() throws Exception {
        String nmea = log("0", ".nmea.txt", 35.681236, 139.767125, true, "N ");
        assertTrue(nmea, nmea.contains("GGA,") && nmea.contains(",3540.87416"));
    }

    /**
     * The raw log button opens the header dialog; Start records the receiver's UBX frames to a .ubx
     * file named after session and point number; the data screen's raw tab opens it in the log viewer
     * and exports it: a camera's time mark (TIM-TM2) becomes a waypoint interpolated between the
     * receiver's high-precision positions, in the day's GPX.
     */
    @Test
    public void rawLogRecordsTheReceiversUbx() throws Exception {
        Start.Host host = new Start.Host("f9");
        host.receiver.setHighPrecision(true);
        File log = rawLog(host, true);
        // After the header frame, NAV-PVT frames (B5 62 01 07, checksummed) with the receiver's position.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(log.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int pvt = 0;
        for (int i = 0; i + 8 <= b.limit(); ) {
            assertEquals(0x62B5, b.getShort(i) & 0xFFFF);
            int len = b.getShort(i + 4) & 0xFFFF;
            int[] ck = GnssCodec.fletcher(b.array(), i + 2, 4 + len);
            assertEquals(ck[0] | ck[1] << 8, b.getShort(i + 6 + len) & 0xFFFF);
            if (b.getShort(i + 2) == 0x0701) {
                assertEquals(356812360, b.getInt(i + 6 + 28));
                pvt++;
            }
            i += 8 + len;
        }
        assertTrue(pvt > 0);
        DataListFragment raw = tab(host, 5);
        assertTrue(logView(raw).contains("NAV PVT pos velocity time len=92"));
        WaypointEditTest.check(raw.listView, 0).getMenu().performIdentifierAction(10, 0); // CSV/GPX
        File[] gpx = new File(TrackLogger.getLogDirectory(host.app)).listFiles((d, n) -> n.endsWith("_way-point.gpx"));
        String wpt = new String(Files.readAllBytes(gpx[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(wpt, wpt.contains("<wpt lat=\"35.681236\" lon=\"139.767125\">") && wpt.contains("<name>1</name>"));
        host.finish();
    }

    /** A mosaic's raw log: after the header frame, the SBF navigation-bit blocks the app asked for (sso Stream6). */
    @Test
    public void rawLogRecordsTheMosaicsSbf() throws Exception {
        Start.Host host = new Start.Host("mosaic");
        byte[] f = Files.readAllBytes(rawLog(host, false).toPath());
        int i = 8 + (f[4] & 0xFF | (f[5] & 0xFF) << 8), gpsRawCa = 0;
        for (int len; i + 8 <= f.length; i += len) {
            assertEquals("$@", new String(f, i, 2, StandardCharsets.US_ASCII));
            len = f[i + 6] & 0xFF | (f[i + 7] & 0xFF) << 8;
            assertEquals(GnssCodec.crc16(f, i + 4, len - 4), f[i + 2] & 0xFF | (f[i + 3] & 0xFF) << 8);
            if ((f[i + 4] & 0xFF | (f[i + 5] & 0x1F) << 8) == 4017) gpsRawCa++;
        }
        assertEquals(f.length, i);
        assertTrue(gpsRawCa > 0);
        assertTrue(logView(tab(host, 5)).contains("RAW Sat navi GPS len=60"));
        host.finish();
    }

    /**
     * The raw log button opens the header dialog; Start records the receiver's frames to a .ubx
     * file named after session and point number (with a camera's time mark halfway when mark); Stop closes it.
     */
    private static File rawLog(Start.Host host, boolean mark) {
        TrackLogger.lastDirectory = "";
        MainActivity a = host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        upTenSeconds(host);
        a.findViewById(R.id.imgRowData).performClick();
        host.idle();
        AlertDialog header = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) header.findViewById(R.id.edtSessionName)).setText("100A");
        ((EditText) header.findViewById(R.id.edtPointNumber)).setText("P7");
        header.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(2000);
        if (mark) host.receiver.timeMark();
        host.run(2000);
        assertEquals("R ", ((TextView) a.findViewById(R.id.txtLogginng)).getText().toString());
        host.pressStart(); // Stop closes it
        host.run(1000);
        File[] files = new File(TrackLogger.getLogDirectory(host.app)).listFiles((d, n) -> n.endsWith(".ubx"));
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().startsWith("100A-P7"));
        return files[0];
    }

    /** Taps the tab's first file: the log viewer's frame list. */
    private static String logView(DataListFragment tab) {
        tab.onItemClick(null, null, 0, 0);
        LogView view = Robolectric.buildActivity(LogView.class, shadowOf(tab.getActivity()).getNextStartedActivity()).setup().get();
        return ((TextView) view.findViewById(R.id.txtData)).getText().toString();
    }

    /**
     * The receiver's own SD-card logs: a host CPU with its SD card (CFG-PRT byte 18: 0x08, and 0x40 its message
     * routing, UBX 06 B2) that reports the card ready (byte 19: 1 card, 8 ready) shows the SD log switches. NMEA
     * start routes the SD message set (GGA, RMC) to the card, raw start (after the header dialog) the UBX set with
     * the header (02 70); each stop routes nothing; the status fields go green while each log runs.
     */
    @Test
    public void sdCardLogSwitchesRouteToTheReceiversCard() {
        Start.Host host = new Start.Host("f9");
        host.receiver.setHostFeatures(0x48);
        host.receiver.setModuleFlagsM(0, 0x48, 0x09);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
            .putStringSet("PREF_MSGS_SD", new java.util.HashSet<>(java.util.Arrays.asList("1", "10"))).commit();
        MainActivity a = host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        upTenSeconds(host);
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.lyLogSD).getVisibility());
        TextView nmea = a.findViewById(R.id.txtNmeaLogStatSD), raw = a.findViewById(R.id.txtRawLogStatSD);
        assertEquals(0x11, sdRoute(host, R.id.nmeaButtonSD, false, nmea, 0xFF00FF00));
        assertEquals(0xFF00FF00, nmea.getCurrentTextColor());
        assertEquals(0, sdRoute(host, R.id.nmeaButtonSD, false, nmea, 0xFF888888));
        assertEquals(0xFF888888, nmea.getCurrentTextColor());
        assertEquals(0x70000, sdRoute(host, R.id.imgRowDataSD, true, raw, 0xFF00FF00));
        assertEquals(0xFF00FF00, raw.getCurrentTextColor());
        assertTrue(host.receiver.sent().stream().anyMatch(f -> f[2] == 0x02 && f[3] == 0x70
            && new String(f, 6, f.length - 8, StandardCharsets.US_ASCII).contains("S12")));
        assertEquals(0, sdRoute(host, R.id.imgRowDataSD, false, raw, 0xFF888888));
        assertEquals(0xFF888888, raw.getCurrentTextColor());
        host.finish();
    }

    /**
     * Taps an SD log switch (with the header dialog's Start when dialog); returns the SD mask the receiver got (06 B2)
     * once status shows colour (or 10 s passed).
     */
    private static int sdRoute(Start.Host host, int button, boolean dialog, TextView status, int colour) {
        int from = host.receiver.sent().size();
        host.activity.get().findViewById(button).performClick();
        host.idle();
        if (dialog) {
            AlertDialog header = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) header.findViewById(R.id.edtSessionName)).setText("S12");
            header.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        java.util.function.Supplier<java.util.Optional<byte[]>> last = () -> {
            List<byte[]> sent = host.receiver.sent();
            return sent.subList(from, sent.size()).stream().filter(f -> f[2] == 0x06 && (f[3] & 0xFF) == 0xB2).reduce((x, y) -> y);
        };
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !last.get().isPresent(); ) {
            host.run(100);
        }
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && status.getCurrentTextColor() != colour; ) {
            host.run(100); // the status field follows the receiver's report
        }
        byte[] route = last.get().get();
        return ByteBuffer.wrap(route, 6 + 9, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** Starts the receiver with the data outputs the settings name (key true), the rest as given. */
    private static Start.Host output(String key, String... more) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
            org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean(key, true);
        for (int i = 0; i < more.length; i += 2) e.putString(more[i], more[i + 1]);
        e.commit();
        Start.Host host = new Start.Host("f9");
        host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        return host;
    }

    /** The TCP data output connects to the host and port the settings give and sends the receiver's NMEA. */
    @Test
    public void tcpOutputSendsTheReceiversNmea() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Start.Host host = output("PREF_DATA_SERVICE_USE_TCP_AND", "PREF_DATA_HOST_ADDR_AND", "127.0.0.1",
                "PREF_DATA_TCP_PORT_AND", String.valueOf(server.getLocalPort()));
            server.setSoTimeout(100);
            Socket client = null;
            for (long end = System.currentTimeMillis() + 20000; client == null && System.currentTimeMillis() < end; ) {
                try {
                    client = server.accept();
                } catch (SocketTimeoutException notYet) {
                    host.run(100);
                }
            }
            client.setSoTimeout(100);
            String gga = null;
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            for (long end = System.currentTimeMillis() + 10000; gga == null && System.currentTimeMillis() < end; ) {
                try {
                    String line = in.readLine();
                    if (line != null && line.startsWith("$GNGGA,")) gga = line;
                } catch (SocketTimeoutException notYet) {
                    host.run(100);
                }
            }
            assertTrue(gga, gga.contains(",3540.87416") && gga.contains(",13946.02750"));
            client.close();
            host.finish();
        }
    }

    /**
     * The USB serial output opens the FTDI serial adapter plugged into the phone (Robolectric's USB
     * shadows; the permission granted) at the settings' baud rate and sends the receiver's NMEA.
     */
    @Test
    public void usbOutputSendsTheReceiversNmea() throws Exception {
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface serial = new UsbInterface(0, 0, null, 0xFF, 0xFF, 0xFF);
        serial.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), out});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 45);
        config.setInterfaces(new UsbInterface[] {serial});
        UsbDevice ftdi = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R USB UART",
            "6.00", new UsbConfiguration[] {config}, "A10K1234", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "A10K1234";
                }
            });
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(ftdi, true);
        Start.Host host = output("PREF_DATA_SERVICE_USE_USB", "PREF_SERIAL_BAUDRATE", "38400");
        UsbDeviceConnection link = null;
        for (long end = System.currentTimeMillis() + 20000; link == null && System.currentTimeMillis() < end; host.run(100)) {
            app.stream.CompositeStream outputs = JalteTorLocationService.state.handler.compositeClient;
            if (outputs != null && ((UsbSerialDriver) outputs.streams.get(0)).port != null) {
                link = ((UsbSerialDriver) outputs.streams.get(0)).port.e;
            }
        }
        // What the adapter's UART sends on, read as it comes (the pipe holds 1 KiB).
        InputStream wire = shadowOf(link).getOutgoingDataStream();
        StringBuilder sent = new StringBuilder();
        Thread uart = new Thread(() -> {
            byte[] b = new byte[1024];
            try {
                for (int n; (n = wire.read(b)) > 0; ) {
                    synchronized (sent) {
                        sent.append(new String(b, 0, n, StandardCharsets.US_ASCII));
                    }
                }
            } catch (IOException closed) {
                // unplugged
            }
        });
        uart.setDaemon(true);
        uart.start();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !sent.toString().contains("GNRMC"); ) {
            host.run(100);
        }
        assertTrue(sent.toString(), sent.toString().contains("$GNGGA,") && sent.toString().contains(",3540.87416"));
        host.finish();
    }
}
