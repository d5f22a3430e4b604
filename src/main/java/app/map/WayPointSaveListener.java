/*
 * Positive-button handler of the waypoint edit dialog. It reads the dialog's fields, converts the
 * entered coordinates to latitude and longitude, and writes them into a new or existing Waypoint2
 * in the activity's GpxDocument. The type spinner selects plain degrees, DMS, UTM with a zone, or
 * a numbered plane system through GaussKrugerProjection. Heights are then adjusted by an optional
 * geoid height and the antenna offset. Finally the list is refreshed, the selection is cleared,
 * and the height mode is saved to shared preferences whether or not a waypoint was written.
 */
package app.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Locale;

import e.ConfigHolder;
import app.menu.CoordinateHelper;
import app.gpx.GpxDocument;
import app.gpx.Waypoint2;
import jp.garmerix.jaltetor.WayPointEditActivity;
import app.layers.GaussKrugerProjection;
import app.layers.GeoSettings;
import app.layers.UtmToLatLon;
import util.NumberParser;

public final class WayPointSaveListener implements DialogInterface.OnClickListener {
    public final EditText latitudeText;
    public final EditText longitudeText;
    public final EditText heightText;
    public final EditText offsetText;
    public final Spinner datumSpinner;
    public final EditText nameText;
    public final EditText memoText;
    public final Spinner typeSpinner;
    public final EditText dataText;
    public final Spinner modeSpinner;
    public final WayPointEditActivity activity;
    public final ConfigHolder dialogHost;

