/*
 * Kind-tagged holder with untyped slots whose meaning depends on kind: a request-line triple, or
 * the live state of the waypoint add/edit dialog. showWaypointDialog builds the dialog's form in
 * code and fills it from an existing waypoint. It hands the view references to
 * DiagnosticSpinnerListener and WayPointSaveListener, and keeps the zone row, the coordinate
 * helper and the dialog in store, extra and dialog so those listeners can reach them through this
 * holder. Each showing overwrites these fields, so one holder serves one dialog at a time.
 */
package e;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.diagnostic.DiagnosticSpinnerListener;
import app.gpx.Waypoint2;
import app.map.WayPointSaveListener;
import app.menu.CoordinateHelper;
import jp.garmerix.jaltetor.WayPointEditActivity;
import jp.garmerix.jaltetor.madoca.R;

/**
 * Small holders merged under one name, by kind.
 * Kind 1 (three strings): an NTRIP request line: extra the method, store the path ("/MOUNT"),
 * payload the protocol version.
 * Kind 11: the host of the waypoint add/edit dialog of WayPointEditActivity: store is the zone
 * row (shown for UTM only), extra the CoordinateHelper that converts the waypoint into the chosen
 * coordinate type, dialog the shown dialog. The coordinate-type spinner lists latitude/longitude,
 * DMS, UTM and the plane zones (DiagnosticSpinnerListener mode 1 refills the fields); OK saves
 * through WayPointSaveListener.
 */
public final class ConfigHolder {
    public final int kind;
    /**
     * Untyped slots: readers must cast according to kind, and a wrong cast fails only at run time.
     */
    public Object store;
    public Object extra;
    public Object payload;
    public Object dialog;

    public ConfigHolder(int kind) {
        this.kind = kind;
    }

    /**
     * Constructor that fixes kind 1; the arguments method, path, version go into extra, store,
     * payload in that order.
     */
    public ConfigHolder(String method, String path, String version) {
        this.kind = 1;
        this.extra = method;
        this.store = path;
        this.payload = version;
    }

    /**
     * Adds a caption and a single-line edit box to parent and returns the box; numeric allows a
     * sign and a decimal point, which the height and antenna fields need.
     */
    static EditText field(Activity activity, LinearLayout parent, String label, boolean numeric) {
        TextView title = new TextView(activity);
        title.setText(label);
        parent.addView(title);
        EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        if (numeric) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        parent.addView(edit);
        return edit;
    }

    /**
     * Adds a caption and a spinner over adapter; the drop-down layout is set here, so callers pass
     * a plain adapter.
     */
    static Spinner spinner(Activity activity, LinearLayout parent, String label, ArrayAdapter<String> adapter) {
        TextView title = new TextView(activity);
        title.setText(label);
        parent.addView(title);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(adapter);
        parent.addView(spinner);
        return spinner;
    }

