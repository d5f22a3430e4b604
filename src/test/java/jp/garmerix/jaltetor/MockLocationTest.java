/*
 * Checks the location service's outward paths under Robolectric. The simulated receiver's fix
 * appears as the platform's last gps location, an AppOps refusal shows the mock location message,
 * StartupReceiver starts the service on boot, and outside intents command it. Screen and app
 * changes alter the UBX messages sent to the receiver. Helpers build states in order: connected()
 * launches, accepts, presses Start and waits for the latitude text, and connectedOnceAndLeft()
 * then stops and tears down the activity. Receiver traffic is checked by matching frames sent
 * after a recorded index against ones GnssCodec.ubx builds, and action() reads the service's
 * action names from its manifest filter.
 */
package jp.garmerix.jaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import stubs.GnssCodec;
import stubs.TestLocationProviders;

/**
 * Other apps read the receiver's fix from the location test providers (a refusal shows the mock location
 * message); they control the service by intent; the service starts on boot when set, launches the companion
 * app the settings name and follows the screen and the app leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class MockLocationTest {

    @Test
    @Config(shadows = TestLocationProviders.class)
    public void theFixReachesTheGpsTestProvider() {
        Application app = RuntimeEnvironment.getApplication();
        // The settings page's multi-select stores the chosen providers as a string set ("1" = gps).
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putStringSet("PREF_USEED_MOCK_PROVIDER", Collections.singleton("1")).commit();
        Start.Host host = new Start.Host("f9");
        // A position other than the default, so the wait below can tell this fix apart from any
        // other.
        host.receiver.setPosition(34.702485, 135.495951, 60.0);
        host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        // Another app asks the platform for the last gps position.
        LocationManager other = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location seen = null;
        // Polls the gps provider until it reports this latitude or 20 s pass; the assertions after
        // the loop show which part failed.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && ((seen = other.getLastKnownLocation("gps")) == null || Math.abs(seen.getLatitude() - 34.702485) > 1e-7); ) {
            host.run(100);
        }
        assertNotNull(seen);
        assertEquals(34.702485, seen.getLatitude(), 1e-7);
        assertEquals(135.495951, seen.getLongitude(), 1e-7);
        assertEquals(0.8f, seen.getAccuracy(), 1e-3f);
        host.pressStart(); // Stop
        // Half a second for the stop to take effect before teardown.
        host.run(500);
        host.finish();
    }

    @Test
    public void bootStartsTheServiceOnlyWhenTheSettingIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new StartupReceiver().onReceive(app, boot);
        // With PREF_START_ON_BOOT unset, boot starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_START_ON_BOOT", true).commit();
        new StartupReceiver().onReceive(app, boot);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(action(0), started.getAction());
        // The start intent is limited to this app's package.
        assertEquals(app.getPackageName(), started.getPackage());
    }

    /** Runs the host until the condition holds (at most 20 s). */
    private static void runUntil(Start.Host host, BooleanSupplier done) {
        // Unlike MapTest.until, this does not assert; callers assert after it.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            host.run(100);
        }
    }

    private static boolean sentAfter(Start.Host host, int from, byte[] frame) {
        List<byte[]> sent = host.receiver.sent();
        // Only frames from index from onward are searched, clamped to the list size so a too-large
        // index gives an empty range. Frames are compared by content.
        return sent.subList(Math.min(from, sent.size()), sent.size()).stream().anyMatch(f -> Arrays.equals(f, frame));
    }

    /** The main screen shows the receiver's latitude. */
    private static boolean shows(Start.Host host, String latitude) {
        // The text must match exactly, nine decimals included (35.681236 shows as 35.681236000).
        return latitude.equals(((TextView) host.activity.get().findViewById(R.id.txtLatitude)).getText().toString());
    }

    /** The user opens the app, agrees and presses Start: the receiver is connected and configured. */
    private static Start.Host connected() {
        Start.Host host = new Start.Host("f9");
        host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        // Returns once the fix is on screen. A timeout does not fail here, so the next check
        // catches it.
        runUntil(host, () -> shows(host, "35.681236000"));
        return host;
    }

    /** The user connects the receiver once (the app stores it), stops and leaves the app. */
    private static Start.Host connectedOnceAndLeft() {
        Start.Host host = connected();
        host.pressStart(); // Stop
        // Waits on the service's static state so the session has ended before the activity goes.
        runUntil(host, () -> !JalteTorLocationService.state.running);
        host.activity.pause().stop().destroy();
        return host;
    }

    @Test
    public void anOutsideIntentNamesTheCompanionAppAndStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The key must already exist: the service copies only extras whose keys the app already
        // has, as the PREF_NOT_A_SETTING check shows.
        prefs.edit().putString("PREF_START_AFTER_CONNECTED", "").commit(); // the settings page has stored it
        ComponentName field = new ComponentName("com.example.fieldapp", "com.example.fieldapp.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(field);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter gives the package a launchable activity.
        pm.addIntentFilterForActivity(field, launcher);
        Start.Host host = connectedOnceAndLeft();
        // Frames sent before this point are ignored by the check below.
        int before = host.receiver.sent().size();
        while (shadowOf(app).getNextStartedActivity() != null) { } // what the app asked for before
        // The outside intent carries the companion's package and one unknown key.
        app.startService(new Intent(action(0)).setPackage(app.getPackageName())
            .putExtra("PREF_START_AFTER_CONNECTED", "com.example.fieldapp").putExtra("PREF_NOT_A_SETTING", "x"));
        Intent[] launched = new Intent[1];
        runUntil(host, () -> { // the main looper's clock goes with the run, for the launch delay (2 s)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The array holds the result because a lambda cannot assign a local variable.
            return (launched[0] = shadowOf(app).getNextStartedActivity()) != null;
        });
        assertEquals("com.example.fieldapp", prefs.getString("PREF_START_AFTER_CONNECTED", ""));
        assertFalse(prefs.contains("PREF_NOT_A_SETTING")); // only settings the app has are copied
        assertTrue(JalteTorLocationService.state.running);
        assertTrue(host.receiver.sent().size() > before); // the service configures the receiver again
        assertNotNull(launched[0]);
        assertEquals(field, launched[0].getComponent());
        // The activity is already gone, so only the service and the receiver are shut down.
        host.service.destroy();
        host.receiver.stop();
    }

    @Test
    public void outsideCommandsWhileRunning() {
        Application app = RuntimeEnvironment.getApplication();
        Start.Host host = connected();
        // Pre-connect while running leaves the session alone.
        app.startService(new Intent(action(1)).setPackage(app.getPackageName()));
        // One second for a pre-connect to have had any effect, so the running check means
        // something.
        host.run(1000);
        assertTrue(JalteTorLocationService.state.running);
        // A reset command: the receiver gets UBX CFG-RST (hot start, controlled software reset).
        int before = host.receiver.sent().size();
        app.startService(new Intent(action(0)).setPackage(app.getPackageName()).putExtra("WORKER_TASK_RESET", 1));
        // Waits for the reset frame among those sent after the mark.
        runUntil(host, () -> sentAfter(host, before, GnssCodec.ubx(6, 4, new byte[] {0, 0, 2, 0})));
        assertTrue(sentAfter(host, before, GnssCodec.ubx(6, 4, new byte[] {0, 0, 2, 0})));
        assertTrue(JalteTorLocationService.state.running);
        host.run(5000); // the app takes up the reset receiver again
        // An external firmware update: the target is stored and the session ends for it.
        app.startService(new Intent(action(0)).setPackage(app.getPackageName()).putExtra("WORKER_TASK_EXT_FIRM_UPD", "1.51"));
        runUntil(host, () -> !JalteTorLocationService.state.running);
        // The target version stays in preferences after the session ends.
        assertEquals("1.51", PreferenceManager.getDefaultSharedPreferences(app).getString("WORKER_TASK_EXT_FIRM_UPD", ""));
        assertFalse(JalteTorLocationService.state.running);
        host.finish();
    }

    @Test
    @Config(shadows = TestLocationProviders.class)
    public void aRefusedTestProviderShowsTheMockLocationMessage() {
        Application app = RuntimeEnvironment.getApplication();
        // The user has not picked this app as the mock location app in the developer options.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
            android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putStringSet("PREF_USEED_MOCK_PROVIDER", Collections.singleton("1")).commit();
        Start.Host host = new Start.Host("f9");
        host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        String message = app.getString(R.string.error_mock_permission);
        // Searches every dialog shown, since the EULA and others came first; describe() supplies
        // the text to match.
        runUntil(host, () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && Start.Host.describe(d).contains(message)));
        Dialog shown = ShadowDialog.getLatestDialog();
        // The description doubles as the failure message.
        assertTrue(Start.Host.describe(shown), shown.isShowing() && Start.Host.describe(shown).contains(message));
        host.finish();
    }

    @Test
    public void theScreenAndTheAppLeavingTurnReceiverMessagesDownAndUp() {
        Application app = RuntimeEnvironment.getApplication();
        // With this setting on, turning the screen off lowers the receiver's message rate.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_MSG_RATE_SCR_OFF", true).commit();
        Start.Host host = connected();
        host.run(1000);
        int before = host.receiver.sent().size();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // NAV-PVT every 20th epoch
        runUntil(host, () -> sentAfter(host, before, GnssCodec.ubx(6, 1, new byte[] {1, 7, 20})));
        assertTrue(sentAfter(host, before, GnssCodec.ubx(6, 1, new byte[] {1, 7, 20})));
        // Later frames are searched from here, so the earlier screen-off frame cannot match.
        int off = host.receiver.sent().size();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); // NAV-PVT every epoch again
        runUntil(host, () -> sentAfter(host, off, GnssCodec.ubx(6, 1, new byte[] {1, 7, 1})));
        assertTrue(sentAfter(host, off, GnssCodec.ubx(6, 1, new byte[] {1, 7, 1})));
        // The user leaves while it runs: no screen shows satellites, NAV-SAT and NAV-SIG stop.
        int on = host.receiver.sent().size();
        // Pause and stop without destroy: the app leaves while the service runs.
        host.activity.pause().stop();
        // Waits for one rate frame, then asserts both were sent after the mark.
        runUntil(host, () -> sentAfter(host, on, GnssCodec.ubx(6, 1, new byte[] {1, 0x43, 0})));
        assertTrue(sentAfter(host, on, GnssCodec.ubx(6, 1, new byte[] {1, 0x35, 0})));
        assertTrue(sentAfter(host, on, GnssCodec.ubx(6, 1, new byte[] {1, 0x43, 0})));
        host.activity.destroy();
        host.service.destroy();
        host.receiver.stop();
    }

    /** The actions other apps start the service with (0 start, 1 pre-connect, whose name extends the start's), as the manifest declares them. */
    static String action(int i) {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter f = shadowOf(app.getPackageManager()).getIntentFiltersForService(
            new ComponentName(app, JalteTorLocationService.class)).get(0);
        // The pre-connect name extends the start's, so the shorter action is start in whichever
        // order the manifest lists them.
        boolean firstIsStart = f.getAction(0).length() < f.getAction(1).length();
        // Example: if action 0 is the longer one, firstIsStart is false, so i = 0 picks index 1
        // and i = 1 picks index 0.
        return f.getAction(firstIsStart == (i == 0) ? 0 : 1);
    }
}
