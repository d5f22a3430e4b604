/*
 * Runs one of several UI jobs for the main activity, picked by the mode given at construction.
 * Most branches read the shared static JalteTorLocationService.state and act only while the
 * activity holds a location service. The largest branch inflates the waypoint dialog, fills its
 * fields from default shared preferences and the latest receiver fix, and shows it; only after
 * that does it wire the OK button to WaypointConfirmListener. Follow-up work goes back through the
 * activity's handler: mode 2 posts an ActionRunnable wrapping this task after one second, and mode
 * 4 posts a DelayedGattTask after 3.5 seconds.
 */
package app.ui2;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;

import androidx.activity.ActionRunnable;

import app.config.GpsService;
import app.config.ReceiverSettings;
import app.diagnostic.ItemSelectListener;
import app.gnss.GnssDataParser;
import app.map.ExclusiveCheckListener;
import app.map.FocusListenerDispatcher;
import app.map.NumericInputFilter;
import app.map.PlayClickListener;
import app.map.StatusPanel;
import app.map.TextChangeWatcher;
import app.map.WaypointConfirmListener;
import app.map.WaypointDialogController;
import app.maps.util.ParcelUtils;
import app.ui3.DelayedGattTask;
import app.ui3.HelpClickListener;

import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.MainActivity;
import jp.garmerix.jaltetor.madoca.R;


