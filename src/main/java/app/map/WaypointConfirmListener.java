/*
 * Handles the waypoint dialog's confirm click. It hides the keyboard and reads the form into the
 * shared WaypointDialogController, then stops silently unless the averaging time is 1 to 600
 * seconds and the name is non-empty. Valid input is saved to default preferences, and the form is
 * collapsed into a progress view. An optional survey check runs next, then a daemon Timer starts
 * ticking ProgressUpdateTask. Any exception, including a failed survey check, goes to the
 * controller's showError.
 */
package app.map;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Timer;

import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.MainActivity;
import jp.garmerix.jaltetor.madoca.R;

import util.NumberParser;

/* Validates the waypoint dialog input, saves it and starts the measurement progress. */
public final class WaypointConfirmListener implements View.OnClickListener {
    public final WaypointDialogController dialog;
    public final Context context;
    public final EditText waypointNameEdit;
    public final Spinner antennaSpinner;
    public final TextView antennaMeasureView;
    public final CheckBox fixCheck;
    public final CheckBox jSurveyCheck;
    public final CheckBox basePosCheck;
    public final JalteTorLocationService locationService;

    public WaypointConfirmListener(WaypointDialogController dialog, MainActivity context, EditText waypointNameEdit, Spinner antennaSpinner, TextView antennaMeasureView, CheckBox fixCheck, CheckBox jSurveyCheck, CheckBox basePosCheck, JalteTorLocationService locationService) {
        this.dialog = dialog;
        this.context = context;
        this.waypointNameEdit = waypointNameEdit;
        this.antennaSpinner = antennaSpinner;
        this.antennaMeasureView = antennaMeasureView;
        this.fixCheck = fixCheck;
        this.jSurveyCheck = jSurveyCheck;
        this.basePosCheck = basePosCheck;
        this.locationService = locationService;
    }

