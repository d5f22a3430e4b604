/*
 * One selection listener serves two spinners, chosen by mode. In mode 0 the host is the diagnostic
 * activity: the selected position becomes the inspection stage, which decides which layouts are
 * shown and what text the check items carry. In any other mode the host is a config holder and the
 * target a waypoint. There the position picks a coordinate format: decimal lat/lon, lat/lon passed
 * through degreesToDms, or a grid format at position 2 and above. The waypoint is then rewritten
 * into the edit fields in that format. The five view fields mean different things in each mode, as
 * the local names in mode 0 show.
 */
package app.diagnostic;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import e.ConfigHolder;
import app.gpx.Waypoint2;
import app.layers.GeoSettings;
import app.layers.LatLonToUtm;
import app.menu.CoordinateHelper;
import app.ui3.MultiCallbackHandler;

import jp.garmerix.jaltetor.inspect.RecieverDiagnosticActivity;
import jp.garmerix.jaltetor.madoca.R;

public final class DiagnosticSpinnerListener implements AdapterView.OnItemSelectedListener
{
  public final int mode;
  public final Object host;
  public final Object target;
  
  /**
   * In mode 0 these five views are layouts switched on and off by stage; in other modes they are
   * the two coordinate edit fields, the zone field and the two axis labels.
   */
  public final View latitudeField;
  public final View longitudeField;
  public final View unitField;
  public final View labelX;
  public final View labelY;
  
