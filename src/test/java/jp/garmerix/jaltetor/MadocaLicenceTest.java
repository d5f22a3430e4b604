/*
 * Runs the MADOCA licence flow under Robolectric. The GNSS settings switch opens the account
 * chooser and then the licence-code dialog, whose codes are checked on the phone before anything
 * reaches the licence server. enter() types one code per dialog and returns the dialog that
 * replaces it, so successive calls follow each other. The first test reuses one refusing server,
 * then the same server closed, and checks each time that LIC_MADOCA stays absent and the switch
 * stays off; a loaded settings file can't turn them on either. The second test starts a session,
 * reads back the PPP engine's files, then feeds the engine an ini it refuses.
 */
package jp.garmerix.jaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import jp.co.drabefen.pppenginelib.PPPService;
import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.jaltetor.pref.PrefFragmentNav;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.LicenceServerStandIn;

/** The MADOCA licence path from the GNSS settings page, with the licence server's stand-in refusing. */
@RunWith(RobolectricTestRunner.class)
public class MadocaLicenceTest {

    /** Types the code into the licence dialog shown and presses OK; returns the dialog shown after. */
    static AlertDialog enter(String code) {
        // The dialog on screen must be the licence-code dialog, since the code goes into its
        // edtSuffix field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtSuffix)).setText(code);
        // Pressing OK submits the code; idling afterwards lets the check, the server calls and the
        // next dialog run on the main looper.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsTest.idle();
        // Each refusal closes the dialog and opens a new one, so returning it lets the following
        // enter() type into a fresh, empty field.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());  // a fresh, empty dialog asks again
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void madocaSwitchEndsRefused() throws Exception {
        // Constructed with false, the server answers every request with a refusal.
        LicenceServerStandIn server = new LicenceServerStandIn(false);
        SettingsTest t = new SettingsTest();
        PrefActivity settings = t.open();
        // The default shared preferences are the ones the settings fragment reads, so the commit
        // below is seen when the GNSS page opens.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // an RWS.DC receiver offers MADOCA; the licence endpoint points at the stand-in
        prefs.edit().putString("PREF_RECEIVER_TYPE", "RWS.DC").putString("PREF_LICENSE_URL", server.url()).commit();
        // Registers one account of type com.google so the chooser has an account to offer.
        shadowOf(AccountManager.get(settings)).addAccount(new Account("user@example.com", "com.google"));
        // Opening the GNSS page goes through the same SettingsTest instance, so the switch belongs
        // to the PrefActivity opened above.
        SwitchPreference madoca = t.open("PREF_GNSS", PrefFragmentNav.class).findPreference("PREF_QZSS_MADOCA");

        madoca.performClick();  // no licence yet: the Google account chooser
        // Taking the next started activity for result both finds the chooser intent and removes
        // it, so later lookups don't see it again.
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertTrue(Arrays.asList(chooser.intent.getStringArrayExtra("allowableAccountTypes")).contains("com.google"));
        // Replies to the chooser the way a picked account comes back: RESULT_OK with the account's
        // name and type as extras.
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK,
            new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        SettingsTest.idle();

        enter("1234560000030090000151");  // check value 51, the parts sum to ...50: refused here
        // The first code fails the local check-value test, so no request may reach the server; an
        // empty call list proves it was stopped on the phone.
        assertTrue(server.calls().isEmpty());
        enter("1234560000030090000150");  // well formed: the licence server refuses licence 1
        // The valid code makes two calls in this order, validation first, then the GUID lookup,
        // both for kind 2100 and licence 1.
        assertEquals(Arrays.asList("getPackageValidate(kind=2100,fcid=1)", "getGuidById(kind=2100,fcid=1)"), server.calls());
        // The toast ends with the server's reply after the last line break; here that reply is
        // false.
        assertEquals("Validateion error! \nAcmeSoft Validator:\r\nfalse", ShadowToast.getTextOfLatestToast());
        // A refusal must not store the licence key, and must leave both the switch and its
        // preference off.
        assertFalse(prefs.contains("LIC_MADOCA"));
        assertFalse(madoca.isChecked());
        assertFalse(prefs.getBoolean("PREF_QZSS_MADOCA", false));

        // With the server closed both requests fail, and the code must treat that the same as a
        // refusal.
        server.close();  // no answer at all (both calls fail) is refused as well
        enter("1234560000030090000150");
        // Same toast as before, but with an empty tail because no reply arrived.
        assertEquals("Validateion error! \nAcmeSoft Validator:\r\n", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("LIC_MADOCA"));
        assertFalse(madoca.isChecked());

        // Nor does a settings file (Settings > Load) that holds the licence's key and MADOCA on.
        File file = new File(app.config.TrackLogger.getLogDirectory(settings) + "madoca.pref");
        // The log directory may not exist yet in a fresh Robolectric sandbox, so it is created
        // before the file is written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<map><boolean name=\"LIC_MADOCA\" value=\"true\" />"
            + "<boolean name=\"PREF_QZSS_MADOCA\" value=\"true\" /></map>").getBytes("UTF-8"));
        // Loading succeeds, which shows the file was read; the next assertion proves that neither
        // key it holds was applied.
        assertTrue(settingsfile.DeviceNameUtil.loadSettingsFile(settings, file.getName(), false));
        assertFalse(prefs.getBoolean("LIC_MADOCA", false) || prefs.getBoolean("PREF_QZSS_MADOCA", false));
        t.host.finish();
    }

    /**
     * Behind the MADOCA path each session starts the PPP engine: PPPService installs its files from
     * the assets and writes the rover's settings to PPP_Engine.ini; the engine's stand-in fails to start.
     * An ini the engine would refuse stops the start with the app's error.
     */
    @Test
    public void sessionStartsThePppEngineWithTheRoverSettings() throws Exception {
        // Set before the host starts, these preferences must show up in the ini as elmin = 20.0
        // and, for the static rover, mode = 7.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("PREF_UBX_CFG_MINELEV", "20").putBoolean("PREF_STATIC_ROVER", true).commit();
        Start.Host host = new Start.Host("f9");
        host.launch();
        // Accepting the licence agreement is needed before Start does anything.
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        PPPService ppp = PPPService.getInstance();
        // Polls in 100 ms steps for up to 20 s until PPPService has a data directory, has written
        // PPP_Engine.ini and is no longer running, because the engine quits right after starting.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (ppp.dataDir == null || !new File(ppp.dataDir, "PPP_Engine.ini").exists() || ppp.isStart()); ) {
            host.run(100);
        }
        File ini = new File(ppp.dataDir, "PPP_Engine.ini");
        // The ini must match byte for byte, with antenna, stream, mode and elevation mask in this
        // order and each line ending in a newline.
        assertEquals("rover_antenna = \"UBXANNMB+U1\";\nstrs[0] = 10;\npaths[0] = \"\";\nmode = 7;\nelmin = 20.0;\n",
            new String(Files.readAllBytes(ini.toPath()), "UTF-8"));  // PPP static at the elevation mask
        // The atx, dcb and nav files have to be installed from the assets next to the ini.
        for (String f : new String[] {"atx", "dcb", "nav"}) assertTrue(new File(ppp.dataDir, "PPP_Engine." + f).exists());
        assertFalse(ppp.isStart());  // the engine ended at once
        // The engine ending by itself is not reported as a start failure.
        assertFalse(host.screen().contains("PPP service not started"));

        // Start toggles, so this press stops the session; the following second lets the stop
        // finish before the ini is overwritten.
        host.pressStart();  // Stop
        host.run(1000);
        // An elevation mask of 95 degrees lies outside the 0 to 90 degree range of elevations, so
        // the engine has to reject this ini.
        Files.write(ini.toPath(), "elmin = 95;\n".getBytes("UTF-8"));  // out of range: refused
        host.pressStart();
        host.run(2000);
        // On the second start the rejected ini must surface as the app's error text on the main
        // screen.
        assertTrue(host.screen().contains("Error! PPP service not started."));
        host.finish();
    }
}
