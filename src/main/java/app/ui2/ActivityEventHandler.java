/*
 * Routes LiveData values from the location service into MainActivity's UI, with one instance per
 * mode fixed at construction. onChanged dispatches by mode: mode 0 takes receiver settings and
 * enables or disables the motion and baseline switches, mode 1 forwards a location, and any other
 * mode unpacks a StateHolder bundle in handleEvent. There, mode 2 reacts to input error codes and
 * every other mode to status codes, using a code and an argument read from the bundle. Depending
 * on the code, a branch shows snackbars, alerts or status views, reshapes dialogs, or sends
 * settings back to the service. LiveData delivers values on the main thread, and every branch here
 * depends on that because it touches views.
 */
package app.ui2;

import android.app.AlertDialog;
import android.os.BaseBundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.bluetooth.StateHolder;
import app.config.NtripSettings;
import app.config.ReceiverSettings;
import app.gnss.ExtendedLocation;
import app.map.MapPresenter;
import app.map.PlayClickListener;
import app.map.SurveyDialogHolder;
import app.map.WaypointDialogController;
import app.maps.util.ParcelUtils;

import java.util.Timer;

import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.MainActivity;
import jp.garmerix.jaltetor.madoca.R;

/**
 * The activity holds several instances, each built with its own mode and attached to a different
 * stream, so one class serves several observers.
 */
public final class ActivityEventHandler implements Observer {
    /**
     * Selects the branch in both onChanged and handleEvent. Modes 0 and 1 cast the value to
     * ReceiverSettings or ExtendedLocation, so an instance must only observe a stream whose value
     * type matches its mode, or the cast throws ClassCastException.
     */
    public final int mode;
    public final MainActivity activity;

