/*
 * Robolectric tests that drive the app's settings screens the way a user would, from
 * MainActivity's Settings menu item. open(receiver) launches a Start.Host and builds PrefActivity
 * from the intent MainActivity starts, and it stores both in the host and settings fields that
 * every other helper reads. page(), open(key, class) and back() move between preference fragments
 * in the R.id.settings container, draining the main looper after each step. The tests then check
 * summaries and enable rules, and the warning toasts shown on back. They also cover saving,
 * loading, deleting, importing and sharing .pref files through PrefListActivity, and whether
 * changed settings reach a simulated receiver as UBX frames or text commands.
 */
package jp.garmerix.jaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.EditText;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;
import java.io.File;
import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.jaltetor.pref.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screens as MainActivity's Settings menu opens them, with the f9 receiver selected. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Assigned by open(receiver) before any other helper runs; the done lambdas in the receiver
     * tests read this field, not a local, so they see the host that open created.
     */
    Start.Host host;
    /**
     * The PrefActivity built by the latest open(receiver); every page, back and menu helper acts
     * on it.
     */
    PrefActivity settings;

    /** MainActivity picks the paired RWS. receiver; its Settings item starts PrefActivity. */
    PrefActivity open() {
        return open("f9");
    }

    /**
     * Order matters: the host must be launched before its menu can be clicked, and PrefActivity is
     * built from exactly the intent MainActivity started, so it sees whatever that intent carries.
     */
    PrefActivity open(String receiver) {
        app.config.TrackLogger.lastDirectory = ""; // a directory cached by an earlier test is gone
        host = new Start.Host(receiver);
        host.launch();
        shadowOf(host.activity.get()).clickMenuItem(10);
        Intent start = shadowOf(host.activity.get()).getNextStartedActivity();
        // setup() takes the activity through create, start, resume and making it visible, so its
        // first fragment exists once the looper has been drained.
        settings = Robolectric.buildActivity(PrefActivity.class, start).setup().get();
        idle();
        return settings;
    }

    /**
     * Runs everything already queued on the main looper, so fragment commits, dialogs and toasts
     * posted by a click have happened before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first because a page change started by a click is committed later. The cast throws if
     * the container holds anything but a preference fragment.
     */
    PreferenceFragmentCompat page() {
        idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Taps the entry with this key on the page shown and returns the page it opens. */
    PreferenceFragmentCompat open(String key, Class<?> expected) {
        // An unknown key makes findPreference return null, so the test fails here with a
        // NullPointerException.
        page().findPreference(key).performClick();
        PreferenceFragmentCompat page = page();
        // If the tap did not navigate, page() still returns the old fragment, and this class check
        // catches it.
        assertEquals(expected, page.getClass());
        return page;
    }

    void back() {
        // Either pops back to the previous page or, on the root page, finishes the activity. The
        // backWarns tests show a warning toast may be raised on the way.
        settings.onBackPressed();
        idle();
    }

    /** PrefListActivity started with this intent, once its loader thread has listed the files. */
    static ActivityController<PrefListActivity> fileList(Intent intent) throws InterruptedException {
        ActivityController<PrefListActivity> list = Robolectric.buildActivity(PrefListActivity.class, intent).setup();
        // Waits at most 100 × 20 ms = 2 s for the list to fill, idling each round so results
        // posted from the loader reach the adapter. After a timeout it returns the empty list, and
        // the caller's count assertion fails.
        for (int i = 0; i < 100 && list.get().listView.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        return list;
    }

    static boolean on(PreferenceFragmentCompat page, String key) {
        // Checks the enabled state only; visibility and checked state are asserted separately
        // where they matter.
        return page.findPreference(key).isEnabled();
    }

    static String summary(PreferenceFragmentCompat page, String key) {
        // String.valueOf turns a null summary into "null", so a missing summary fails the equality
        // check instead of throwing.
        return String.valueOf(page.findPreference(key).getSummary());
    }

    @Test
    public void everyPageOpensWithItsSummariesAndRules() {
        open();
        PreferenceFragmentCompat root = page();
        assertEquals("Settings (No name)", settings.getTitle().toString());
        // Choosing the f9 receiver leaves "RWS." stored as the receiver type.
        assertEquals("RWS.", PreferenceManager.getDefaultSharedPreferences(settings).getString("PREF_RECEIVER_TYPE", ""));
        assertTrue(root.findPreference("PREF_POWER").isVisible());
        assertTrue(on(root, "PREF_MOVING_BASE"));

        PreferenceFragmentCompat page = open("PREF_POWER", PrefFragmentPower.class);
        assertFalse(on(page, "PREF_PMS_CFG_POWER_ON"));  // the DG-PRO1RW family sets its own power mode
        back();
        // Going back restores the root title, which shows the settings file name, here none.
        assertEquals("Settings (No name)", settings.getTitle().toString());
        page = open("PREF_BLUETOOTH", PrefFragmentBluetooth.class);
        // Summaries put the title and the current value on two lines.
        assertEquals("Reconnect interval\n0sec", summary(page, "PREF_AUTO_MATIC_CONNECT"));
        back();
        page = open("PREF_NMEA", PrefFragmentNmea.class);
        assertFalse(page.findPreference("PREF_DATA_HOST_ADDR").isVisible());
        // Toggling the TCP switch makes the host address appear, so visibility follows the switch
        // right away, not only on reopening.
        page.findPreference("PREF_DATA_SERVICE_USE_TCP").performClick();
        assertTrue(page.findPreference("PREF_DATA_HOST_ADDR").isVisible());
        back();
        page = open("PREF_APP_OPT", PrefFragmentAppOpt.class);
        assertFalse(on(page, "PREF_APP_LAUNCH_DELAY"));  // no app to launch
        back();
        page = open("PREF_PAGE_LOG", PrefFragmentLogging.class);
        assertEquals("Size of one log\n5MB", summary(page, "PREF_LOG_LIMIT"));
        ListPreference logType = page.findPreference("PREF_LOG_TYPE");
        assertEquals("CSV", logType.getEntries()[logType.findIndexOfValue("1")]); // the value GpsSession opens a CSV log for
        back();
        // The root entry for logging sums up the log page's values, so its summary is checked
        // after returning.
        assertTrue(summary(root, "PREF_PAGE_LOG").endsWith("Limit:5MB Space:500MB"));
        page = open("PREF_PAGE_WIFI_EXT", PrefFragmentWifi.class);
        assertFalse(on(page, "PREF_WIFI_IP_ADDR"));
        page.findPreference("PREF_WIFI_DHCP").performClick();
        assertTrue(on(page, "PREF_WIFI_IP_ADDR"));
        back();
        page = open("PREF_GNSS", PrefFragmentNav.class);
        assertFalse(page.findPreference("PREF_GNSS_IMES").isVisible());
        back();
        page = open("PREF_PAGE_COG_SETTING", PrefFragmentDmp.class);
        SwitchPreference phone = page.findPreference("PREF_USE_SENSOR_COMPASS");
        phone.performClick();
        assertTrue(phone.isChecked());
        page.findPreference("PREF_USE_DMP_COMPASS").performClick();  // one heading source at a time
        assertFalse(phone.isChecked());
        ListPreference front = page.findPreference("PREF_DMP_MOUTING");
        front.performClick();  // the image dialog: the user taps the third picture
        idle();
        // The image picker uses the androidx AlertDialog, unlike the platform AlertDialog of the
        // save dialog further down.
        ListView images = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 is the third picture, and the stored value is its index as a string, "2".
        images.performItemClick(null, 2, 2);
        idle();
        assertEquals("2", front.getValue());
        back();
        page = open("PREF_MOVING_BASE", PrefFragmentMb.class);
        assertEquals("Role\nOff", summary(page, "PREF_MOVING_BASE_ROLE"));
        assertFalse(on(page, "PREF_MOVING_BASE_CHANNLE"));
        back();
        page = open("PREF_NTRIP", PrefFragmentRtk.class);
        assertFalse(on(page, "PREF_NTRIP_CLT_H"));
        page.findPreference("PREF_NTRIP_USE").performClick();
        assertTrue(on(page, "PREF_NTRIP_CLT_H"));
        page = open("PREF_NTRIP_CLT_H", PrefFragmentNtripClt.class);
        assertEquals("<Not set>", summary(page, "PREF_NTRIP_PASSWORD"));
        back();
        // After returning from the client page the RTK page is current again; it is fetched fresh
        // rather than reusing the popped reference.
        page = page();
        page.findPreference("PREF_NTRIP_BASE").performClick();  // rover and base exclude each other
        assertFalse(((SwitchPreference) page.findPreference("PREF_NTRIP_USE")).isChecked());
        page = open("PREF_RTKBASE_POS", PrefFragmentPos.class);
        assertTrue(on(page, "PREF_TMODE_LAT"));
        page.findPreference("PREF_SURVEYIN_MODE").performClick();
        assertFalse(on(page, "PREF_TMODE_LAT"));
        back();
        page = open("PREF_NTRIP_SRV_H", PrefFragmentNtripSrv.class);
        // Two backs: from the server page to the RTK page, then to the root.
        back();
        back();
        page = open("PREF_LATLON_UNIT_P", PrefFragmentLatlonUnit.class);
        assertFalse(on(page, "PREF_JUNIT_NUM"));
        back();
        assertEquals("Degrees (dd.ddddddddd)", summary(root, "PREF_LATLON_UNIT_P"));
        page = open("PREF_PAGE_TEST_MODE", PrefFragmentTestmode.class);
        assertFalse(on(page, "PREF_U_BLOX_M8P"));
        back();
        // The root fragment is the same instance after all these pops, so going back does not
        // rebuild it.
        assertEquals(root, page());
        host.finish();
    }

    @Test
    public void settingsFileRoundTrip() throws Exception {
        open();
        open("PREF_PAGE_LOG", PrefFragmentLogging.class);
        back();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Once the logging page has been shown, the limit reads "5" from storage, so the saved
        // file carries it.
        assertEquals("5", prefs.getString("PREF_LOG_LIMIT", ""));
        // A string set is saved too, so the round trip covers a value type other than plain
        // strings.
        prefs.edit().putStringSet("PREF_MSGS_BT", new java.util.HashSet<>(java.util.Arrays.asList("1", "2"))).commit();

        shadowOf(settings).clickMenuItem(1);  // Save to file
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.txtFileName)).setText("field");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The log directory string is joined directly with the file name, so it ends with a
        // separator.
        File saved = new File(app.config.TrackLogger.getLogDirectory(settings) + "field.pref");
        assertTrue(saved.exists());
        // After a save the title shows the file name in place of "(No name)".
        assertEquals("Settings field", settings.getTitle().toString());

        EditTextPreference limit = open("PREF_PAGE_LOG", PrefFragmentLogging.class).findPreference("PREF_LOG_LIMIT");
        limit.setText("9");
        back();
        // Both the limit and the set are changed after saving, so a successful load must restore
        // both.
        prefs.edit().putStringSet("PREF_MSGS_BT", java.util.Collections.singleton("3")).commit();
        assertEquals("9", prefs.getString("PREF_LOG_LIMIT", ""));

        shadowOf(settings).clickMenuItem(2);  // Load from file: the user picks it in PrefListActivity
        Intent pick = shadowOf(settings).getNextStartedActivity();
        ActivityController<PrefListActivity> list = fileList(pick);
        // Exactly one file, because open() cleared the cached directory and this test's storage
        // holds only what it saved.
        assertEquals(1, list.get().listView.getAdapter().getCount());
        list.get().listView.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        // Robolectric does not deliver the picker's result by itself; it is passed to PrefActivity
        // by hand with the list's own result code and intent.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());
        idle();
        assertEquals(settings.getString(R.string.load_settings_success), ShadowToast.getTextOfLatestToast());
        assertEquals("5", prefs.getString("PREF_LOG_LIMIT", ""));
        assertEquals("Settings field", settings.getTitle().toString());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("1", "2")), prefs.getStringSet("PREF_MSGS_BT", null));

        prefs.edit().putString("PREF_LOG_LIMIT", "7").commit();
        // Menu item 4 rewrites the current file without a name dialog; the file is then read back
        // as text to confirm the new value.
        shadowOf(settings).clickMenuItem(4);  // Update the settings file
        // The file stores each value as an element whose name attribute is the key, so a limit of
        // 7 appears as "PREF_LOG_LIMIT">7<.
        assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8").contains("\"PREF_LOG_LIMIT\">7<"));

        // PrefListActivity deletes the file the user selects (long press, Delete).
        list = fileList(pick);
        list.get().listView.setItemChecked(0, true);
        // Checking the item starts the list's action mode; the ListView's private field is read
        // because the test needs that mode to click a menu item in it.
        android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(list.get().listView, "mChoiceActionMode");
        // Menu item 1 of the action mode is Delete; the file on disk is gone straight after.
        list.get().onActionItemClicked(mode, mode.getMenu().findItem(1));
        assertFalse(saved.exists());

        // A different receiver model is stored first, so the reset can be seen to apply that
        // model's defaults.
        prefs.edit().putString("PREF_RECEIVER_TYPE", "RWS.DCM").commit();
        shadowOf(settings).clickMenuItem(3);  // Reset to defaults
        // Reset removes the stored keys, not just writes defaults, yet a model default still
        // appears for the moving base role.
        assertFalse(prefs.contains("PREF_LOG_LIMIT"));
        assertEquals("64", prefs.getString("PREF_MOVING_BASE_ROLE", "")); // the model's own default
        host.finish();
    }

    @Test
    public void backWarnsOfAMissingNtripHost() {
        open();
        open("PREF_NTRIP", PrefFragmentRtk.class).findPreference("PREF_NTRIP_USE").performClick();
        // This back pops the RTK page, so the warning shows but the activity stays open.
        back();
        assertEquals("Ntrip client host not specified", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("PREF_NTRIP_HOST", "localhost").commit();
        // With the host set, the check moves on to the mount point; this back is from the root
        // page, and the activity finishes even though a warning is shown.
        back();
        assertEquals("Ntrip mountPoint not specified", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        host.finish();
    }

    /**
     * The user sets 5 Hz, a 20 degree elevation mask and a 30 dB-Hz C/N0 threshold on the root page and turns
     * Galileo off on the GNSS page, closes the settings and presses Start; returns once the receiver got done.
     */
    Start.Host changeAndStart(String receiver, java.util.function.BooleanSupplier done) {
        open(receiver);
        PreferenceFragmentCompat root = page();
        ((ListPreference) root.findPreference("PREF_MESURE_RATE")).setValue("200");
        ((EditTextPreference) root.findPreference("PREF_UBX_CFG_MINELEV")).setText("20");
        ((EditTextPreference) root.findPreference("PREF_UBX_CFG_CNOTHESH")).setText("30");
        open("PREF_GNSS", PrefFragmentNav.class).findPreference("PREF_GNSS_Galileo").performClick();
        back();
        // The first back leaves the GNSS page and the second closes PrefActivity, which the next
        // assertion confirms.
        back();
        assertTrue(settings.isFinishing());
        // A licence dialog may stand before the start button on first use; it is accepted when
        // present.
        if (host.eula() != null) host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        // Advances the host in 100 ms steps until done reports true or 20 s of wall time pass; the
        // assertions after it then show what arrived.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) host.run(100);
        return host;
    }

    /** Payload of the last UBX frame of this class and id the receiver got, or null. */
    static java.nio.ByteBuffer ubx(Start.Host host, int cls, int id) {
        byte[] last = null;
        // UBX frames start with sync bytes 0xB5 0x62, then class, id and a 2-byte length; only the
        // first sync byte is checked. Later matches overwrite earlier ones, so the last frame
        // wins.
        for (byte[] f : host.receiver.sent()) if ((f[0] & 0xFF) == 0xB5 && f[2] == cls && f[3] == id) last = f;
        // Skips the 6 header bytes and the 2 checksum bytes: a 16-byte frame gives an 8-byte
        // payload at offsets 6 to 13. UBX fields are little-endian, hence the byte order.
        return last == null ? null : java.nio.ByteBuffer.wrap(last, 6, last.length - 8).slice().order(java.nio.ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void changedSettingsReachTheF9() {
        // Waits until both CFG-GNSS and CFG-RATE have been sent, since those carry the changed
        // rate and systems.
        Start.Host host = changeAndStart("f9", () -> ubx(this.host, 0x06, 0x3E) != null && ubx(this.host, 0x06, 0x08) != null);
        assertEquals(200, ubx(host, 0x06, 0x08).getShort(0));  // CFG-RATE measRate, ms
        java.nio.ByteBuffer nav5 = ubx(host, 0x06, 0x24);
        assertEquals(20, nav5.get(12));  // CFG-NAV5 minElev
        assertEquals(30, nav5.get(25));  // cnoThresh
        java.nio.ByteBuffer gnss = ubx(host, 0x06, 0x3E);  // CFG-GNSS: one 8-byte block per system
        // CFG-GNSS has a 4-byte header, then 8-byte blocks: gnssId at offset 0 and flags at offset
        // 4, whose bit 0 enables the system. Blocks start at 4, 12, 20 and so on.
        for (int b = 4; b < gnss.limit(); b += 8) {
            int id = gnss.get(b), enabled = gnss.getInt(b + 4) & 1;
            assertEquals("gnssId " + id, id == 2 || id == 6 ? 0 : 1, enabled);  // Galileo off; GLONASS off by default
        }
        host.finish();
    }

    @Test
    public void changedSettingsReachTheMosaic() {
        // Waits until a command starting with "spm" has been sent; the commands checked below come
        // before that point.
        Start.Host host = changeAndStart("mosaic", () -> this.host.receiver.commands().stream().anyMatch(c -> c.startsWith("spm")));
        java.util.List<String> sent = host.receiver.commands();
        // msec200 is the same 200 ms interval the f9 received as measRate.
        assertTrue(sent.toString(), sent.contains("sso, Stream1, COM1, PVTGeodetic, msec200"));
        assertTrue(sent.contains("sem, all, 20"));
        assertTrue(sent.contains("scm, all, 30"));
        // get() throws if no "snt," command was sent, which fails the test.
        String signals = sent.stream().filter(c -> c.startsWith("snt,")).findFirst().get();
        assertTrue(signals, signals.contains("GPSL1CA") && !signals.contains("GAL"));
        host.finish();
    }

    /** Opens a page and goes back to the root page: the warning PrefActivity shows there, or null. */
    String warningOnBack() {
        // Clears earlier toasts so that no warning on this back returns null rather than a stale
        // message.
        ShadowToast.reset();
        // Any page would serve; the checks run when going back to the root.
        open("PREF_BLUETOOTH", PrefFragmentBluetooth.class);
        back();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void backWarnsOfMissingTcpWifiP2pAndBaseSettings() {
        open();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(settings).edit();
        PreferenceFragmentCompat nmea = open("PREF_NMEA", PrefFragmentNmea.class);
        nmea.findPreference("PREF_DATA_SERVICE_USE_TCP").performClick();
        ((EditTextPreference) nmea.findPreference("PREF_DATA_HOST_ADDR")).setText("");
        back();
        assertEquals("TCP client host not specified", ShadowToast.getTextOfLatestToast());
        prefs.putString("PREF_DATA_HOST_ADDR", "localhost").commit();
        assertEquals("WiFi SSID not specified", warningOnBack());
        // Each step satisfies the previous warning so the next check in PrefActivity's order can
        // surface.
        prefs.putString("PREF_WIFI_SSID", "field").putBoolean("PREF_P2P", true).putString("PREF_P2P_PEER_ID", "base").commit();
        assertEquals("Invalid P2P ID", warningOnBack());
        prefs.putString("PREF_P2P_PEER_ID", "base@example.com").commit();
        // The peer id "base" was rejected; the address-shaped id passes, so no warning is shown.
        assertEquals(null, warningOnBack());
        prefs.putBoolean("PREF_P2P", false).putBoolean("PREF_NTRIP_BASE", true).commit();
        assertEquals("Ntrip server host not specified", warningOnBack());
        prefs.putString("PREF_NTRIP_SRV_HOST", "localhost").putString("PREF_NTRIP_SRV_MOUNTPOINT", "BASE").commit();
        assertEquals("Invalid BaseStatio position", warningOnBack());  // manual position not set
        // With latitude, longitude and height filled in, the base position warning clears and no
        // warning remains.
        prefs.putString("PREF_TMODE_LAT", "35.68").putString("PREF_TMODE_LON", "139.77").putString("PREF_TMODE_HEIGHT", "80").commit();
        assertEquals(null, warningOnBack());
        host.finish();
    }

    /**
     * Another app sends a .pref file (the intent reaches PrefListActivity from another process); it is
     * imported into the settings folder; selected there, Share hands it to other apps through the provider.
     */
    @Test
    public void settingsFileImportedFromAnotherAppAndShared() throws Exception {
        open();
        File sent = new File(settings.getCacheDir(), "office.pref");
        // A minimal .pref body holding one value, written where the test can hand it out by file
        // URI.
        java.nio.file.Files.write(sent.toPath(), "<map><string name=\"PREF_LOG_LIMIT\">8</string></map>".getBytes("UTF-8"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(sent));
        // Writing the intent to a Parcel and reading it back gives PrefListActivity extras that
        // must be unparcelled, as with an intent arriving from another process.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        send.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityController<PrefListActivity> list = fileList(Intent.CREATOR.createFromParcel(parcel));
        // The import reports success with a toast naming the app.
        assertEquals("JalteTor\nSave settings file Successful!", ShadowToast.getTextOfLatestToast());
        File imported = new File(app.config.TrackLogger.getLogDirectory(settings) + "office.pref");
        // The imported copy must match the sent file byte for byte.
        assertEquals(new String(java.nio.file.Files.readAllBytes(sent.toPath()), "UTF-8"),
            new String(java.nio.file.Files.readAllBytes(imported.toPath()), "UTF-8"));

        // As on a device, the shared storage root holds Android/data/ and so the settings folder.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(imported.getParentFile().getParentFile().getParentFile().toPath());
        // Clears FileProvider's cached roots so they are resolved again against the storage root
        // just set.
        forgetProviderRoots();
        list.get().listView.setItemChecked(0, true);
        android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(list.get().listView, "mChoiceActionMode");
        // Menu item 2 of the action mode is Share.
        list.get().onActionItemClicked(mode, mode.getMenu().findItem(2));  // Share
        Intent chooser = shadowOf(list.get()).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(list.get()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Share sends a list of streams even for a single file; the first entry is the selected
        // file.
        android.net.Uri uri = share.<android.net.Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("jp.garmerix.jaltetor.madoca.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/office.pref"));
        // Clears the roots again so the next test does not inherit this test's storage root.
        forgetProviderRoots();
        host.finish();
    }

    /** FileProvider keeps the roots it resolved for the process; each test has its own storage. */
    static void forgetProviderRoots() {
        // Reads FileProvider's private static cache by reflection and empties it, so the next use
        // resolves roots from the current storage.
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }
}