  @Override
  public final void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
    switch (this.mode) {
      case 0: {
        final RecieverDiagnosticActivity activity = (RecieverDiagnosticActivity)this.host;
        final InspectState state = activity.state;
        final int stage = position;
        // The two flags cleared for stage 2 are read further down to show mode0Layout and
        // mode1Layout, so stage 2 always hides both; other stages reapply the current level
        // instead.
        state.stage = stage;
        if (stage == 2) {
          activity.state.satelliteLock = false;
          activity.state.gpsFix = false;
        }
        else {
          InspectState.setLevel(state, state.level);
        }
        // Stages 3 and 4 show the satellite position layout instead of the target view
        int satelliteMode;
        if (position == 3 || position == 4) {
          satelliteMode = 1;
        }
        else {
          satelliteMode = 0;
        }
        boolean showVideo;
        // Positions 1 to 4 show the video view and any other position hides it; visibility 0 is
        // View.VISIBLE and 8 is View.GONE.
        if (position == 1 || position == 2 || position == 3 || position == 4) {
          showVideo = true;
        }
        else {
          showVideo = false;
        }
        final View targetView = (View)this.target;
        int targetVisibility;
        // The target view and the satellite layout are never shown together: position 3 makes the
        // target GONE and the satellite layout VISIBLE, and position 0 does the reverse.
        if (satelliteMode != 0) {
          targetVisibility = 8;
        }
        else {
          targetVisibility = 0;
        }
        targetView.setVisibility(targetVisibility);
        final View satellitePositionLayout = this.latitudeField;
        final int satelliteFlag = satelliteMode;
        int satelliteVisibility = 8;
        if (satelliteFlag != 0) {
          satelliteVisibility = 0;
        }
        satellitePositionLayout.setVisibility(satelliteVisibility);
        final View videoView = this.longitudeField;
        int videoVisibility;
        if (showVideo) {
          videoVisibility = 0;
        }
        else {
          videoVisibility = 8;
        }
        videoView.setVisibility(videoVisibility);
        final View gpsStatusLayout = this.unitField;
        int gpsStatusVisibility = 8;
        // The labeled block shows the GPS status layout only for positions 1 and 2; every other
        // position breaks out with GONE kept.
        checkStage: {
          if (position != 1) {
            final int selected = position;
            if (selected != 2) {
              break checkStage;
            }
          }
          gpsStatusVisibility = 0;
        }
        gpsStatusLayout.setVisibility(gpsStatusVisibility);
        final View mode0Layout = this.labelX;
        final boolean satelliteLock = activity.state.satelliteLock;
        final int hidden = 8;
        int mode0Visibility;
        if (satelliteLock) {
          mode0Visibility = 0;
        }
        else {
          mode0Visibility = 8;
        }
        mode0Layout.setVisibility(mode0Visibility);
        final View mode1Layout = this.labelY;
        int mode1Visibility = hidden;
        if (activity.state.gpsFix) {
          mode1Visibility = 0;
        }
        mode1Layout.setVisibility(mode1Visibility);
        // Position 1 selects one set of five label texts, and every other position, including 0
        // and 3, uses the second set.
        String criterion1;
        if (position == 1) {
          criterion1 = "\u3072\u305a\u307f\u306e\u306a\u3044\u3053\u3068";
        }
        else {
          criterion1 = "\u30d5\u30a3\u30eb\u30e0\u3092\u5265\u304c\u3057\u3066\u3042\u308b\u3053\u3068";
        }
        activity.labelCheck.setText(criterion1);
        String item1;
        if (position == 1) {
          item1 = "\u30e9\u30d9\u30eb";
        }
        else {
          item1 = "\u30a2\u30f3\u30c6\u30ca\u3068\u30b1\u30fc\u30d6\u30eb";
        }
        activity.labelText.setText(item1);
        String criterion2;
        if (position == 1) {
          criterion2 = "\u30ba\u30ec\u306a\u304f\u5411\u304d\u6b63\u3057\u3044\u3053\u3068";
        }
        else {
          criterion2 = "\u6253\u75d5\u3001\u30ad\u30ba\u3001\u6c5a\u308c\u306a\u304d\u3053\u3068";
        }
        activity.visualCheck.setText(criterion2);
        String item2;
        if (position == 1) {
          item2 = "\u5916\u89b3";
        }
        else {
          item2 = "\u30d1\u30c3\u30b1\u30fc\u30b8\u5916\u89b3";
        }
        activity.visualText.setText(item2);
        String item3;
        if (position == 1) {
          item3 = "\u30dd\u30c3\u30c6\u30a3\u30f3\u30b0";
        }
        else {
          item3 = "\u30b9\u30a4\u30c3\u30c1";
        }
        activity.pottingText.setText(item3);
        String criterion3;
        if (position == 1) {
          criterion3 = "\u50be\u304d\u3001\u76db\u308a\u4e0a\u304c\u308a\u306a\u3057";
        }
        else {
          criterion3 = "\u52d5\u4f5c\u306b\u7570\u5e38\u306a\u304d\u3053\u3068";
        }
        activity.pottingCheck.setText(criterion3);
        return;
      }
      default: {
        final ConfigHolder configHolder = (ConfigHolder)this.host;
        // Only position 2 shows the store layout; the two int flags just carry GONE or VISIBLE
        // through to setVisibility.
        int storeFlag = 8;
        if (position == 2) {
          storeFlag = 0;
        }
        final LinearLayout linearLayout = (LinearLayout)configHolder.store;
        int storeVisibility = 8;
        if (storeFlag == 0) {
          storeVisibility = 0;
        }
        linearLayout.setVisibility(storeVisibility);
        final Waypoint2 waypoint2 = (Waypoint2)this.target;
        // With no waypoint the edit fields are left unchanged, but the axis labels below are still
        // updated.
        if (waypoint2 != null) {
          // Position 0 writes raw decimal degrees, and position 1 writes each value converted by
          // CoordinateHelper.degreesToDms.
          if (position == 0) {
            ((EditText)this.latitudeField).setText(Double.toString(waypoint2.lat));
            ((EditText)this.longitudeField).setText(Double.toString(waypoint2.lon));
          }
          else if (position == 1) {
            ((EditText)this.latitudeField).setText(Double.toString(CoordinateHelper.degreesToDms(waypoint2.lat)));
            ((EditText)this.longitudeField).setText(Double.toString(CoordinateHelper.degreesToDms(waypoint2.lon)));
          }
          else if (position >= 2) {
            ((GeoSettings)((CoordinateHelper)configHolder.extra).extra).latLonUnit = ((position == 2) ? 2 : 3);
            ((GeoSettings)((CoordinateHelper)configHolder.extra).extra).jUnitNum = ((position == 2) ? 0 : (position - 2));
            // The unit settings on the helper's extra object are written before computeCoordinates
            // runs. Position 2 gives latLonUnit 2 and jUnitNum 0, and position 5 gives latLonUnit
            // 3 and jUnitNum 3. The returned handler's payload and holder fill the two coordinate
            // fields.
            final MultiCallbackHandler buffer = ((CoordinateHelper)configHolder.extra).computeCoordinates(waypoint2.lat, waypoint2.lon);
            final EditText editText = (EditText)this.unitField;
            final LatLonToUtm latLonToUtm = (LatLonToUtm)((CoordinateHelper)configHolder.extra).primary;
            String zoneText;
            // The zone field gets the zone number followed by the upper-cased band letter, so zone
            // 54 with band s gives 54S; it is left empty when the helper has no primary converter.
            if (latLonToUtm != null) {
              zoneText = String.format("%d%C", Integer.valueOf(latLonToUtm.zone), Character.valueOf(latLonToUtm.band));
            }
            else {
              zoneText = "";
            }
            editText.setText(zoneText);
            final EditText editText2 = (EditText)this.latitudeField;
            editText2.setText((String)buffer.payload);
            ((EditText)this.longitudeField).setText((String)buffer.holder);
            // The cursor is moved to the end, then selectAll selects the whole first coordinate
            // text.
            editText2.setSelection(editText2.length());
            editText2.selectAll();
          }
        }
        // Grid formats label the axes X and Y, while positions 0 and 1 use the latitude and
        // longitude string resources.
        if (position >= 2) {
          ((TextView)this.labelX).setText("X");
          ((TextView)this.labelY).setText("Y");
        }
        else {
          ((TextView)this.labelX).setText(R.string.Latitude);
          ((TextView)this.labelY).setText(R.string.Longitude);
        }
        return;
      }
    }
  }
  
  @Override
  public final void onNothingSelected(final AdapterView adapterView) {
  }
  
  /**
   * Arguments are stored as given. Callers must pass host, target and views of the types the
   * chosen mode casts to, or the casts in onItemSelected throw.
   */
  public DiagnosticSpinnerListener(final Object host, final Object target, final View latitudeField, final View longitudeField, final View unitField, final View labelX, final View labelY, final int mode) {
    this.mode = mode;
    this.host = host;
    this.target = target;
    this.latitudeField = latitudeField;
    this.longitudeField = longitudeField;
    this.unitField = unitField;
    this.labelX = labelX;
    this.labelY = labelY;
  }
}