    public ActivityEventHandler(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    /**
     * The code comes from KEY_EXTRA_CODE1 and defaults to 0 when the key is absent, which matches
     * no case, so nothing happens.
     */
    public final void handleEvent(StateHolder stateHolder) {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 2: {
                BaseBundle bundle = stateHolder.bundle;
                int code = bundle.getInt("jp.garmerix.KEY_EXTRA_CODE1", 0);
                switch (code) {
                    case 100:
                        // mockErrorShown lets the mock-permission alert appear only once while the
                        // flag stays set; later code-100 events return early.
                        if (mainActivity.mockErrorShown) {
                            return;
                        }
                        mainActivity.mockErrorShown = true;
                        MainActivity.showAlert(mainActivity, mainActivity.getString(R.string.error_mock_permission),
                                new androidx.activity.ActionRunnable(12, this));
                        return;
                    case 204: {
                        // Checking containsKey first turns a missing ErrorMsg into an empty string
                        // instead of null in the snackbar text.
                        String errorMessage = bundle.containsKey("ErrorMsg") ? bundle.getString("ErrorMsg") : "";
                        mainActivity.showSnackbar(errorMessage);
                    }
                        // falls through
                    case 104: {
                        String message = "Error occurred\n"
                                + (bundle.containsKey("ErrorMsg") ? bundle.getString("ErrorMsg") : "");
                        mainActivity.showSnackbar(message);
                        return;
                    }
                    default:
                        return;
                }
            }
            default: {
                BaseBundle bundle = stateHolder.bundle;
                int code = bundle.getInt("jp.garmerix.KEY_EXTRA_CODE1", 0);
                // KEY_EXTRA_CODE2 carries a per-code argument and is 0 when absent, which several
                // branches below treat as the failure or plain case.
                int arg = bundle.getInt("jp.garmerix.KEY_EXTRA_CODE2", 0);
                switch (code) {
                    case 101:
                        mainActivity.showSnackbar(mainActivity.getString(R.string.io_error));
                        // falls through
                    case 3:
                        // Code 101 shows the I/O error and then falls into the code 3 handling;
                        // this test keeps the status-view change for a plain code 3 only.
                        if (code == 3) {
                            mainActivity.statusViews.showStatus(3, 0);
                        }
                        mainActivity.onConnectionLost();
                        // A non-zero argument adds the unable_worker_stop alert on top of the
                        // connection-lost handling.
                        if (arg != 0) {
                            MainActivity.showAlert(mainActivity, mainActivity.getString(R.string.unable_worker_stop),
                                    new androidx.activity.ActionRunnable(13, this));
                        }
                        // exitRequested is set only by code 108, so an earlier 108 turns the next
                        // connection loss into a process exit after the cleanup above.
                        if (mainActivity.exitRequested) {
                            System.exit(0);
                        }
                        return;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 102:
                    case 205:
                        // These codes pass their argument to the status view and reset the status
                        // panel's displayMode to 0.
                        mainActivity.statusViews.showStatus(code, arg);
                        mainActivity.statusPanel.displayMode = 0;
                        return;
                    case 12:
                        mainActivity.statusViews.showStatus(12, 0);
                        return;
                    case 103:
                        mainActivity.showSnackbar("BT name changed");
                        return;
                    case 105:
                        mainActivity.showSnackbar(mainActivity.getString(R.string.init_error));
                        return;
                    case 108:
                        mainActivity.exitRequested = true;
                        return;
                    case 109: {
                        String started = "";
                        // Bit 2 adds TCP Client and bit 4 adds USB Serial. For example, arg 6
                        // gives "TCP Client\rUSB Serial\r started", and arg 0 gives just "
                        // started".
                        if ((arg & 2) > 0) {
                            started = "TCP Client\r";
                        }
                        String message = ((arg & 4) > 0
                                ? started.concat("USB Serial\r") : started) + " started";
                        mainActivity.showSnackbar(message);
                        return;
                    }
                    case 119:
                        mainActivity.showSnackbar("★★★　ANTENNA SHORT DETECTED ★★★");
                        return;
                    case 122:
                        // An argument of 1 or more reports that the point was not saved; 0 or
                        // below is success.
                        if (arg >= 1) {
                            if (mainActivity.positionDialog != null) {
                                String format = mainActivity.getString(R.string.wp_dlg_error_msg);
                                // Exactly 1 swaps the resource text for the RTK-not-fixed message;
                                // both formats take the dialog title as their single %s.
                                if (arg == 1)
                                    format = "RTK is not Fixed, Point %s was not saved.";
                                WaypointDialogController waypointDialog = mainActivity.positionDialog;
                                waypointDialog.showError(String.format(format, new Object[]{waypointDialog.title}));
                            }
                        } else {
                            try {
                                // Targets reload only for mapType 2 with the current marker shown.
                                // Any exception is swallowed so that the dialog handling below
                                // still runs.
                                if (mainActivity.mapType == 2) {
                                    MapPresenter mapPresenter = mainActivity.mapPresenter;
                                    if (mapPresenter != null && mapPresenter.showCurMarker) {
                                        mapPresenter.loadTargets(false);
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            WaypointDialogController waypointDialog;
                            // With PREF_WPLOG_AFTER_DIALOG on, the dialog simply closes; otherwise
                            // it stays open and turns into a finish prompt.
                            if (ParcelUtils.getBooleanPref(PreferenceManager.getDefaultSharedPreferences(mainActivity),
                                    "PREF_WPLOG_AFTER_DIALOG", false) && (waypointDialog = mainActivity.positionDialog) != null) {
                                waypointDialog.dismissDialog();
                            } else {
                                WaypointDialogController controller = mainActivity.positionDialog;
                                if (controller != null) {
                                    // The progress timer is cancelled first so that no further
                                    // progress updates reach the dialog while it is being
                                    // repurposed.
                                    Timer timer = controller.progressTimer;
                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                    if (controller.dialog != null) {
                                        // Turn the progress dialog into a Yes/No finish prompt
                                        controller.rootView.findViewById(R.id.lyProgress).setVisibility(View.GONE);
                                        Button negativeButton = controller.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                        negativeButton.setVisibility(View.VISIBLE);
                                        negativeButton.setText("No");
                                        Button positiveButton = controller.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        positiveButton.setVisibility(View.VISIBLE);
                                        positiveButton.setOnFocusChangeListener(null);
                                        positiveButton.setText("Yes");
                                        controller.messageView.setText(String.format(controller.dialog.getContext()
                                                .getString(R.string.wp_dlg_finish_msg), controller.title));
                                        // Only Yes gets a new listener, PlayClickListener with 1.
                                        // No keeps whatever listener the dialog already had.
                                        positiveButton.setOnClickListener(new PlayClickListener(controller, 1));
                                    }
                                }
                            }
                        }
                        // Cleared on every path of code 122, so a later 122 with no new dialog
                        // only reloads targets and touches no dialog.
                        mainActivity.positionDialog = null;
                        return;
                    case 126:
                        if (arg == 1) {
                            mainActivity.showSnackbar("Change reciever startup success!\n Please restart RECEIVER!");
                            return;
                        }
                        mainActivity.showSnackbar("Error! change reciever startup.");
                        return;
                    case 127:
                        mainActivity.showSnackbar("Selected function is not supported on reciever.(Moving base etc...)\r\n Please update recierver firmware");
                        return;
                    case 129:
                        if (arg == 1) {
                            mainActivity.showSnackbar("Change BT name suffix or stop bluetooth is successfull!");
                            return;
                        }
                        mainActivity.showSnackbar("Error! Change BT name suffix.");
                        return;
                    case 130:
                        if (arg == 1) {
                            mainActivity.showSnackbar("DMP compass offsets reset success!");
                            return;
                        }
                        mainActivity.showSnackbar("Error! Could not reset the DMP compass offsets.");
                        return;
                    case 203: {
                        JalteTorLocationService jalteTorLocationService = mainActivity.locationService;
                        if (arg == 1) {
                            // The static instance keeps at most one status dialog open; a repeated
                            // argument 1 while it exists does nothing.
                            if (SurveyDialogHolder.instance != null) {
                                return;
                            }
                            SurveyDialogHolder surveyDialogHolder = new SurveyDialogHolder();
                            surveyDialogHolder.dialog = null;
                            surveyDialogHolder.handler = new Handler();
                            surveyDialogHolder.stage = 0;
                            surveyDialogHolder.lastMessage = "";
                            surveyDialogHolder.dismissTask = new androidx.activity.ActionRunnable(27, surveyDialogHolder);
                            SurveyDialogHolder.instance = surveyDialogHolder;
                            SurveyDialogHolder.locationService = jalteTorLocationService;
                            try {
                                View inflate = LayoutInflater.from(mainActivity).inflate(R.layout.bluetooth_pause_dialog, null, false);
                                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, 0);
                                builder.setTitle("Receiver Status");
                                surveyDialogHolder.messageView = (TextView) inflate.findViewById(R.id.txtMsg);
                                builder.setView(inflate).setCancelable(false);
                                surveyDialogHolder.lastMessage = mainActivity.getString(R.string.wait_wifi_connected);
                                surveyDialogHolder.messageView.setText(surveyDialogHolder.lastMessage);
                                surveyDialogHolder.dialog = builder.create();
                                surveyDialogHolder.dialog.show();
                                // dismissTask is posted 1000 ms after showing, on the handler
                                // created with the holder. If inflating or showing throws, the
                                // error is swallowed but instance stays set.
                                surveyDialogHolder.handler.postDelayed(surveyDialogHolder.dismissTask, 1000L);
                            } catch (Exception ignored) {
                            }
                            return;
                        }
                        // Arguments other than 1, 2 and 4 are ignored.
                        if (arg != 2 && arg != 4) {
                            return;
                        }
                        SurveyDialogHolder surveyDialogHolder = SurveyDialogHolder.instance;
                        if (surveyDialogHolder == null) {
                            return;
                        }
                        // Dismissing and nulling the shared instance lets a later argument 1 open
                        // a fresh dialog.
                        surveyDialogHolder.dismiss();
                        SurveyDialogHolder.instance = null;
                        try {
                            if (SurveyDialogHolder.locationService != null) {
                                // The flag goes out only if a service was recorded when the dialog
                                // was opened.
                                JalteTorLocationService.setFlags(2);
                            }
                        } catch (Exception ignored) {
                        }
                        return;
                    }
                    case 1000: {
                        mainActivity.statusViews.showStatus(1000, arg);
                        Window window = mainActivity.getWindow();
                        // 128 is the standard FLAG_KEEP_SCREEN_ON, so the screen stays on while
                        // the receiver is running.
                        window.addFlags(128);
                        mainActivity.setButtonState(2);
                        ((LinearLayout) mainActivity.svinHolder.panel).setVisibility(View.GONE);
                        if (mainActivity.locationService != null) {
                            // Pushes the current satellite, baseline and motion visibility choices
                            // to the service. Each choice maps to one of two flag values or to a
                            // 0/1 argument.
                            JalteTorLocationService.setFlags(!mainActivity.satellitesVisible ? 8192 : 128);
                            JalteTorLocationService.sendCommand(8388608, mainActivity.baselineVisible ? 1 : 0);
                            JalteTorLocationService.setFlags(mainActivity.motionVisible ? 1048576 : 2097152);
                        }
                        return;
                    }
                    case 1001:
                        mainActivity.showSnackbar("Can not connect to device");
                        return;
                    case 1002:
                        mainActivity.showSnackbar("No paired device");
                        return;
                    case 1003:
                        mainActivity.showSnackbar("Rf comm error");
                        return;
                    case 1004:
                        mainActivity.showSnackbar("Cancel Discovery error");
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public final void onChanged(Object obj) {
        int i = this.mode;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0: {
                ReceiverSettings receiverSettings = (ReceiverSettings) obj;
                NtripSettings gnssState = receiverSettings.gnssState;
                boolean isNtripServer = gnssState.isNtripServer();
                boolean hasFlag = receiverSettings.hasFlag(8);
                // The baseline is available when any of these is true: NTRIP client, SD card
                // ready, rover flag, base flag, or CLAS on both the connection and the settings.
                boolean baseLineAvailable = gnssState.isNtripClient() || receiverSettings.connState.sdCardReady || gnssState.isRoverFlag() || gnssState.isBaseFlag() || (receiverSettings.connState.clas && receiverSettings.qzssClas);
                mainActivity.setServerMode(isNtripServer);
                mainActivity.statusPanel.clearDisplay();
                // The motion switch needs receiver flag 8 and must not be in NTRIP server mode.
                MainActivity.setButtonEnabled(mainActivity.motionSwitch, !isNtripServer && hasFlag);
                // When motion is unavailable, the switch is also unchecked and its value row
                // hidden, so no stale reading stays on screen.
                if (isNtripServer || !hasFlag) {
                    mainActivity.motionSwitch.setChecked(false);
                    ((LinearLayout) mainActivity.findViewById(R.id.lyMotionValue)).setVisibility(View.GONE);
                }
                MainActivity.setButtonEnabled(mainActivity.baselineSwitch, baseLineAvailable);
                if (!baseLineAvailable) {
                    mainActivity.baselineSwitch.setChecked(false);
                    mainActivity.baseLineLayout.setVisibility(View.GONE);
                }
                // Called with the possibly just-unchecked switch so that the baseline views follow
                // its final state.
                mainActivity.onBaseLineBtnClick(mainActivity.baselineSwitch);
                return;
            }

            case 1:
                mainActivity.onLocationChanged((ExtendedLocation) obj);
                return;

            case 2:
            default:
                // Mode 2 and any unknown mode land here, which requires the value to be a
                // StateHolder.
                handleEvent((StateHolder) obj);
                return;
        }
    }
}