public final class MainTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public MainTask(MainActivity activity, int mode) {
        /*0 refresh, 1 move map to current position, 2 waypoint dialog, 3 status panel tick, 4 apply settings, other: header spacer height*/
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public final void run() {
        switch(mode){
        case 0:
            activity.updateLocationUpdates();
            break;
        case 1:
            // Recentres the display only with a bound service and a parsed fix; a null portConfig
            // leaves the map where it is.
            if(activity.locationService != null){
                GnssDataParser gdp = JalteTorLocationService.state.portConfig;
                if(gdp != null)
                    activity.updatePositionDisplay(new LatLng(gdp.latitude, gdp.longitude));
            }
            break;
        case 2:
            // Saving needs a bound service whose state reports running. Otherwise only a snackbar
            // is shown, but the delayed post at the end of this case still happens.
            if(activity.locationService == null || !JalteTorLocationService.state.running){
                activity.showSnackbar("Bluetooth connection is required to save waypoints.");
            }else{
                // Each opening builds a fresh controller and replaces the previous one on the
                // activity.
                activity.positionDialog = new WaypointDialogController();
                JalteTorLocationService service = activity.locationService;
                if(service != null){
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    WaypointDialogController controller = activity.positionDialog;
                    controller.rootView = inflater.inflate(R.layout.waypoint_dialog, null, false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0);
                    builder.setIcon(R.drawable.add_point4);
                    builder.setTitle(activity.getString(R.string.dlg_waypoint_title));
                    // The message shows only the file name of the GPX path, framed by blank lines.
                    File file = new File(ParcelUtils.getGpxFilePath(activity, ""));
                    controller.messageView = controller.rootView.findViewById(R.id.txtMsg);
                    controller.messageView.setText("\n" + file.getName() + "\n");
                    builder.setView(controller.rootView).setCancelable(false);
                    View sView = controller.rootView.findViewById(R.id.timesec);
                    EditText sEdit = (EditText)sView;
                    String[] async = {"Update Rate", "1sec"};
                    Spinner spinner2 = controller.rootView.findViewById(R.id.spnInterval);
                    ArrayAdapter<String> adapter2 = new ArrayAdapter<>(activity, R.layout.spinner_dropdown_item);
                    adapter2.addAll(async);
                    spinner2.setAdapter(adapter2);
                    // Selects the spinner row equal to the stored NAVI_WAYPOINT_INTERVAL. The
                    // default of 1 picks "1sec", and a stored value other than 0 or 1 matches no
                    // row, which leaves the spinner on its default row.
                    for(int i = 0, max = 2; i < max; i++){
                        if(i == PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getInt("NAVI_WAYPOINT_INTERVAL",1)){
                            spinner2.setSelection(i);
                            break;
                        }
                    }
                    ScrollView scroll = controller.rootView.findViewById(R.id.scroll);
                    controller.antennaSpinner = controller.rootView.findViewById(R.id.spnAntennaName);
                    ImageView imgView = controller.rootView.findViewById(R.id.imgAntenna);
                    EditText CView = controller.rootView.findViewById(R.id.antennaConst);
                    EditText MView = controller.rootView.findViewById(R.id.antennaBottom);
                    TextView aView = controller.rootView.findViewById(R.id.antenna);
                    // Both antenna fields default to 0, shown as "0.0", and they share one numeric
                    // filter and the controller's focus listener.
                    CView.setText(Float.toString(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getFloat("NAVI_WAYPOINT_ANT_CONST", 0)));
                    InputFilter[] input = {new NumericInputFilter()};
                    CView.setFilters(input);
                    FocusListenerDispatcher focus = controller.focusListener;
                    CView.setOnFocusChangeListener(focus);
                    MView.setText(Float.toString(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getFloat("NAVI_WAYPOINT_ANT_MESURE", 0)));
                    MView.setFilters(input);
                    MView.setOnFocusChangeListener(focus);
                    // Each field's watcher receives the opposite field and the shared antenna
                    // label aView.
                    MView.addTextChangedListener(new TextChangeWatcher(controller, CView, aView, 0));
                    CView.addTextChangedListener(new TextChangeWatcher(controller, MView, aView, 0));
                    // The interval names in async are no longer needed, so the array is reused for
                    // the antenna names.
                    async = activity.getResources().getStringArray(R.array.allAntenna);
                    controller.antennaAdapter = new ArrayAdapter<>(activity, R.layout.spinner_dropdown_item);
                    controller.antennaAdapter.clear();
                    controller.antennaAdapter.addAll(async);
                    controller.antennaSpinner.setAdapter(controller.antennaAdapter);
                    controller.antennaSpinner.setOnItemSelectedListener(new ItemSelectListener(controller, imgView, CView, activity, MView, aView, 1));
                    String str = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("NAVI_WAYPOINT_ANT_TYPE", "");
                    // an unknown stored antenna type falls back to the second entry
                    int selected = 1;
                    // The first entry equal to the stored type wins.
                    for(int i = 0, max = async.length; i < max; i++){
                        if(async[i].equals(str)){
                            selected = i;
                            break;
                        }
                    }
                    controller.antennaSpinner.setSelection(selected);
                    sEdit.setText(Integer.toString(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getInt("NAVI_AVG_SEC",1)));
                    controller.nameEdit = controller.rootView.findViewById(R.id.waypointName);
                    controller.numberEdit = controller.rootView.findViewById(R.id.edtPointNuber);
                    String str2 = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("NAVI_WAYPOINT_NAME", "");
                    // A trailing number in the last saved name is advanced for the suggestion.
                    // When parseTrailingNumber returns 7, the field gets stripTrailingNumber's
                    // result followed by 8; a negative result keeps the stored name unchanged.
                    int i2 = WaypointDialogController.parseTrailingNumber(str2);
                    if(i2 > -1){
                        str2 = WaypointDialogController.stripTrailingNumber(str2) + Integer.toString(i2 + 1);
                    }
                    controller.nameEdit.setText(str2);
                    // The point number follows the stored NAVI_WAYPOINT_NUMBER when it is
                    // non-zero, so a stored 4 suggests 5. Otherwise it uses the name's number plus
                    // one, and when both are 0 the field keeps its inflated text.
                    int num = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getInt("NAVI_WAYPOINT_NUMBER",0);
                    if(num != 0){
                        controller.numberEdit.setText(Integer.toString(num + 1));
                    }else if(i2!= 0){
                        controller.numberEdit.setText(Integer.toString(i2 + 1));
                    }
                    controller.icon = controller.rootView.findViewById(R.id.btnAutoName);
                    // Auto-name stays disabled until a receiver fix is found further down.
                    controller.icon.setEnabled(false);
                    controller.icon.setOnClickListener(new PlayClickListener(controller, 2));
                    controller.progressBar = controller.rootView.findViewById(R.id.pb1);
                    TextView aView2 = controller.rootView.findViewById(R.id.antenna);
                    sView.setOnFocusChangeListener(focus);
                    CheckBox tView =  controller.rootView.findViewById(R.id.chkfixcheck);
                    tView.setChecked(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("NAVI_WAYPOINT_FIX_CHECK", false));
                    CheckBox tView2 =  controller.rootView.findViewById(R.id.chkBaseposCheck);
                    tView2.setChecked(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("WP_IS_CHECK_BASEPOS", false));
                    CheckBox of = controller.rootView.findViewById(R.id.chkSurcheck);
                    // The listener is attached before setChecked, so a stored true value already
                    // triggers it during setup, acting on the two other checkboxes and the
                    // interval spinner it was given.
                    of.setOnCheckedChangeListener(new ExclusiveCheckListener(tView, tView2, spinner2));
                    of.setChecked(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("NAVI_WAYPOINT_JSURVEY_CHECK", false));
                    ImageView of2 =  controller.rootView.findViewById(R.id.imgHelp);
                    of2.setVisibility(View.VISIBLE);
                    of2.setOnClickListener(new HelpClickListener(controller, 4, activity));
                    builder.setNegativeButton("Cancel", null);
                    boolean getBool = JalteTorLocationService.state.gpsDevice.isConnected();
                    // OK is offered only while the receiver device reports a connection; Cancel is
                    // always present and has no listener.
                    if(getBool == true)
                        builder.setPositiveButton("OK", null);
                    GnssDataParser gpsdata = JalteTorLocationService.state.portConfig;
                    // The coordinates are taken once from the latest fix when the dialog opens.
                    // Without a fix, the controller's coordinates are not assigned here and
                    // auto-name stays disabled.
                    if(gpsdata != null){
                        controller.latitude = gpsdata.latitude;
                        controller.longitude = gpsdata.longitude;
                        controller.icon.setEnabled(true);
                    }
                    controller.dialog = builder.create();
                    // VIEW_WPLOG_TRANSEPARENT makes the dialog window's background transparent;
                    // this is applied after create(), when the window exists.
                    boolean getBool1 = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("VIEW_WPLOG_TRANSEPARENT", false);
                    if(getBool1 == true){
                        controller.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }
                    // Dialog buttons exist only after show(), so getButton(BUTTON_POSITIVE)
                    // must come after it. A listener set directly on the button bypasses
                    // the builder's auto-dismiss, which leaves closing the dialog to
                    // WaypointConfirmListener.
                    controller.dialog.show();
                    controller.nameEdit.setOnFocusChangeListener(new FocusListenerDispatcher(1, controller));
                    controller.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new WaypointConfirmListener(controller, activity, sEdit, spinner2, aView2, tView,of, tView2, service));
                    controller.nameEdit.requestFocus();
                }
            }
            activity.handler.postDelayed(new ActionRunnable(11,this),1000);
            break;
        case 3:
            StatusPanel s = activity.statusPanel;
            // Every tick advances displayMode. Only the tick that reaches exactly 3 clears the
            // status panel and resets the sky, status views, NTRIP and svin displays.
            s.displayMode++;
            if(s.displayMode == 3){
                s.clearDisplay();
                activity.skyPanel.resetSky();
                activity.statusViews.clearDisplay(false);
                activity.ntripHolder.reset();
                activity.svinHolder.resetView();
            }
            break;
        case 4:
            if(activity.locationService != null){
                GpsService su = JalteTorLocationService.state;
                // Preferences are reloaded and updateFlags(1) is applied only when navState
                // exists. The progress snackbar further needs the isRzsD flag and a running
                // service.
                if(su.navState != null){
                    su.navState.reloadPreferences();
                    su.extras.updateFlags(1);
                }
                ReceiverSettings ns = JalteTorLocationService.state.navState;
                if(ns != null && ns.isRzsD == true){
                    boolean runna = JalteTorLocationService.state.running;
                    if(runna == true){
                        // An indefinite snackbar never hides by itself, so it is given a spinner
                        // and handed to a DelayedGattTask posted 3.5 seconds later.
                        Snackbar sw = Snackbar.make(activity.headerLayout, "Settings applying...", Snackbar.LENGTH_INDEFINITE);
                        ViewGroup symc = (Snackbar.SnackbarLayout)sw.getView();
                        ProgressBar pwait = new ProgressBar(activity);
                        pwait.setBackgroundColor(289423424);
                        symc.addView(pwait);
                        sw.show();
                        activity.handler.postDelayed(new DelayedGattTask(this, 10,sw),3500);
                    }
                }
            }
            break;
        default:
            Space spc = activity.findViewById(R.id.spcHeader);
            LinearLayout myLayout = activity.findViewById(R.id.lyHeader);
            int height = myLayout.getHeight();
            // The spacer is set to 105% of the header's current height and only ever grows. A 200
            // px header gives 210, and a spacer already at 210 or more is left as it is.
            int targetHeight = (int)(height * 1.05);
            ViewGroup.LayoutParams params = spc.getLayoutParams();
            if (params.height < targetHeight) {
                params.height = targetHeight;
                spc.setLayoutParams(params);
            }
            break;
        }
    }
}
