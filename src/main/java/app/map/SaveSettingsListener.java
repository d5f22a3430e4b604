/*
 * Applies the survey-settings dialog when its button is pressed. It copies the form's views into a
 * PositionState and blanks the reference-station values for network/GNSS types. It then saves the
 * document's survey values to the default SharedPreferences and, when the name was flagged as
 * changed, renames the waypoint file. The constructor only stores references; all the work happens
 * in onClick, which changes the activity's fileName, dataChanged flag and result. Both exits end
 * by refreshing the waypoint adapter.
 */
package app.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import util.NumberParser;
import app.gpx.GpxDocument;
import app.layers.PositionState;
import app.ui3.MultiCallbackHandler;

import jaltetor.datalist.DataListFragment;

import java.io.File;

import jp.garmerix.jaltetor.WayPointEditActivity;

public final class SaveSettingsListener implements DialogInterface.OnClickListener {
   /**
    * The object the dialog edits in place; onClick overwrites nearly all of its fields on each
    * confirmation.
    */
   public final PositionState settings;
   public final EditText nameEdit;
   public final EditText idEdit;
   public final Spinner typeSpinner;
   public final EditText analysisModeEdit;
   public final EditText startNumberEdit;
   public final EditText roverReceiverNameEdit;
   public final EditText roverReceiverNumEdit;
   public final EditText roverAntennaEdit;
   public final EditText refPosNumEdit;
   public final EditText refPosNameEdit;
   public final EditText refReceiverNameEdit;
   public final EditText refReceiverNumEdit;
   public final EditText refAntennaEdit;
   public final EditText refIntervalEdit;
   public final EditText refMinElevationEdit;
   public final EditText refLatitudeEdit;
   public final EditText refLongitudeEdit;
   public final TextView refAltitudeText;
   /**
    * Supplies fileName, sessionName, waypoints, headerView and waypointAdapter to onClick.
    */
   public final WayPointEditActivity activity;
   /**
    * Its holder must be the Spinner whose selected item becomes the description, or the cast in
    * onClick fails.
    */
   public final MultiCallbackHandler dialogBinding;

