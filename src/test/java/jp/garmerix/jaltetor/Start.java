/*
 * Runs the app's start under Robolectric from end to end and prints what the main screen shows
 * after each user step. The test method reads system properties and builds a Host. The Host pairs
 * a simulated Bluetooth receiver, clears the service's process-wide state and registers the
 * service's binder, and only then launches MainActivity. Host.idle is the pump that every step
 * ends with: it runs the main looper and answers service starts and permission requests until a
 * round brings nothing new. Host.run lets real worker threads run while it keeps idling.
 * Host.screen turns the view tree into text, and finish tears down the activity, then the service,
 * then the receiver.
 */
package jp.garmerix.jaltetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import app.config.CompassSensor;
import java.util.Arrays;
import java.util.List;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stubs.ReceiverStandIn;

/**
 * The app's start with Robolectric as the host: {@code mvn -q test -Dtest=Start}. Options:
 * -Dstart.receiver=f9|mosaic|m8|m8model|other|none (m8: an M8 receiver under the app's default receiver name; m8model: the M8 model of the app's model list; other: a receiver whose name the app doesn't know) (the receiver stand-in paired in the system settings, default f9),
 * -Dstart.eula=agree (the user presses the licence dialog's agree button), -Dstart.press=start|start,stop (the
 * user presses Start and the app runs -Dstart.seconds=N, default 5; then Stop),
 * -Dstart.position=lat,lon,height (where the receiver stands, degrees and ellipsoidal metres). It prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // With no property the kind is "f9". A kind the switch doesn't know falls to its default,
        // so no receiver is paired.
        Host host = new Host(System.getProperty("start.receiver", "f9"));
        MainActivity activity = host.launch();
        // This is read only after launch has idled, so a dialog shown during startup is found. It
        // is null when no licence dialog shows, and then the agree step is skipped.
        AlertDialog eula = host.eula();
        if (eula != null && "agree".equals(System.getProperty("start.eula"))) {
            System.out.println(Host.describe(eula));
            System.out.println("(the user presses " + eula.getButton(AlertDialog.BUTTON_POSITIVE).getText() + ")");
            eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling after the click lets the dialog's handler run, along with any permission
            // request or service start it causes, before the screen is read.
            host.idle();
        }
        // With the empty default neither branch runs and only the last screen prints. "start,stop"
        // passes both checks, while "stop" alone clicks the button once, with no Start before it.
        String press = System.getProperty("start.press", "");
        if (press.startsWith("start")) {
            System.out.println(host.screen());
            System.out.println("(the user presses Start)");
            host.pressStart();
            // Integer.getInteger gives 5 when the property is absent, so the run lasts 5 * 1000L =
            // 5000 ms. The long literal keeps large second counts from overflowing int.
            host.run(Integer.getInteger("start.seconds", 5) * 1000L);
        }
        if (press.endsWith("stop")) {
            System.out.println(host.screen());
            System.out.println("(the user presses Stop)");
            // Stop is the same start_button clicked again. The spinner pass in pressStart changes
            // nothing here, because the receiver is already selected.
            host.pressStart();
            host.run(2000);
        }
        System.out.println(host.screen());
        host.finish();
    }

    /** The satellites the receiver stand-in sees: GPS, Galileo, QZSS, GLONASS; one not used. */
    static final List<ReceiverStandIn.Sat> SATS = List.of(
        new ReceiverStandIn.Sat(0, 5, 62, 40, 45, 40, true), new ReceiverStandIn.Sat(0, 13, 35, 120, 41, 36, true),
        new ReceiverStandIn.Sat(0, 20, 18, 250, 36, 0, true), new ReceiverStandIn.Sat(2, 11, 50, 300, 43, 39, true),
        new ReceiverStandIn.Sat(2, 24, 25, 200, 38, 33, true), new ReceiverStandIn.Sat(5, 2, 70, 180, 46, 42, true),
        new ReceiverStandIn.Sat(6, 7, 40, 60, 40, 0, true), new ReceiverStandIn.Sat(0, 29, 8, 330, 24, 0, false));

    /** The host's part, as Android does it; the start and MainActivityStartTest share it. */
    static final class Host {
        /**
         * The Robolectric application of this test, through which the constructor, idle, grant and
         * eula reach system services, the package manager and resources.
         */
        final Application app = RuntimeEnvironment.getApplication();
        /**
         * The single service instance. Its binder answers the app's binds, and idle delivers every
         * start intent to this same instance.
         */
        final ServiceController<JalteTorLocationService> service;
        final ReceiverStandIn receiver;
        /**
         * Set only by launch. idle, pressStart, screen and finish dereference it, so launch must
         * come first.
         */
        ActivityController<MainActivity> activity;
        /**
         * getLastRequestedPermission keeps returning the same request object. Remembering it stops
         * idle from answering one request twice.
         */
        ShadowActivity.PermissionsRequest answered;
        /**
         * Counts delivered starts, so the first onStartCommand gets startId 1.
         */
        int startId;

        /** Bluetooth on, the receiver (f9, mosaic or none) paired, the service's binder registered. */
        Host(String receiverKind) {
            BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            shadowOf(adapter).setEnabled(true);
            switch (receiverKind) {
                case "f9": receiver = ReceiverStandIn.pair(adapter, "RWS.F9P-0001", "00:11:22:33:44:55", ReceiverStandIn.Family.UBLOX_F9); break;
                case "mosaic": receiver = ReceiverStandIn.pair(adapter, "RZS.D-0001", "00:11:22:33:44:66", ReceiverStandIn.Family.MOSAIC); break;
                // A bare, never set-up MainActivity is built only to read getBluetoothName, and
                // the receiver is paired under that name.
                case "m8": receiver = ReceiverStandIn.pair(adapter, Robolectric.buildActivity(MainActivity.class).get().getBluetoothName(), "00:11:22:33:44:88", ReceiverStandIn.Family.UBLOX_M8); break;
                // the M8 model of the app's factory model list (the diagnostic screen's receivers)
                case "m8model": receiver = ReceiverStandIn.pair(adapter, app.getResources().getStringArray(R.array.diagReceivers)[5] + "_0001", "00:11:22:33:44:99", ReceiverStandIn.Family.UBLOX_M8); break;
                // An F9 receiver under a name the app doesn't know.
                case "other": receiver = ReceiverStandIn.pair(adapter, "GNSS-0001", "00:11:22:33:44:77", ReceiverStandIn.Family.UBLOX_F9); break;
                default: receiver = null;
            }
            // Each host is a fresh process: the service's process-wide state starts anew (a session a failed
            // test left running ends).
            if (JalteTorLocationService.state != null) {
                JalteTorLocationService.state.running = false;
                if (JalteTorLocationService.state.gpsDevice != null) JalteTorLocationService.state.gpsDevice.cancel();
            }
            // The static singletons are cleared so the service, the compass and the PPP engine
            // build themselves again under this test's application.
            JalteTorLocationService.state = null;
            CompassSensor.instance = null;
            jp.co.drabefen.pppenginelib.PPPService.getInstance().dataDir = null; // the PPP engine's files dir of this process
            if (receiver != null) { // where it stands and what it sees
                // The default stands when the property is absent. The value must hold three
                // comma-separated numbers, or the indexing or parseDouble throws.
                String[] at = System.getProperty("start.position", "35.681236,139.767125,80.0").split(",");
                receiver.setPosition(Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(at[2]));
                // Undulation, accuracy and motion are fixed for every run; only the position comes
                // from a property.
                receiver.setUndulation(36.7);
                receiver.setAccuracy(0.8, 1.2);
                receiver.setMotion(1.5, 90);
                receiver.setSatellites(SATS);
            }
            // Started after all its set calls, with the same null guard as the setup above.
            if (receiver != null) receiver.start();
            // Android creates the service when the app binds it; Robolectric binds to a registered binder.
            Intent bind = new Intent(app, JalteTorLocationService.class);
            // create() runs only onCreate. No onStartCommand happens until idle finds a start
            // intent.
            service = Robolectric.buildService(JalteTorLocationService.class, bind).create();
            // After this, bindService for the service's component connects to this instance's
            // binder, not to a new service.
            shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JalteTorLocationService.class), service.get().onBind(bind));
        }

        /** Launches MainActivity as the launcher does (manifest, theme) and lets it settle. */
        MainActivity launch() {
            // makeMainActivity gives ACTION_MAIN with the launcher category, the intent a launcher
            // sends.
            Intent main = Intent.makeMainActivity(new ComponentName(app, MainActivity.class));
            // setup drives the activity through create, start, resume and visible.
            activity = Robolectric.buildActivity(MainActivity.class, main).setup();
            idle();
            return activity.get();
        }

        /**
         * Runs the main looper and does what the system does for the app's requests: a start of the
         * service runs onStartCommand on the bound instance; a permission request pauses the activity
         * under the system's dialog, grants what the manifest asks for on this SDK (as the user would
         * in that dialog), delivers the result and resumes it.
         */
        void idle() {
            // A round's answers can cause new work, so rounds repeat. After 20 rounds idle returns
            // even if work remains.
            for (int round = 0; round < 20; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                boolean more = false;
                // Drains every start queued since the last look.
                for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                    // Robolectric lists each bindService among the started services: a bind is no start.
                    if (s.filterEquals(new Intent(app, JalteTorLocationService.class))) continue;
                    // Flags are 0, and startId is pre-incremented so each start gets a new id.
                    service.get().onStartCommand(s, 0, ++startId);
                    more = true;
                }
                ShadowActivity.PermissionsRequest req = shadowOf(activity.get()).getLastRequestedPermission();
                // An identity check, so a new request from the app counts as unanswered even if it
                // asks for the same permissions.
                if (req != null && req != answered) {
                    answered = req;
                    // The pause and resume around the result copy the system dialog covering the
                    // activity while it asks.
                    activity.pause();
                    activity.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, grant(req.requestedPermissions));
                    activity.resume();
                    more = true;
                }
                // Work from this round's starts or results is posted to the looper, and the next
                // round's idle processes it. Only a round that finds nothing ends the loop.
                if (!more) return;
            }
        }

        /**
         * Grants exactly the permissions the manifest declares and denies the rest, with results
         * in the request's order. For example, a request for two permissions of which only the
         * first is declared returns [PERMISSION_GRANTED, PERMISSION_DENIED].
         */
        int[] grant(String[] permissions) {
            List<String> declared;
            try {
                PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
                declared = Arrays.asList(info.requestedPermissions);
            } catch (PackageManager.NameNotFoundException e) {
                // Rethrown unchecked so the test fails at this point.
                throw new IllegalStateException(e);
            }
            int[] results = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                boolean ok = declared.contains(permissions[i]);
                // Granting on the application's shadow makes the app's later permission checks see
                // the grant, not only this result array.
                if (ok) shadowOf(app).grantPermissions(permissions[i]);
                results[i] = ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            return results;
        }

        /** The user picks the receiver in the device spinner (when not picked) and presses Start (or Stop). */
        void pressStart() {
            Spinner devices = activity.get().findViewById(R.id.spnDevices);
            // Items are matched by exact name against the paired device. The selection changes
            // only when it differs, and idle then lets the spinner's listener run before the
            // click.
            for (int i = 0; receiver != null && i < devices.getAdapter().getCount(); i++) {
                if (receiver.device.getName().equals(devices.getAdapter().getItem(i)) && devices.getSelectedItemPosition() != i) {
                    devices.setSelection(i);
                    idle();
                }
            }
            activity.get().findViewById(R.id.start_button).performClick();
            idle();
        }

        /**
         * Lets the app run for millis: worker threads run for real, the main looper is idled meanwhile every few ms,
         * as a main thread takes what the service posts (LiveData keeps only the last value posted before it runs).
         */
        void run(long millis) {
            // Uses wall-clock time because worker threads run for real. The looper is idled about
            // every 3 ms, so 5000 ms gives many rounds.
            for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
                idle();
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set and returns at once, skipping the final idle.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // Takes in whatever was posted during the last sleep.
            idle();
        }

        /** The licence agreement dialog if it shows now, else null. */
        AlertDialog eula() {
            String title = app.getString(R.string.eula_title);
            // The dialog is found by its title, so another dialog showing at the same time is
            // passed over.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // String.valueOf turns a missing title into "null", which doesn't match the
                // licence title.
                if (d.isShowing() && d instanceof AlertDialog && title.contentEquals(String.valueOf(shadowOf(d).getTitle()))) {
                    return (AlertDialog) d;
                }
            }
            return null;
        }

        /** What the main screen shows. */
        String screen() {
            MainActivity a = activity.get();
            StringBuilder out = new StringBuilder("== Main screen\n");
            // The action bar title is used when there is an action bar, otherwise the activity's
            // own title.
            out.append("title: ").append(a.getSupportActionBar() != null ? a.getSupportActionBar().getTitle() : a.getTitle()).append('\n');
            Spinner devices = a.findViewById(R.id.spnDevices);
            out.append("devices:");
            for (int i = 0; devices.getAdapter() != null && i < devices.getAdapter().getCount(); i++) {
                out.append(" [").append(devices.getAdapter().getItem(i)).append(']');
            }
            Button start = a.findViewById(R.id.start_button);
            // A suffix is added only when the button is hidden or disabled.
            out.append("\nstart button: ").append(start.getText()).append(start.isShown() ? "" : " (hidden)")
                .append(start.isEnabled() ? "" : " (disabled)").append('\n');
            texts(a.getWindow().getDecorView(), out);
            jp.garmerix.jaltetor.view.SkyView sky = a.findViewById(R.id.skyView);
            android.widget.ListView sats = a.findViewById(R.id.lstSatellites);
            jp.garmerix.jaltetor.view.BarGraph bars = a.findViewById(R.id.barAvailable);
            // The sky, list and bar section prints only while the sky view is shown; with no
            // satellites set the count reads 0.
            if (sky.isShown()) {
                out.append("sky view: ").append(sky.satellites != null ? sky.satellites.satCount : 0).append(" satellites\n");
                out.append("satellite list: ").append(sats.getAdapter() != null ? sats.getAdapter().getCount() : 0).append(" rows\n");
                for (int i = 0; sats.getAdapter() != null && i < sats.getAdapter().getCount(); i++) {
                    // getView with no convertView makes a fresh row that is not attached, so
                    // rowText, which ignores visibility, reads it instead of texts.
                    out.append("  ").append(rowText(sats.getAdapter().getView(i, null, sats)).trim()).append('\n');
                }
                out.append("signal bars: ").append(Arrays.toString(bars.values)).append(' ').append(bars.text).append('\n');
            }
            Menu menu = shadowOf(a).getOptionsMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                out.append("menu: ").append(menu.getItem(i).getTitle()).append('\n');
            }
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) out.append(describe(d));
            }
            // Each started activity is consumed as it prints, so the next screen call shows only
            // newer ones.
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                out.append("asked the system: ").append(i).append('\n');
            }
            return out.toString();
        }

        /**
         * Walks the tree depth-first. It prints visible, non-empty TextViews under their id's
         * entry name, or "-" when a view has no id. Buttons are left to the start-button line and
         * describe, and AdapterView children are left to the adapter walk.
         */
        static void texts(View v, StringBuilder out) {
            if (v instanceof TextView && !(v instanceof Button) && v.isShown() && ((TextView) v).length() > 0) {
                String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-";
                out.append(id).append(": ").append(((TextView) v).getText()).append('\n');
            }
            if (v instanceof ViewGroup && !(v instanceof android.widget.AdapterView)) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
            }
        }

        /** The texts of a list row (not attached, so not shown). */
        static String rowText(View v) {
            // Every TextView is taken, empty or not, followed by a space; the caller trims the
            // joined text.
            if (v instanceof TextView) return ((TextView) v).getText() + " ";
            StringBuilder out = new StringBuilder();
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                out.append(rowText(((ViewGroup) v).getChildAt(i)));
            }
            return out.toString();
        }

        static String describe(Dialog d) {
            // Any dialog prints its title. Alert dialogs also print their body texts and their
            // shown buttons, in positive, negative, neutral order.
            StringBuilder out = new StringBuilder("dialog: ").append(shadowOf(d).getTitle()).append('\n');
            if (d instanceof AlertDialog) {
                texts(d.getWindow().getDecorView(), out);
                for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = ((AlertDialog) d).getButton(b);
                    if (button != null && button.isShown()) out.append("button: ").append(button.getText()).append('\n');
                }
            }
            return out.toString();
        }

        /** The user leaves: pause, stop, destroy; then the service and the receiver stop. */
        void finish() {
            activity.pause().stop().destroy();
            // Runs what the activity's teardown posted before the service is destroyed. The
            // receiver stops last.
            shadowOf(Looper.getMainLooper()).idle();
            service.destroy();
            if (receiver != null) receiver.stop();
        }
    }
}