    /**
     * As called from onClick, the keys receive the following. NAME gets the title and NUMBER the
     * waypoint number. INTERVAL gets the antennaSpinner position and AVG_SEC the averaging
     * seconds. ANT_HEIGHT gets the antennaMeasureView value, ANT_CONST the antennaConst field and
     * ANT_MESURE the antennaBottom field. ANT_TYPE gets the controller spinner's selected item.
     */
    public final void savePreferences(String antennaName, int antennaTypeIndex, int receiverTypeIndex, int sampleCount, String targetSystem, float constellationsMask, float sampleRate, float reconstructedPositionNoise, boolean adaptiveSurveyEnabled, boolean isSpiritualObject, boolean basePosChecked) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        edit.putString("NAVI_WAYPOINT_NAME", antennaName);
        edit.putInt("NAVI_WAYPOINT_NUMBER", antennaTypeIndex);
        edit.putInt("NAVI_WAYPOINT_INTERVAL", sampleCount);
        edit.putInt("NAVI_AVG_SEC", receiverTypeIndex);
        edit.putFloat("NAVI_WAYPOINT_ANT_HEIGHT", reconstructedPositionNoise);
        edit.putFloat("NAVI_WAYPOINT_ANT_CONST", sampleRate);
        edit.putFloat("NAVI_WAYPOINT_ANT_MESURE", constellationsMask);
        edit.putString("NAVI_WAYPOINT_ANT_TYPE", targetSystem);
        edit.putBoolean("NAVI_WAYPOINT_FIX_CHECK", adaptiveSurveyEnabled);
        edit.putBoolean("NAVI_WAYPOINT_JSURVEY_CHECK", isSpiritualObject);
        edit.putBoolean("WP_IS_CHECK_BASEPOS", basePosChecked);
        // commit() writes synchronously, so the values are stored before the form is hidden.
        edit.commit();
    }

    @Override
    public final void onClick(View v) {
        try {
            // The keyboard is hidden only when some view in the dialog has focus and the input
            // method service is available.
            if (dialog.dialog.getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
                if (imm != null) {
                    imm.hideSoftInputFromWindow(dialog.dialog.getCurrentFocus().getWindowToken(), 0);
                }
            }
            TextView constEdt = dialog.rootView.findViewById(R.id.antennaConst);
            TextView bottomEdt = dialog.rootView.findViewById(R.id.antennaBottom);
            // waypointNameEdit supplies the averaging time; a value of 0 or less is rejected
            // below.
            dialog.avgSeconds = NumberParser.parseIntOrZero(waypointNameEdit.getText().toString());
            // Spinner position is -1 when nothing is selected, and that value is stored as is.
            int guideMode = antennaSpinner.getSelectedItemPosition();
            dialog.title = dialog.nameEdit.getText().toString();
            dialog.waypointNumber = NumberParser.parseIntOrZero(dialog.numberEdit.getText().toString());
            float measure = NumberParser.parseFloatOrZero(antennaMeasureView.getText().toString());
            float constHeight = NumberParser.parseFloatOrZero(constEdt.getText().toString());
            float bottomHeight = NumberParser.parseFloatOrZero(bottomEdt.getText().toString());
            // Check states are copied into the controller before validation, so they stay set even
            // when the click is rejected.
            dialog.fixChecked = fixCheck.isChecked();
            dialog.jSurveyChecked = jSurveyCheck.isChecked();
            // 600 passes, while 0 or 601 returns with no message and changes nothing else on
            // screen.
            if (dialog.avgSeconds <= 0 || dialog.avgSeconds >= 601 || dialog.title.equals("")) {
                return;
            }
            String targetSystem = (String) dialog.antennaSpinner.getSelectedItem();
            savePreferences(dialog.title, dialog.waypointNumber, dialog.avgSeconds, guideMode, targetSystem, bottomHeight, constHeight, measure, dialog.fixChecked, dialog.jSurveyChecked, basePosCheck.isChecked());
            // Every input row, check box and both dialog buttons are hidden, leaving only the
            // title, message and progress, so confirm can't be pressed again.
            dialog.rootView.findViewById(R.id.lytimesec).setVisibility(View.GONE);
            dialog.rootView.findViewById(R.id.lywaypointName).setVisibility(View.GONE);
            dialog.rootView.findViewById(R.id.lyAntennaHeight).setVisibility(View.GONE);
            dialog.rootView.findViewById(R.id.lyPointNuber).setVisibility(View.GONE);
            dialog.rootView.findViewById(R.id.imgAntenna).setVisibility(View.GONE);
            dialog.rootView.findViewById(R.id.lyAntennaBottom).setVisibility(View.GONE);
            dialog.rootView.findViewById(R.id.lyAntennaConst).setVisibility(View.GONE);
            dialog.rootView.findViewById(R.id.lyAntennaNameSpn).setVisibility(View.GONE);
            dialog.rootView.findViewById(R.id.lyinterval).setVisibility(View.GONE);
            fixCheck.setVisibility(View.GONE);
            jSurveyCheck.setVisibility(View.GONE);
            basePosCheck.setVisibility(View.GONE);
            dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            dialog.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
            dialog.dialog.setTitle("Waypoint " + dialog.title);
            dialog.messageView.setText("Waiting for positioning completion...");
            // validateSurvey throws with the list of unsuitable settings; the catch below shows it
            // before any timer starts.
            if (jSurveyCheck.isChecked()) {
                WaypointDialogController.validateSurvey(dialog, locationService);
            }
            // getClass() makes a null locationService throw, although setFlags is called
            // statically.
            locationService.getClass();
            JalteTorLocationService.setFlags(65536);
            dialog.rootView.findViewById(R.id.lyProgress).setVisibility(View.VISIBLE);
            ProgressBar progressBar = dialog.rootView.findViewById(R.id.progressBar1);
            // Short averages get finer ticks. For 15 seconds the factor is 10, so the bar max is
            // 150 and the task fires every 100 ms. For 60 seconds the factor is 1, giving max 60
            // and one tick per second.
            int factor = (dialog.avgSeconds > 20) ? 1 : 10;
            progressBar.setMax(dialog.avgSeconds * factor);
            // A daemon Timer won't keep the process alive; it is stored on the controller so
            // dismissDialog and showError can cancel it.
            dialog.progressTimer = new Timer(true);
            // new Handler() binds to the looper of the thread running onClick, so the posted
            // updates run on that thread.
            final Handler handler = new Handler();
            dialog.progressTimer.schedule(new ProgressUpdateTask(this, handler, progressBar), 1000 / factor, 1000 / factor);
        } catch (Exception ex) {
            // A null exception message prints as "null".
            dialog.showError("\nError!\n" + ex.getMessage());
        }
    }
}