    public WayPointSaveListener(ConfigHolder dialogHost, EditText latitudeText, EditText longitudeText, EditText heightText, EditText offsetText, WayPointEditActivity activity, EditText nameText, EditText memoText, Spinner typeSpinner, EditText dataText, Spinner modeSpinner, Spinner datumSpinner) {
        this.dialogHost = dialogHost;
        this.latitudeText = latitudeText;
        this.longitudeText = longitudeText;
        this.heightText = heightText;
        this.offsetText = offsetText;
        this.activity = activity;
        this.nameText = nameText;
        this.memoText = memoText;
        this.typeSpinner = typeSpinner;
        this.dataText = dataText;
        this.modeSpinner = modeSpinner;
        this.datumSpinner = datumSpinner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // All four numbers are parsed before any check, so the fields are read even when the index
        // test below skips the update.
        double latitude = NumberParser.toDouble(this.latitudeText.getText().toString());
        double longitude = NumberParser.toDouble(this.longitudeText.getText().toString());
        double height = NumberParser.toDouble(this.heightText.getText().toString());
        double offset = NumberParser.toDouble(this.offsetText.getText().toString());
        String name = this.nameText.getText().toString();
        String memo = this.memoText.getText().toString();
        int type = this.typeSpinner.getSelectedItemPosition();
        String zoneText = this.dataText.getText().toString();
        int heightMode = this.modeSpinner.getSelectedItemPosition();
        int datum = this.datumSpinner.getSelectedItemPosition();
        // Datum position 0 is handled the same as 3, which later labels the waypoint JGD2011_R.
        if (datum == 0) {
            datum = 3;
        }

        // -2 adds a new waypoint, other indexes edit the selected one
        int selectedIndex = this.activity.selectedIndex;
        // -2 passes the size check for any list, so a new point is always appended. A non-negative
        // index must lie inside the list, and -1 or an out-of-range index goes straight to saving
        // the preference.
        if ((selectedIndex == -2 || selectedIndex >= 0)) {
            GpxDocument gpxDocument = this.activity.waypoints;
            if (selectedIndex < gpxDocument.size()) {
                Waypoint2 waypoint;
                if (this.activity.selectedIndex == -2) {
                    waypoint = new Waypoint2();
                    gpxDocument.add(waypoint);
                } else {
                    waypoint = (Waypoint2) gpxDocument.get(this.activity.selectedIndex);
                }

                // Type and transform code are reset on every save, so an edited point loses an
                // older code unless the plane-system branch sets it again.
                waypoint.coordTransformType = (short) type;
                waypoint.transformCode = 0;
                waypoint.name = name;
                // The memo field's text becomes the point number through NumberParser.toNumber.
                waypoint.pointNumber = NumberParser.toNumber(memo);

                if (type != 0) {
                    // Type 1 converts both fields from DMS form with
                    // CoordinateHelper.dmsToDegrees.
                    if (type == 1) {
                        latitude = CoordinateHelper.dmsToDegrees(latitude);
                        longitude = CoordinateHelper.dmsToDegrees(longitude);
                    } else if (type == 2) {
                        UtmToLatLon utmToLatLon = new UtmToLatLon();
                        // For type 2 the zone text is rebuilt as its leading digits, the rest of
                        // the zone and the two grid values. For example, zone "54S" with 500000
                        // and 3900000 gives "54 S 500000.0 3900000.0".
                        String trimmed = NumberParser.normalize(zoneText).trim();
                        String digits = NumberParser.leadingDigits(trimmed);
                        zoneText = digits + " " + trimmed.substring(digits.length()) + " " + latitude + " " + longitude;
                        utmToLatLon.latitude = 0.0d;
                        utmToLatLon.longitude = 0.0d;
                        String[] split = zoneText.split(" ");
                        // The conversion only runs when the split gives exactly four non-empty
                        // parts; otherwise the point gets latitude and longitude 0 from the preset
                        // fields. A zone with no letter, such as "54", leaves the second part
                        // empty and also skips it.
                        if (split.length == 4 && split[0].length() != 0 && split[1].length() != 0 && split[2].length() != 0 && split[3].length() != 0) {
                            utmToLatLon.convertToLatLon(Integer.parseInt(split[0]), split[1].toUpperCase(Locale.ENGLISH).charAt(0), Double.parseDouble(split[2]), Double.parseDouble(split[3]));
                        }
                        double convertedLatitude = utmToLatLon.latitude;
                        double convertedLongitude = utmToLatLon.longitude;
                        // The typed grid values are kept in gridX and gridY and the trimmed zone
                        // in utmZone, while latitude and longitude are replaced by the converted
                        // ones.
                        waypoint.gridX = latitude;
                        waypoint.gridY = longitude;
                        waypoint.utmZone = trimmed;
                        latitude = convertedLatitude;
                        longitude = convertedLongitude;
                    } else {
                        // Types above 2 are stored as coordTransformType 3 with plane system
                        // number type - 2, so position 5 gives system 3.
                        waypoint.coordTransformType = 3;
                        int systemNumber = type - 2;
                        waypoint.transformCode = (short) systemNumber;
                        UtmToLatLon geographic = GaussKrugerProjection.toGeographic(latitude, longitude, systemNumber);
                        double convertedLatitude = geographic.latitude;
                        double convertedLongitude = geographic.longitude;
                        waypoint.gridX = latitude;
                        waypoint.gridY = longitude;
                        latitude = convertedLatitude;
                        longitude = convertedLongitude;
                    }
                }

                // With the Japan geoid setting on, the geoid is initialised and sampled at the
                // converted position; otherwise geoidHeight stays 0.
                double geoidHeight = 0.0d;
                if (((GeoSettings) this.activity.stateHolder.extra).useJapanGeoid) {
                    CoordinateHelper coordinateHelper = this.activity.stateHolder;
                    coordinateHelper.initGeoid();
                    geoidHeight = coordinateHelper.getGeoidHeight(latitude, longitude);
                }
                // Height mode 0 subtracts the geoid height, so 50.0 with a geoid of 37.5 becomes
                // 12.5 before the offset is added.
                if (heightMode == 0) {
                    height -= geoidHeight;
                }

                // Position and heights are only written when satellites is 0 or less, so a point
                // with a positive count keeps its coordinates while its name, type and number
                // still change. ele includes the antenna offset, which is also stored on its own
                // in antennaHeightNote; SpinnerSelectListener subtracts it again.
                if (waypoint.satellites <= 0) {
                    waypoint.lat = latitude;
                    waypoint.lon = longitude;
                    waypoint.geoidHeight = geoidHeight;
                    waypoint.ele = height + offset;
                    waypoint.antennaHeightNote = offset;
                    if (((GeoSettings) this.activity.stateHolder.extra).useJapanGeoid) {
                        waypoint.geoidSystem = Waypoint2.GEOID_DEFAULT;
                    }
                    // Only datum 3 (which includes position 0) and datum 1 get a named label; any
                    // other value gives "Unknown".
                    waypoint.coordGeneration = datum == 3 ? "JGD2011_R" : datum == 1 ? "The current" : "Unknown";
                }

                // The list is refreshed only after a point is written. The selection is then reset
                // to -1, a value the index check above skips.
                this.activity.waypointAdapter.notifyDataSetChanged();
                this.activity.dataChanged = true;
                this.activity.selectedIndex = -1;
            }
        }

        // The height mode is stored as eleType even when no waypoint changed, but only when the
        // host's dialog is not null. commit writes it synchronously.
        int eleType = this.modeSpinner.getSelectedItemPosition();
        Dialog hostDialog = (AlertDialog) this.dialogHost.dialog;
        if (hostDialog != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(hostDialog.getContext()).edit();
            editor.putInt("eleType", eleType);
            editor.commit();
        }
    }
}