    /**
     * Shows the dialog for a new waypoint (waypoint null) or for editing one; coordType is the
     * coordinate type to start with (0 lat/lon, 1 DMS, 2 UTM, 3 on plane zone coordType - 2).
     */
    public final void showWaypointDialog(Activity activity, Waypoint2 waypoint, int coordType) {
        WayPointEditActivity editor = (WayPointEditActivity) activity;
        // 16 dp converted to pixels: at density 2.0 this gives 32 px side padding and 16 px top
        // padding.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad / 2, pad, 0);

        EditText nameText = field(activity, root, "Name", false);
        EditText numberText = field(activity, root, "Point number", false);
        // Replaces the plain text type that field set: point numbers accept only unsigned whole
        // numbers.
        numberText.setInputType(InputType.TYPE_CLASS_NUMBER);

        ArrayAdapter<String> types = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        types.add(activity.getString(R.string.latlon_type_default));
        types.add("DMS(dddmmss.ssss)");
        types.add("UTM");
        // The item order fixes the positions that coordType and the type listener use, so the
        // plane zones start at position 3.
        types.addAll(activity.getResources().getStringArray(R.array.junitNum));
        Spinner typeSpinner = spinner(activity, root, "Coordinate Type", types);

        LinearLayout zoneRow = new LinearLayout(activity);
        zoneRow.setOrientation(LinearLayout.VERTICAL);
        EditText zoneText = field(activity, zoneRow, "UTM zone", false);
        root.addView(zoneRow);
        // The zone row is added before the coordinate fields, so it appears above them whenever it
        // is visible.
        this.store = zoneRow;

        // The coordinate captions are created without text and passed to the type listener, which
        // is the only code here that can fill them.
        TextView labelX = new TextView(activity);
        root.addView(labelX);
        EditText latitudeText = new EditText(activity);
        latitudeText.setSingleLine(true);
        latitudeText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        root.addView(latitudeText);
        TextView labelY = new TextView(activity);
        root.addView(labelY);
        EditText longitudeText = new EditText(activity);
        longitudeText.setSingleLine(true);
        // Copies the signed decimal type from the first coordinate box, so both boxes accept the
        // same input.
        longitudeText.setInputType(latitudeText.getInputType());
        root.addView(longitudeText);

        ArrayAdapter<String> heights = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        heights.addAll(activity.getResources().getStringArray(R.array.eleType));
        Spinner modeSpinner = spinner(activity, root, "Height", heights);
        EditText heightText = field(activity, root, "Height (m)", true);
        EditText offsetText = field(activity, root, "Antenna height (m)", true);

        ArrayAdapter<String> datums = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        datums.addAll(activity.getResources().getStringArray(R.array.positionInfo));
        Spinner datumSpinner = spinner(activity, root, "Coordinate generation", datums);

        // The kind 9 helper loads its settings from the activity's preferences before use, and it
        // is published in extra for the save listener.
        CoordinateHelper helper = new CoordinateHelper(9);
        ((app.layers.GeoSettings) helper.extra).loadPreferences(activity);
        this.extra = helper;

        if (waypoint != null) {
            nameText.setText(waypoint.name);
            numberText.setText(waypoint.pointNumber != 0 ? Integer.toString(waypoint.pointNumber) : "");
            // The height field shows stored ele minus the antenna height: ele 12.5 with antenna
            // 1.5 shows 11.0.
            heightText.setText(Double.toString(waypoint.ele - waypoint.antennaHeightNote));
            offsetText.setText(Double.toString(waypoint.antennaHeightNote));
            // For an existing waypoint the height mode always starts at its second entry.
            modeSpinner.setSelection(1);
            // Maps the stored generation name to a spinner position: JGD2011_R goes to 3, clamped
            // to the last entry when the list is shorter; 'The current' goes to 1; anything else
            // goes to 0.
            datumSpinner.setSelection(waypoint.coordGeneration.equals("JGD2011_R") ? Math.min(3, datums.getCount() - 1)
                    : waypoint.coordGeneration.equals("The current") ? 1 : 0);
        } else {
            // A new waypoint gets empty fields, and the coordinates are not filled in here.
            nameText.setText("");
            latitudeText.setText("");
            longitudeText.setText("");
        }
        // The listener is attached before the initial selection is set, so it sees the chosen type
        // when the spinner reports its selection.
        typeSpinner.setOnItemSelectedListener(new DiagnosticSpinnerListener(this, waypoint, latitudeText, longitudeText,
                zoneText, labelX, labelY, 1));
        // An out-of-range coordType, negative or past the zone list, falls back to 0; with 22
        // entries, coordType 22 would become 0.
        typeSpinner.setSelection(coordType >= 0 && coordType < types.getCount() ? coordType : 0);

        // Wrapped in a ScrollView so the long form can scroll inside the dialog.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(waypoint == null ? "New waypoint" : "Edit waypoint");
        builder.setView(scroll);
        // Cancel only closes the dialog; nothing in this holder is cleared.
        builder.setNegativeButton("Cancel", null);
        // The save listener gets every input view and this holder, through which it reaches the
        // helper, the zone row and the dialog.
        builder.setPositiveButton("OK", new WayPointSaveListener(this, latitudeText, longitudeText, heightText, offsetText,
                editor, nameText, numberText, typeSpinner, zoneText, modeSpinner, datumSpinner));
        AlertDialog shown = builder.create();
        // Stored before show, so the listeners can reach the dialog through the holder.
        this.dialog = shown;
        shown.show();
    }
}