   public SaveSettingsListener(
      MultiCallbackHandler dialogBinding,
      PositionState settings,
      EditText nameEdit,
      EditText idEdit,
      Spinner typeSpinner,
      EditText analysisModeEdit,
      EditText startNumberEdit,
      EditText roverReceiverNameEdit,
      EditText roverReceiverNumEdit,
      EditText roverAntennaEdit,
      EditText refPosNumEdit,
      EditText refPosNameEdit,
      EditText refReceiverNameEdit,
      EditText refReceiverNumEdit,
      EditText refAntennaEdit,
      EditText refIntervalEdit,
      EditText refMinElevationEdit,
      EditText refLatitudeEdit,
      EditText refLongitudeEdit,
      TextView refAltitudeText,
      WayPointEditActivity activity
   ) {
      this.dialogBinding = dialogBinding;
      this.settings = settings;
      this.nameEdit = nameEdit;
      this.idEdit = idEdit;
      this.typeSpinner = typeSpinner;
      this.analysisModeEdit = analysisModeEdit;
      this.startNumberEdit = startNumberEdit;
      this.roverReceiverNameEdit = roverReceiverNameEdit;
      this.roverReceiverNumEdit = roverReceiverNumEdit;
      this.roverAntennaEdit = roverAntennaEdit;
      this.refPosNumEdit = refPosNumEdit;
      this.refPosNameEdit = refPosNameEdit;
      this.refReceiverNameEdit = refReceiverNameEdit;
      this.refReceiverNumEdit = refReceiverNumEdit;
      this.refAntennaEdit = refAntennaEdit;
      this.refIntervalEdit = refIntervalEdit;
      this.refMinElevationEdit = refMinElevationEdit;
      this.refLatitudeEdit = refLatitudeEdit;
      this.refLongitudeEdit = refLongitudeEdit;
      this.refAltitudeText = refAltitudeText;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // This check must run before subtitle is overwritten two lines below, and the OR keeps
      // visible true once it is set. So an earlier rename still triggers the file rename; e.g.
      // subtitle "A" with edit text "B" sets visible to true.
      this.settings.visible = this.settings.visible | !this.settings.subtitle.equals(this.nameEdit.getText().toString());
      this.settings.title = this.idEdit.getText().toString();
      this.settings.subtitle = this.nameEdit.getText().toString();
      // The selected item is cast to String, so the spinner's adapter must hold strings for the
      // type comparison below.
      this.settings.type = (String) this.typeSpinner.getSelectedItem();
      this.settings.mode = this.analysisModeEdit.getText().toString();
      this.settings.count = NumberParser.toInt(this.startNumberEdit.getText().toString());
      this.settings.unit = this.roverReceiverNameEdit.getText().toString();
      this.settings.source = this.roverReceiverNumEdit.getText().toString();
      this.settings.label = this.roverAntennaEdit.getText().toString();
      this.settings.code = this.refPosNumEdit.getText().toString();
      this.settings.prefix = this.refPosNameEdit.getText().toString();
      this.settings.suffix = this.refReceiverNameEdit.getText().toString();
      this.settings.tag = this.refReceiverNumEdit.getText().toString();
      this.settings.note = this.refAntennaEdit.getText().toString();
      this.settings.accuracy = NumberParser.parseFloat(this.refIntervalEdit.getText().toString());
      this.settings.quality = NumberParser.parseShort(this.refMinElevationEdit.getText().toString());
      this.settings.longitude = NumberParser.parseDouble(this.refLatitudeEdit.getText().toString());
      this.settings.altitude = NumberParser.parseDouble(this.refLongitudeEdit.getText().toString());
      this.settings.setLatitude(NumberParser.parseDouble(this.refAltitudeText.getText().toString()), false);
      this.settings.description = (String) ((Spinner) this.dialogBinding.holder).getSelectedItem();
      // For these three type labels the receiver, antenna, interval, elevation and coordinate
      // values are blanked or zeroed, while code and prefix keep what was entered.
      if (this.settings.type.equals("Network RTK")
         || this.settings.type.equals("GNSS")
         || this.settings.type.equals("ネットワーク型RTK")) {
         this.settings.suffix = "";
         this.settings.tag = "";
         this.settings.note = "";
         this.settings.quality = 0;
         this.settings.accuracy = 0.0F;
         this.settings.longitude = 0.0;
         this.settings.altitude = 0.0;
         this.settings.setLatitude(0.0, false);
      }

      // Marks the document modified and redraws the header from the updated settings before
      // anything is persisted.
      this.activity.dataChanged = true;
      this.activity.bindDocumentInfo(this.activity.headerView);
      GpxDocument newWaypoints = this.activity.waypoints;
      // Preferences are written from the survey object the document returns, not from the local
      // settings reference.
      PositionState newSettings = newWaypoints.getSurvey();
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplication()).edit();
      editor.putString("SURVEY_RTK_TYPE", newSettings.type);
      editor.putString("SURVEY_RTK_ANALYSISMODE", newSettings.mode);
      editor.putInt("SURVEY_RTK_STARTNUMBER", newSettings.count);
      editor.putString("SURVEY_ROVER_RECEIVER_NAME", newSettings.unit);
      editor.putString("SURVEY_ROVER_RECEIVER_NUM", newSettings.source);
      editor.putString("SURVEY_ROVER_ANTENNA", newSettings.label);
      editor.putString("SURVEY_REF_POSNUM", newSettings.code);
      editor.putString("SURVEY_REF_POSNAME", newSettings.prefix);
      editor.putString("SURVEY_REF_RECEIVER_NUM", newSettings.tag);
      editor.putString("SURVEY_REF_RECEIVER_NAME", newSettings.suffix);
      editor.putString("SURVEY_REF_ANTENNA", newSettings.note);
      editor.putFloat("SURVEY_REF_DATA_INTEVAL", newSettings.accuracy);
      editor.putInt("SURVEY_REF_MIN_ELE", newSettings.quality);
      // latitude is a double narrowed to float for this key, so e.g. 1.23456789 is stored as about
      // 1.2345679.
      editor.putFloat("SURVEY_REF_ANTENNA_HEIGHT", (float)newSettings.latitude);
      // commit writes synchronously on the calling thread; its boolean result is not checked.
      editor.commit();
      PositionState currentSettings = newWaypoints.getSurvey();
      // A rename needs both the changed-name flag and a subtitle that is not blank after trimming;
      // e.g. a subtitle of "  " returns here with only a list refresh.
      if (!currentSettings.visible || currentSettings.subtitle.trim().equals("")) {
         this.activity.dataChanged = true;
         this.activity.waypointAdapter.notifyDataSetChanged();
         return;
      }

      // Rename the file after the new name and show it as the toolbar title
      File oldFile = new File(this.activity.fileName);
      // The target is "/" + subtitle + "_wpt.gpx", e.g. subtitle "Site1" gives "/Site1_wpt.gpx"; a
      // null return is handled as a failed rename.
      File renamedFile = DataListFragment.renameFile(this.activity, oldFile, "/" + currentSettings.subtitle + "_wpt.gpx");
      if (renamedFile != null) {
         this.activity.fileName = renamedFile.getPath();
         String newTitle = renamedFile.getName();
         this.activity.getSupportActionBar().setTitle(newTitle);
         // RESULT_OK (-1) with the new path under "filename" lets the launching activity pick up
         // the renamed file.
         Intent resultIntent = new Intent();
         resultIntent.putExtra("filename", this.activity.fileName);
         this.activity.setResult(-1, resultIntent);
      } else {
         // On failure the subtitle reverts to the activity's sessionName, while fileName and the
         // toolbar title stay unchanged.
         currentSettings.subtitle = this.activity.sessionName;
      }

      // Same dirty flag and list refresh as the early return above.
      this.activity.dataChanged = true;
      this.activity.waypointAdapter.notifyDataSetChanged();
   }
}
