package jp.garmerix.jaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import java.time.Duration;
import jp.garmerix.jaltetor.inspect.RecieverDiagnosticActivity;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.InspectionServerStandIn;
import stubs.ReceiverStandIn;

/** The factory diagnostic screen, opened from the shutdown menu with the factory mode on. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverDiagnosticTest {
    /**
     * Set by open() and closed by close() after each test, so a test that fails midway still
     * releases the server, the host and the activity.
     */
    InspectionServerStandIn server;
    Start.Host host;
    ActivityController<RecieverDiagnosticActivity> screen;

    /** Factory mode on, the inspection server's address set on the test-mode page, the menu's item picked. */
    RecieverDiagnosticActivity open(String receiverName, int diagType) throws Exception {
        server = new InspectionServerStandIn();
        host = new Start.Host("none");
        // EULA is marked accepted, so no dialog stands in the way of the menu; commit() writes the
        // values before MainActivity starts.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("EULA", true)
            .putBoolean("FACTORY_MODE", true).putString("PREF_INSPECT_HOST", server.host())
            .putString("PREF_INSPECT_PORT", Integer.toString(server.port())).commit();
        MainActivity main = host.launch();
        shadowOf(main).clickMenuItem(30);
        // The click only records the intent; Robolectric then builds the activity from that same
        // intent and brings it up.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(RecieverDiagnosticActivity.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(RecieverDiagnosticActivity.class, opened).setup();
        RecieverDiagnosticActivity a = screen.get();
        Spinner receivers = a.findViewById(R.id.spnReceiverName);
        // Selects the entry whose text equals the model name; if none matches, the spinner keeps
        // its default.
        for (int i = 0; i < receivers.getCount(); i++) {
            if (receivers.getItemAtPosition(i).equals(receiverName)) receivers.setSelection(i);
        }
        ((Spinner) a.findViewById(R.id.spnDiagType)).setSelection(diagType);
        // Idling the looper lets the spinners' selection callbacks run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        a.employeeNumEdit.setText("1234");
        return a;
    }

    /** The inspection's one-second ticks, with the receiver and the service running in real time between them. */
    void ticks(RecieverDiagnosticActivity a, int n) {
        for (int i = 0; i < n; i++) {
            // Advancing the main looper's clock by one second fires the screen's per-second work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // each tick waits for the receiver's next fix (as a one-second tick of the device would)
            long end = System.currentTimeMillis() + 1500;
            do host.run(20);
            // Each tick runs the host in 20 ms slices for at most 1.5 s. It stops early when
            // discovery is no longer running, or when the receiver has connected and pendingCount
            // equals dotCount.
            while (System.currentTimeMillis() < end && a.discoveryState.running
                && (!a.wasConnected || a.discoveryState.pendingCount != a.dotCount));
        }
    }

    @After
    public void close() throws Exception {
        // Teardown goes screen, host, server, and each step runs only if open() got that far.
        if (screen != null) screen.pause().stop().destroy();
        if (host != null) host.finish();
        if (server != null) server.close();
    }

    /** The receiver stand-in in range, not paired, advertising the model's name. */
    ReceiverStandIn receiver(String model, int cno, ReceiverStandIn.Family family) {
        // The name is the model plus "_0001"; the address is the one the lock assertions check.
        ReceiverStandIn receiver = ReceiverStandIn.create(model + "_0001", "00:11:22:33:44:88", family);
        receiver.setPosition(35.681236, 139.767125, 80.0);
        receiver.setAccuracy(0.8, 1.2);
        receiver.setSatellites(sats(cno));
        receiver.setHostVersion(4, "4.2.6");
        receiver.start();
        return receiver;
    }

    @Test
    public void aWeakSignalFailsTheInspectionAndReleasesTheLock() throws Exception {
        String model = model(5);
        RecieverDiagnosticActivity a = open(model, 0);
        // C/N0 30 on every satellite fails the signal check, while the position, the satellite
        // counts and the host firmware pass.
        ReceiverStandIn receiver = receiver(model, 30, ReceiverStandIn.Family.UBLOX_M8);
        Button start = a.findViewById(R.id.start_button);
        start.performClick();
        host.idle();
        assertEquals("Stop", start.getText().toString());
        assertEquals("Discovering...", a.statusText.getText().toString());
        // the model's test settings file is loaded into the settings the service reads
        assertEquals(java.util.Set.of("1", "4", "8010", "10"),
            PreferenceManager.getDefaultSharedPreferences(a).getStringSet("PREF_MSGS_BT", null));
        receiver.advertise(host.app); // discovery finds it: its address is locked on the server, pairing asked
        host.idle();
        assertTrue(server.isLocked("00:11:22:33:44:88"));
        receiver.acceptBond(host.app, BluetoothAdapter.getDefaultAdapter()); // the user confirms the pairing
        host.idle();
        // Ticks until the C/N0 line leaves "-", at most 30 times, then two more so every line has
        // settled.
        for (int t = 0; t < 30 && a.cnoText.getText().toString().equals("-"); t++) ticks(a, 1);
        ticks(a, 2);
        // Fix, satellites and the host firmware pass; the signal levels don't.
        assertTrue(a.fixModeText.getText().toString(), a.fixModeText.getText().toString().startsWith("OK 3D"));
        // sats() holds no GLONASS satellites, so R counts 0 here and averages 0.0 in the C/N0 line
        // below.
        assertEquals("OK G4 S1 E3 B3 Q2 R0", a.satellitesText.getText().toString());
        assertEquals("OK 4.2.6", a.hostFwText.getText().toString());
        assertEquals("G30.0 E30.0 B30.0 Q30.0 R0.0", a.cnoText.getText().toString());
        start.performClick(); // Stop: the run ends not complete and the address is unlocked
        ticks(a, 3);
        assertEquals("TEST Not Complete", a.statusText.getText().toString());
        assertFalse(server.isLocked("00:11:22:33:44:88"));
        // A result request is "4" followed by the address, as the passing test shows; none was
        // sent here.
        assertFalse(server.requests().stream().anyMatch(r -> r.startsWith("4"))); // no result recorded
        receiver.stop();
    }

    @Test
    public void aGoodUnitPassesAndItsResultIsRegistered() throws Exception {
        String model = model(0);
        RecieverDiagnosticActivity a = open(model, 0);
        ((CheckBox) a.findViewById(R.id.chkPotting)).setChecked(true);
        // discovery looks for "RWS." in the name, the lock for "RWS_"
        ReceiverStandIn receiver = receiver(model + "." + model, 45, ReceiverStandIn.Family.UBLOX_F9);
        java.util.List<ReceiverStandIn.Sat> sats = sats(45);
        // Two GLONASS satellites (system 6) are added to sats(45), with the same C/N0 values 45
        // and 42.
        for (int i = 1; i <= 2; i++) sats.add(new ReceiverStandIn.Sat(6, i, 40 * i, 90 * i, 45, 42, true)); // GLONASS
        receiver.setSatellites(sats);
        receiver.setFix(ReceiverStandIn.Fix.RTK_FIXED); // level 0 wants a fixed RTK solution
        Button start = a.findViewById(R.id.start_button);
        start.performClick();
        host.idle();
        receiver.advertise(host.app);
        host.idle();
        receiver.acceptBond(host.app, BluetoothAdapter.getDefaultAdapter());
        host.idle();
        for (int t = 0; t < 30 && !a.wasConnected; t++) ticks(a, 1);
        // The clock is sped up only once the receiver has connected, after at most 30 ordinary
        // ticks.
        receiver.setClockSpeed(8); // the receiver's seconds, and so the inspection's ticks, pass eight times as fast
        for (int t = 0; t < 200 && !a.statusText.getText().toString().startsWith("TEST"); t++) {
            // t % 2 alternates the attitude between (0, -25, 25) and (60, 25, -25), swings of 60
            // and 50 degrees.
            receiver.setAttitude(t % 2 * 60, t % 2 * 50 - 25, 25 - t % 2 * 50); // the tester turns the unit
            ticks(a, 1);
        }
        assertEquals("TEST Complete success", a.statusText.getText().toString());
        assertTrue(a.gnssFwText.getText().toString().startsWith("OK HPG 1.32"));
        assertTrue(a.dmpText.getText().toString().startsWith("OK Y")); // attitude spans over 40 degrees
        // the result, with the firmware versions and the mask of passed checks, is recorded; the lock is let go
        String result = server.requests().get(1);
        // The second request the server saw is the result; only its start and end are fixed, and
        // the text after "BT Msgs " is left open.
        assertTrue(result, result.startsWith("400:11:22:33:44:88,0, ,1,HPG 1.32,4.2.6,1,BT Msgs ") && result.endsWith(",30847"));
        assertEquals(null, a.lockedDevice);
        receiver.stop();
    }

    @Test
    public void aMissingSerialIsRefusedAndRegisterSendsTheSerial() throws Exception {
        RecieverDiagnosticActivity a = open(model(5), 2); // "Register"
        Button start = a.findViewById(R.id.start_button);
        // The four visual checks are ticked, so the serial is the only thing missing.
        for (int id : new int[] {R.id.chkLed, R.id.chkLends, R.id.chkLabel, R.id.chkVisual}) ((CheckBox) a.findViewById(id)).setChecked(true);
        start.performClick();
        host.idle();
        // The label stays Start: with no serial the run is refused and nothing reaches the server.
        assertEquals("Start", start.getText().toString());
        assertTrue(server.requests().isEmpty());
        // A serial below 100 is refused as well, and the label again stays Start.
        a.serialEdit.setText("99"); // below 100
        start.performClick();
        assertEquals("Start", start.getText().toString());

        a.serialEdit.setText("1234");
        android.view.ViewGroup register = a.findViewById(R.id.lyRegister);
        // The Register button is the last child of the register row.
        register.getChildAt(register.getChildCount() - 1).performClick(); // the Register button
        assertEquals(java.util.List.of("55,1234,0"), server.requests());
    }

    /** Satellites of each system above 25 degrees, at C/N0 cno: 4 GPS, 1 SBAS, 3 Galileo, 3 BeiDou, 2 QZSS. */
    static java.util.List<ReceiverStandIn.Sat> sats(int cno) {
        java.util.List<ReceiverStandIn.Sat> list = new java.util.ArrayList<>();
        // Each pair is {system, count}. SBAS ids start at 129 and the others run 2, 5, 8 from 2 +
        // 3i. The next two arguments are 30 + 10i and 60i + 20·system, and the second C/N0 is 3
        // below the first. For example, Galileo's second satellite (system 2, i 1) gets id 5, 40
        // and 100.
        int[][] systems = {{0, 4}, {1, 1}, {2, 3}, {3, 3}, {5, 2}};
        for (int[] sys : systems) {
            for (int i = 0; i < sys[1]; i++) list.add(new ReceiverStandIn.Sat(sys[0], sys[0] == 1 ? 129 + i : 2 + 3 * i, 30 + 10 * i, 60 * i + 20 * sys[0], cno, cno - 3, true));
        }
        return list;
    }

    static String model(int level) {
        // The level indexes the diagReceivers array, which ResourcesTest requires to hold at least
        // seven entries.
        return org.robolectric.RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.diagReceivers)[level];
    }
}
