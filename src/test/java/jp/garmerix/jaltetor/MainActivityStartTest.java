/*
 * Starts MainActivity through Start.Host, the way the app is launched, and checks the first-start
 * path: the device spinner, the licence agreement dialog and the Start button. Agreeing stores
 * EULA in the default preferences, and a later launch with permissions revoked must not show the
 * agreement again. Disagreeing must end the process, so the test installs a SecurityManager that
 * turns System.exit into an exception it can catch, and restores the previous manager afterwards.
 * The last test clicks options menu items and checks which activity or link each one starts.
 */
package jp.garmerix.jaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.Spinner;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity started as the host starts it (Start.Host): the licence agreement and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void firstStartShowsTheAgreementAndAgreeKeepsItAway() {
        // The "f9" kind gives a host with one paired receiver, which is why the spinner has
        // exactly two entries.
        Start.Host host = new Start.Host("f9");
        MainActivity activity = host.launch();
        Spinner devices = activity.findViewById(R.id.spnDevices);
        // The list is "None" followed by each paired receiver, so one receiver gives a count of 2
        // with it at position 1.
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("None", devices.getAdapter().getItem(0));
        assertEquals("RWS.F9P-0001", devices.getAdapter().getItem(1));
        // selectDefaultDevice picks the paired receiver by its "RWS." name.
        assertEquals(1, devices.getSelectedItemPosition());
        // After the permission result the app binds the service to see whether it runs; it doesn't,
        // so the pending stop completes (ServiceConnectionHandler) and the screen offers Start.
        assertFalse(activity.serviceBound);
        Button start = activity.findViewById(R.id.start_button);
        assertEquals("Start", start.getText().toString());

        // On a first start nothing in the preferences records the agreement, so the dialog must be
        // showing.
        AlertDialog eula = host.eula();
        assertNotNull(eula);
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work on the main looper, so the dialog is gone and EULA has been
        // committed before the checks below.
        host.idle();
        assertNull(host.eula());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("EULA", false));
        host.finish();
        // finish() must destroy the activity, so the second host starts from a fresh MainActivity
        // and not from this one.
        assertTrue(activity.isDestroyed());

        // The user turns the permissions off in the system settings: the next start asks again,
        // and the agreement stays accepted.
        shadowOf(host.app).denyPermissions(MainActivity.REQUIRED_PERMISSIONS);
        // Permissions are revoked on the shared application before this second host launches, so
        // the app has to request them again; EULA stays in the preferences, so no agreement dialog
        // appears.
        Start.Host again = new Start.Host("f9");
        again.launch();
        assertNotNull(again.answered);
        assertNull(again.eula());
        again.finish();
    }

    @Test
    public void disagreeEndsTheApp() {
        // The "none" kind is enough here, because only the agreement dialog is used.
        Start.Host host = new Start.Host("none");
        MainActivity activity = host.launch();
        AlertDialog eula = host.eula();
        assertNotNull(eula);
        SecurityManager previous = System.getSecurityManager();
        // checkPermission is overridden to allow everything, so only checkExit changes behaviour
        // and the later reset to the previous manager still goes through.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) { }
            // System.exit(status) reaches checkExit first, so throwing here stops the exit and
            // lets the status be checked.
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // The exit may be posted to the main looper instead of running in the click, so the
            // looper is idled inside the try.
            shadowOf(Looper.getMainLooper()).idle();
            fail("the app goes on");
        } catch (SecurityException exit) {
            // Status 0 means the app ends normally when the user disagrees.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The previous manager goes back in finally, so a failed assertion doesn't leave exits
            // blocked for later tests.
            System.setSecurityManager(previous);
        }
        // Disagreeing must leave EULA unset, so the next start asks again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("EULA", false));
        host.finish();
    }

    @Test
    public void optionsMenuOpensSettingsHelpAndLogs() {
        Start.Host host = new Start.Host("none");
        MainActivity activity = host.launch();
        org.robolectric.shadows.ShadowActivity screen = shadowOf(activity);
        // getNextStartedActivity takes the intent off the queue, so each check after a click sees
        // only the activity that click started.
        screen.clickMenuItem(10);
        assertEquals(PrefActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        screen.clickMenuItem(3);
        android.content.Intent help = screen.getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, help.getAction());
        // Help opens the help_url string resource as an ACTION_VIEW link instead of opening an
        // activity of the app.
        assertEquals(activity.getString(R.string.help_url), help.getDataString());
        screen.clickMenuItem(11);
        assertEquals(DataActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        host.finish();
    }
}
