package jp.garmerix.jaltetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main job: the user picks the paired receiver, presses Start, the service connects over RFCOMM,
 * its driver configures the receiver and the main screen shows what the receiver reports; Stop
 * disconnects. One receiver family per test, each at its own position.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverConnectTest {

    /** Presses Start, waits (up to 20 s) for the latitude, checks the panel and the satellite rows, presses Stop. */
    private static Start.Host connect(String kind, double lat, double lon, String software, String... rows) {
        Start.Host host = new Start.Host(kind);
        host.receiver.setPosition(lat, lon, 120.5);
        MainActivity a = host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        TextView latitude = a.findViewById(R.id.txtLatitude);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !String.format("%.9f", lat).equals(latitude.getText().toString()); ) {
            host.run(100);
        }
        assertEquals(String.format("%.9f", lat), latitude.getText().toString());
        assertEquals(String.format("%.9f", lon), ((TextView) a.findViewById(R.id.txtLongitude)).getText().toString());
        assertEquals("120.500", ((TextView) a.findViewById(R.id.txtEllipsoid)).getText().toString());
        assertEquals("83.800", ((TextView) a.findViewById(R.id.txtAltitude)).getText().toString()); // 120.5 - 36.7
        assertEquals("7", ((TextView) a.findViewById(R.id.txtUsedSatellites)).getText().toString()); // 8 seen, 7 used
        assertEquals("3D", ((TextView) a.findViewById(R.id.txtFixtype)).getText().toString());
        assertTrue(JalteTorLocationService.state.gpsDevice.isConnected());
        TextView rate = a.findViewById(R.id.txtUpdateRate);
        String list = satelliteRows(a);
        TextView sw = a.findViewById(R.id.txtSwVer);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && (!rate.getText().toString().matches("[1-9][0-9]*Hz")
                || !Arrays.stream(rows).allMatch(list::contains) || !software.equals(sw.getText().toString().trim())); list = satelliteRows(a)) {
            host.run(100);
        }
        for (String row : rows) assertTrue(list, list.contains(row));
        // The receiver panel: update rate, and the software version from MON-VER where the driver polls it.
        assertTrue(rate.getText().toString(), rate.getText().toString().matches("[1-9][0-9]*Hz"));
        assertEquals(software, ((TextView) a.findViewById(R.id.txtSwVer)).getText().toString().trim());

        host.pressStart(); // Stop
        host.run(1000);
        assertEquals("Start", ((Button) a.findViewById(R.id.start_button)).getText().toString());
        assertFalse(JalteTorLocationService.state.gpsDevice.isConnected());
        return host;
    }

    /** The satellite list's rows: id, azimuth, elevation, signals. */
    private static String satelliteRows(MainActivity a) {
        ListView sats = a.findViewById(R.id.lstSatellites);
        StringBuilder out = new StringBuilder();
        for (int i = 0; sats.getAdapter() != null && i < sats.getAdapter().getCount(); i++) {
            out.append(Start.Host.rowText(sats.getAdapter().getView(i, null, sats)).trim().replaceAll(" +", " ")).append('\n');
        }
        return out.toString();
    }

    @Test
    public void f9ShowsItsPositionAndSatellites() {
        Start.Host host = connect("f9", 35.681236, 139.767125, "EXT CORE 1.00 (a59682)");
        // NavSession configured it with CFG-VALSET (UBX 06 8A).
        assertTrue(host.receiver.sent().stream().anyMatch(f -> (f[0] & 0xFF) == 0xB5 && f[2] == 0x06 && (f[3] & 0xFF) == 0x8A));
        // Started again with a satellite just below the horizon: NAV-SAT's signed elevation is listed as it is.
        List<stubs.ReceiverStandIn.Sat> sats = new java.util.ArrayList<>(Start.SATS);
        sats.add(new stubs.ReceiverStandIn.Sat(0, 31, -3, 90, 20, 0, false));
        host.receiver.setSatellites(sats);
        host.pressStart();
        String list = satelliteRows(host.activity.get());
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !list.contains("G31"); list = satelliteRows(host.activity.get())) {
            host.run(100);
        }
        assertTrue(list, list.contains("G31 90 -3"));
        host.finish();
    }

    @Test
    public void mosaicShowsItsPositionAndSatellites() {
        // SBF MeasEpoch / ChannelStatus: Galileo, GLONASS by slot, second bands (GPS L2C, Galileo E5a).
        Start.Host host = connect("mosaic", 43.068661, 141.350755, "--", "G5 40 62 1C 2L", "E11 300 50 1C 5Q", "E24 200 25 1C 5Q", "R7 60 40 1C");
        // ReceiverCommandSender configured it with ASCII commands, which it acknowledged.
        assertFalse(host.receiver.commands().isEmpty());
        host.finish();
    }

    @Test
    public void m8ModelShowsItsPositionAndSatellites() {
        Start.Host host = connect("m8model", 34.702485, 135.495951, "ROM CORE 3.01 (107888)");
        // UbxDevice configured it with the legacy CFG messages (CFG-NAV5, UBX 06 24), which it acknowledged.
        assertTrue(host.receiver.sent().stream().anyMatch(f -> (f[0] & 0xFF) == 0xB5 && f[2] == 0x06 && f[3] == 0x24 && f.length > 8));
        host.finish();
    }

    @Test
    public void aReceiverOfUnknownNameIsReadButNotConfigured() {
        Start.Host host = connect("other", -33.856784, 151.215297, "--");
        // The generic device only reads: no UBX frame went to the receiver.
        assertFalse(host.receiver.sent().stream().anyMatch(f -> (f[0] & 0xFF) == 0xB5));
        host.finish();
    }

    @Test
    public void anM8UnderTheAppsDefaultNameGetsItsBluetoothModuleSetUp() {
        Start.Host host = new Start.Host("m8"); // named as MainActivity.getBluetoothName() gives it
        host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !host.screen().contains("BT name changed"); ) {
            host.run(100);
        }
        // UbxDevice put the SPP module in command mode, renamed it, set its UART to 9600 and rebooted it.
        assertArrayEquals("$$$".getBytes(), host.receiver.sent().get(0));
        List<String> module = host.receiver.commands().subList(0, 3);
        assertTrue(module.toString(), module.get(0).startsWith("SN,") && module.get(1).equals("SU,96") && module.get(2).equals("R,1"));
        assertEquals(module.get(0).substring(3), host.receiver.device.getName());
        assertTrue(host.screen(), host.screen().contains("BT name changed"));
        host.finish();
    }
}
