/*
 * Shared state and helpers for the waypoint dialog: the dialog, its views and the values read from
 * the form sit in public fields that WaypointConfirmListener fills and uses. validateSurvey checks
 * receiver settings and a preference before a survey and reports problems by throwing. showError
 * and dismissDialog both cancel the progress Timer. The static string helpers split a name into
 * its numeric suffix and prefix, and showSum prints the sum of two numeric strings.
 */
package app.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;


import app.config.ReceiverSettings;

import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.madoca.R;

import util.NumberParser;

public final class WaypointDialogController {
    public AlertDialog dialog = null;
    public EditText nameEdit;
    public Spinner antennaSpinner;
    public EditText numberEdit;
    public TextView messageView;
    public ProgressBar progressBar;
    public ImageView icon;
    public Button positiveButton;
    public Button negativeButton;
    public ArrayAdapter antennaAdapter;

    public View rootView;

    public String title = "";
    public int waypointNumber = 0;
    public int avgSeconds = 0;
    public boolean fixChecked = false;
    public boolean jSurveyChecked = false;
    /**
     * Null until confirm starts the progress and again after dismissDialog.
     */
    public Timer progressTimer = null;
    public final FocusListenerDispatcher focusListener = new FocusListenerDispatcher(0, this);
    public double latitude = 0.0;
    public double longitude = 0.0;

    /* Throws with a list of the receiver settings that don't suit a survey. */
    public static void validateSurvey(WaypointDialogController dialog, JalteTorLocationService service) throws Exception {
        String messageText;
        // Returns normally when the dialog, service or context is null, so the check then passes.
        if (dialog.dialog != null && service != null) {
            Context context = dialog.dialog.getContext();
            if (context != null) {
                ArrayList warnings = new ArrayList();
                // Settings come from the static JalteTorLocationService.state; the service
                // argument is only tested for null.
                ReceiverSettings stateSettings = JalteTorLocationService.state.navState;
                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (!defaultPrefs.getBoolean("PREF_USE_JPN_GEOID", false)) {
                    warnings.add(R.string.wp_dlg_survey_check_msg2);
                }
                boolean pbasCheck = (stateSettings.getMsgProfile() & 4) != 0;
                // The low two bits of the profile choose the branch: 0 adds msg4, 1 with bit value
                // 4 set adds msg5, and 2 or 3 add neither; e.g. profile 5 (binary 101) adds msg5.
                if ((stateSettings.getMsgProfile() & 3) == 0) {
                    warnings.add(R.string.wp_dlg_survey_check_msg4);
                } else if (((stateSettings.getMsgProfile() & 3) == 1 || (stateSettings.getMsgProfile() & 3) == 0) && pbasCheck) {
                    warnings.add(R.string.wp_dlg_survey_check_msg5);
                }
                int minEl = stateSettings.minElevation;
                // Allowed range is 15 to 30 inclusive; 14 or 31 adds a warning.
                if (minEl < 15 || minEl > 30) {
                    warnings.add(R.string.wp_dlg_survey_check_msg6);
                }
                if (stateSettings.measureRate != 1000) {
                    warnings.add(R.string.wp_dlg_survey_check_msg7);
                }
                if (stateSettings.beidouEnabled) {
                    warnings.add(R.string.wp_dlg_survey_check_msg8);
                }
                if (warnings.size() != 0) {
                    messageText = "";
                    // Each warning becomes a "* text" line, so two warnings give "* a\n* b\n" as
                    // the exception message.
                    for (int i = 0; i < warnings.size(); ++i) {
                        messageText = new StringBuilder(messageText).append("* ").append(context.getString((Integer) warnings.get(i))).append("\n").toString();
                    }
                    throw new Exception(messageText);
                }
            }
        }

    }

    public static void showSum(WaypointDialogController dialog, String positionKey, EditText numberInput, TextView estimateLabel) {
        // "1.5" and "0.25" show "1.750"; String.format uses the default locale, so the decimal
        // separator may be a comma.
        estimateLabel.setText(String.format("%.3f", NumberParser.parseDoubleOrZero(positionKey) + NumberParser.parseDoubleOrZero(numberInput.getText().toString())));
    }


    /**
     * Scans back over trailing digits: "WP12" gives 12. An all-digit string, one with no trailing
     * digit, or an empty string gives -1. A suffix too large for int makes parseInt throw.
     */
    public static int parseTrailingNumber(String s) {
        int index = 0;
        String remainder;
        for (remainder = s; remainder.length() > 0; remainder = remainder.substring(0, index)) {
            index = remainder.length() - 1;
            if (remainder.charAt(index) < '0' || remainder.charAt(index) > '9') {
                break;
            }
        }
        if (remainder.length() > 0) {
            index = index + 1;
            if (index > 0 && index < s.length()) {
                return Integer.parseInt(s.substring(index));
            }
        }
        return -1;
    }

    /**
     * Uses the same scan as parseTrailingNumber: "WP12" gives "WP", and "WP" or a single digit "5"
     * is returned unchanged. An all-digit string such as "123" gives "", although
     * parseTrailingNumber returns -1 for it.
     */
    public static String stripTrailingNumber(String s) {
        int index = 0;
        String remainder;
        for (remainder = s; remainder.length() > 0; remainder = remainder.substring(0, index)) {
            index = remainder.length() - 1;
            if (remainder.charAt(index) < '0' || remainder.charAt(index) > '9') {
                break;
            }
        }
        int index2 = index + 1;
        return (index2 <= 0 || index2 >= s.length()) ? s : remainder;
    }


    /* Dismisses the dialog and stops progress polling. */
    public final void dismissDialog() {
        if (this.dialog != null) {
            try {
                if (this.progressTimer != null) this.progressTimer.cancel();
                this.dialog.dismiss();
            } catch (Exception ignored) {
            }
            // Fields are cleared even when dismiss threw, so later calls see no dialog.
            this.dialog = null;
            this.progressTimer = null;
        }
    }

    /**
     * Cancels the timer even when no dialog exists. With a dialog, it hides the progress row,
     * shows the message and the positive button only, and rebinds that button to a
     * PlayClickListener of kind 0.
     */
    public final void showError(String err) {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        if (dialog == null) return;
        rootView.findViewById(R.id.lyProgress).setVisibility(View.GONE);
        Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okBtn.setVisibility(View.VISIBLE);
        messageView.setText(err);
        okBtn.setOnClickListener(new PlayClickListener(this, 0));
    }
}
