/*
 * Lets the user view and edit a list of waypoints loaded from the path in the "filename" intent
 * extra, and writes the document back as XML on pause once dataChanged is set. The ListView shows
 * one header row for the survey document info, then the waypoints, then an empty footer.
 * Long-pressing a row opens a multi-choice action mode whose checked waypoints can be deleted,
 * edited or shifted between coordinate generations using mesh correction parameters. Checking a
 * second waypoint appends a baseline row (bearing, distance, height difference, north and east
 * offsets) from the first checked one to a separate compute list. The options menu saves, runs an
 * ExportTask, and opens or shares the result through a FileProvider URI. In pick mode (intent
 * "mode" 1003), tapping a waypoint returns its XML to the caller instead of opening the edit
 * dialog.
 */
package jp.garmerix.jaltetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.internal.view.SupportMenu;

import export.ExportTask;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import e.ConfigHolder;

import app.ui2.WayPointAdapter;
import app.ui2.DialogClickListener;

import app.menu.CoordinateHelper;

import app.layers.GaussKrugerProjection;
import app.layers.DatumCorrection;
import app.layers.MeshTileManager;
import app.layers.LatLonToUtm;
import app.layers.PositionState;
import app.layers.GeoSettings;

import app.gpx.GpxDocument;
import app.gpx.Waypoint2;

import app.ui3.MultiCallbackHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import jp.garmerix.jaltetor.madoca.R;

import util.NumberParser;

import app.map.CharacterFilter;
import app.map.WaypointDialogController;
import app.map.SaveSettingsListener;
import app.map.SpinnerSelectListener;
import app.map.TextChangeWatcher;
import app.map.NumericInputFilter;

import app.diagnostic.ItemSelectListener;

import app.math.VectorMath;

/**
 * The activity is its own multi-choice listener, item-click listener and FAB click listener, so
 * all list selection and editing state lives in the fields below.
 */
public class WayPointEditActivity extends AppCompatActivity implements AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Its extra field is cast to GeoSettings, which onCreate fills from preferences and onClick
     * reads for the coordinate type of a new waypoint.
     */
    public final CoordinateHelper stateHolder = new CoordinateHelper(9);
    public ListView wpListView;
    /**
     * The waypoint document shared by the list adapter, the conversion code and saveChanges;
     * conversions change its waypoints in place.
     */
    public final GpxDocument waypoints = new GpxDocument();
    public WayPointAdapter waypointAdapter;
    public FloatingActionButton fab;
    public String fileName;
    public View headerView;
    /**
     * -1 means no waypoint dialog is pending, -2 is set by the FAB for a new waypoint, and any
     * other value is the waypoint index passed to editWaypoint.
     */
    public int selectedIndex = -1;
    /**
     * saveChanges writes the file only while this is true; the coordinate conversion in
     * onActionItemClicked sets it.
     */
    public boolean dataChanged = false;
    /**
     * Taken from the "scrollToEnd" extra and consumed by the first onResume, which clears it.
     */
    public boolean bMovingPos = false;
    public boolean pickMode = false;
    /**
     * Number of header views in wpListView; list positions minus this give waypoint indices.
     * onCreate sets it to 1 when it adds the header.
     */
    public int headerCount = 0;
    public String sessionName = "";

    @Override
    public void onClick(View v) {

        // Only the floating button is handled; other views passed here are ignored.
        if (v == fab) {
            // -2 tells later code that the dialog creates a new waypoint rather than editing an
            // existing one.
            selectedIndex = -2;
            final ConfigHolder dlg = new ConfigHolder(11);
            String newName = "";
            // Proposes a name from the last waypoint: if parseTrailingNumber returns n of zero or
            // more, newName becomes n + 1 as text, e.g. 12 gives "13".
            if (waypoints.size() > 0) {
                String name = waypoints.get(waypoints.size() - 1).name;
                int index = WaypointDialogController.parseTrailingNumber(name);
                if (index > -1) {
                    name = WaypointDialogController.stripTrailingNumber(name);
                    newName = Integer.toString(index + 1);
                }
            }
            // A latLonUnit of 3 is widened by jUnitNum, giving 3 + jUnitNum - 1, so jUnitNum 5
            // yields type 7; editWaypoint uses the same scheme with transformCode.
            GeoSettings settings = (GeoSettings) stateHolder.extra;
            int iCoordType = settings.latLonUnit;
            if (iCoordType == 3)
                iCoordType += settings.jUnitNum - 1;
            // A null waypoint is passed because no existing entry is being edited.
            dlg.showWaypointDialog(this, null, iCoordType);
        }
    }

    /**
     * Each element is a String[6] row: pair name, bearing, horizontal distance, height difference,
     * north offset, east offset. onCreateActionMode clears it.
     */
    public final ArrayList computeRows = new ArrayList();

    /**
     * Its showCheckBoxes flag is reused as the angle/distance versus north/east display switch; it
     * is stored as "valueTypeAngle".
     */
    public WayPointAdapter computeAdapter;
    public LinearLayout lyCompute;
    /**
     * Waypoint index of the first item checked in the current action mode; every baseline row
     * starts there. onDestroyActionMode resets it to -1.
     */
    public int firstPos = -1;

    @Override
    public final void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
        // Converts the list position to a waypoint index, e.g. list position 3 with one header
        // becomes waypoint 2.
        i -= headerCount;
        // Only the first in-range check of a session becomes the origin; later checks keep it.
        if (firstPos == -1 && b && i < waypoints.size())
            firstPos = i;
        // The header (-1) or the footer (equal to size) cannot be checked, so touching either ends
        // the whole action mode.
        if (i < 0 || i >= waypoints.size()) {
            //ポジションが範囲外
            actionMode.finish();
            return;
        }
        waypoints.get(i).setChecked(b);
        // Edit acts on a single waypoint, so it is offered only when exactly one is checked.
        menuItemEdit.setVisible(countChecked() == 1);

        //リスト内に２つ以上チェックを受けたら、測量
        if (b && countChecked() > 1 && firstPos >= 0 && firstPos < waypoints.size()) {
            lyCompute.setVisibility(View.VISIBLE);
            Waypoint2 pos1 = waypoints.get(firstPos);
            Waypoint2 pos2 = waypoints.get(i);
            // Waypoints tagged with different coordGeneration strings are still compared, but a
            // warning toast follows the new row.
            boolean sameCoordType = pos1.coordGeneration.equals(pos2.coordGeneration);

            float result[] = new float[2];
            // distanceBetween puts the distance in metres into result[0] and the initial bearing
            // in degrees, from -180 to 180, into result[1]; negative bearings are shifted by 360
            // below, so -90 becomes 270.00°.
            Location.distanceBetween(pos1.lat, pos1.lon, pos2.lat, pos2.lon, result);

            // Index order matches the row layout described for computeRows.
            String resultStr[] = new String[6];
            resultStr[0] = String.format("%s-%s", pos1.name, pos2.name);
            //角度
            resultStr[1] = String.format("%.2f°", result[1] < 0 ? result[1] + 360 : result[1]);
            //距離
            resultStr[2] = String.format("%.3f", result[0]);
            //比高
            resultStr[3] = String.format("%.3f", pos2.ellipsoidHeight() - pos1.ellipsoidHeight());

            // 北向きの差(y)
            result = new float[1];
            // North offset: the distance along pos1's meridian to pos2's latitude, made negative
            // when pos2 lies south, e.g. 111 m south gives "-111.000".
            Location.distanceBetween(pos1.lat, pos1.lon, pos2.lat, pos1.lon, result);
            result[0] = pos2.lat - pos1.lat >= 0 ? result[0] : -result[0];
            resultStr[4] = String.format("%.3f", result[0]);

            // 東の差(x)
            result = new float[1];
            // East offset: the distance along pos1's parallel to pos2's longitude, made negative
            // when pos2 lies west.
            Location.distanceBetween(pos1.lat, pos1.lon, pos1.lat, pos2.lon, result);
            result[0] = pos2.lon - pos1.lon >= 0 ? result[0] : -result[0];
            resultStr[5] = String.format("%.3f", result[0]);

            // Rows accumulate during one action mode and are only cleared when a new mode is
            // created.
            computeRows.add(resultStr);
            computeAdapter.notifyDataSetChanged();

            if (!sameCoordType) {
                Toast.makeText(this, R.string.wp_comare_warning, Toast.LENGTH_SHORT).show();
            }
        }
        // Redraws the waypoint list so the changed check state shows.
        waypointAdapter.notifyDataSetChanged();

    }

    // Called when the user selects a contextual menu item
    @Override
    public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Item ids are those added in onCreateActionMode: 1 delete, 2 edit, 3 to current, 4 to
        // JGD2011, 20 the conversion submenu.
        int id = menuItem.getItemId();
        final GpxDocument wpts = waypoints;
        switch (id) {
            case 1:
                // Builds the confirmation text from checked names, last to first; nothing is
                // removed here, the DialogClickListener receives code 3 and the action mode.
                String msg = "Waypoint\n";
                for (int i = wpts.size() - 1; i >= 0; i--) {
                    if (wpts.get(i).isChecked()) {
                        msg += wpts.get(i).name + " ";
                    }
                }
                VectorMath.showConfirmDialog(this, msg, new DialogClickListener(this, 3, actionMode), null);
                return true;
            case 2:
                // Edits only the first checked waypoint; the edit item is visible only when one is
                // checked.
                for (int i = 0; i < wpts.size(); i++) {
                    if (wpts.get(i).isChecked()) {
                        editWaypoint(i);
                        break;
                    }
                }
                // Closing the mode also unchecks every waypoint through onDestroyActionMode.
                actionMode.finish(); // Action picked, so close the CAB
                return true;
            case 3:
            case 4: {
                for (int i = 0; i < wpts.size(); i++) {
                    // Skips waypoints already in the target generation: for id 4 those containing
                    // "JGD2011_R", for id 3 those containing "The current".
                    if (wpts.get(i).isChecked() && (id == 4 && wpts.get(i).coordGeneration.indexOf("JGD2011_R") == -1 || id == 3 && wpts.get(i).coordGeneration.indexOf("The current") == -1)) {
                        Waypoint2 wpt = wpts.get(i);
                        boolean current = id == 3;
                        // Fetched per waypoint; when it is null the waypoint is left unchanged.
                        MeshTileManager meshTableCurrent = MeshTileManager.getInstance(this);
                        if (null == meshTableCurrent)
                            continue;
                        // Works on a copy of latitude, longitude and height so a failed lookup
                        // leaves the waypoint untouched.
                        double dparm[] = {wpt.lat, wpt.lon, wpt.ele};
                        DatumCorrection tbl = new DatumCorrection();
                        //基準点座標系からの変換のときは、基準点位置から変換パラメータを求める
                        if (current && wpt.coordGeneration.equals(
                                "JGD2011_B")) {
                            // For a move to current from "JGD2011_B", parameters are looked up at
                            // the base station's geodetic position instead of the waypoint's; a
                            // missing base station or failed lookup only skips this waypoint.
                            if (null == wpt.baseStation) {
                                Toast.makeText(this, "Can not convert base station position", Toast.LENGTH_LONG).show();
                                continue;
                            }
                            // Lookup uses the waypoint time in milliseconds and fills tbl; false
                            // means no parameters for that place and time.
                            if (!meshTableCurrent.lookupPoint(wpt.baseStation.geodetic[0], wpt.baseStation.geodetic[1], wpt.time.getTime(), tbl)) {
                                Toast.makeText(this, "Can not convert base station position", Toast.LENGTH_LONG).show();
                                continue;
                            }
                        } else if (!meshTableCurrent.lookupPoint(wpt.lat, wpt.lon, wpt.time.getTime(), tbl)) {
                            Toast.makeText(this, "Can not find semi dynamic parameter", Toast.LENGTH_LONG).show();
                            continue;
                        }
                        // Toward JGD2011 the table's correct methods adjust latitude and longitude
                        // and the height offset is subtracted; toward current the raw offsets are
                        // added.
                        if (!current) {
                            dparm[0] = tbl.correctLatitude(dparm[0]);
                            dparm[1] = tbl.correctLongitude(dparm[1]);
                            dparm[2] -= tbl.heightOffset / 100000.0;
                        } else {
                            // Offsets are scaled by 1/100000 and then by 1/3600 into degrees, e.g.
                            // 36000 gives 0.36 then 0.0001 degrees.
                            dparm[0] += tbl.latOffset / 100000.0 / 3600.0;
                            dparm[1] += tbl.lonOffset / 100000.0 / 3600.0;
                            // The height offset is scaled by 1/100000 only, e.g. 5000 gives 0.05.
                            dparm[2] += tbl.heightOffset / 100000.0;
                        }
                        //平面直角に変換
                        if (wpt.coordTransformType == 2 /*UTM*/) {
                            LatLonToUtm utm = new LatLonToUtm();
                            utm.convertFromLatLon(dparm[0], dparm[1]);
                            wpt.gridX = utm.easting;
                            wpt.gridY = utm.northing;
                            // Zone number followed by the upper-cased band letter, e.g. zone 54
                            // and band 's' give "54S".
                            wpt.utmZone = String.format("%d%C", utm.zone, utm.band);
                        } else {
                            // Any type other than 2 goes through the Gauss-Krüger plane projection
                            // selected by transformCode.
                            double[] gk = GaussKrugerProjection.toPlane(dparm[0], dparm[1], wpt.transformCode);
                            wpt.gridX = gk[0];
                            wpt.gridY = gk[1];
                        }

                        // Position is written back only after the grid values, and only when every
                        // lookup succeeded.
                        wpt.lat = dparm[0];
                        wpt.lon = dparm[1];
                        wpt.ele = dparm[2];
                        // The new tag makes the filter above skip this waypoint on a repeated
                        // conversion to the same target.
                        wpt.coordGeneration = current ? "The current" : "JGD2011_R";
                    }
                }
                // Set even when every checked waypoint was skipped, so the next saveChanges
                // rewrites the file.
                dataChanged = true;
                waypointAdapter.notifyDataSetChanged();
                actionMode.finish();
                return true;
            }
            // 20 is the conversion submenu; opening it enables each target according to the
            // checked waypoints.
            case 20:
            case 30: {
                // 選択中の座標系に応じて変換メニューを有効にする
                boolean canToJgd2011 = false;
                boolean canToCurrent = false;
                for (int i = 0; i < wpts.size(); i++) {
                    if (wpts.get(i).isChecked()) {
                        // A generation containing "JGD" enables conversion to current; any other
                        // generation enables conversion to JGD2011.
                        if (wpts.get(i).coordGeneration.indexOf("JGD") >= 0) {
                            canToCurrent = true;
                        } else {
                            wpts.get(i).coordGeneration.indexOf("Current");
                            canToJgd2011 = true;
                        }
                    }
                }
                menuItemToJgd2011.setEnabled(canToJgd2011);
                menuItemToCurrent.setEnabled(canToCurrent);
                return true;
            }
        }

        // Unknown ids are still reported as handled.
        return true;
    }

    /**
     * Set in onCreateActionMode and used only while that action mode is alive.
     */
    public MenuItem menuItemEdit;
    public MenuItem menuItemToJgd2011;
    public MenuItem menuItemToCurrent;

    // Called when action mode is first created. The menu supplied
    // will be used to generate action buttons for the action mode
    @Override
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

        // Hides the add button and shows row checkboxes while items are being selected.
        fab.setVisibility(View.INVISIBLE);
        waypointAdapter.showCheckBoxes = true;
        // Ids here must match the cases in onActionItemClicked.
        MenuItem item = menu.add(10, 1, 1, R.string.delete);
        item.setIcon(android.R.drawable.ic_menu_delete);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(10, 2, 1, R.string.edit);
        menuItemEdit = item;
        item.setIcon(android.R.drawable.ic_menu_edit);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Submenu id 20 is the one onActionItemClicked uses to refresh the enabled state of the
        // two conversion items.
        SubMenu subMenu = menu.addSubMenu(1, 20, 20, R.string.wp_coord_change);
        subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // Order value 3 puts "to JGD2011" (id 4) above "to current" (id 3).
        item = subMenu.add(1, 4, 3, R.string.wp_coord_to_jgd2011);
        menuItemToJgd2011 = item;
        item = subMenu.add(1, 3, 4, R.string.wp_coord_to_current);
        menuItemToCurrent = item;
        // Clears baseline rows left from the previous selection session.
        computeRows.clear();
        computeAdapter.notifyDataSetChanged();
        return true;
    }

    // Called when an action mode is about to be exited and
    // destroyed
    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
        // Undoes onCreateActionMode and unchecks every waypoint so the next session starts with no
        // checks and no origin.
        fab.setVisibility(View.VISIBLE);
        waypointAdapter.showCheckBoxes = false;
        for (int i = 0; i < waypoints.size(); i++)
            waypoints.get(i).setChecked(false);
        lyCompute.setVisibility(View.GONE);
        firstPos = -1;
    }

    // Called each time the action mode is shown. Always called after onCreateActionMode, but
    // may be called multiple times if the mode is invalidated.
    @Override
    public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // The mode is shown only while at least one waypoint is checked.
        return countChecked() > 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_way_point_edit);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        LinearLayout lyValueType = findViewById(R.id.lyValueType);
        // Long-pressing this layout opens the context menu that switches the compute display mode.
        registerForContextMenu(lyValueType);

        wpListView = findViewById(R.id.listView);
        View en = getLayoutInflater().inflate(R.layout.listview_null_footer, null);
        // Footer and header are both added before setAdapter below.
        wpListView.addFooterView(en);
        // Must match the one header view added next; position arithmetic in both list callbacks
        // depends on it.
        headerCount = 1;
        headerView = getLayoutInflater().inflate(R.layout.listview_wp_header, null);
        wpListView.addHeaderView(headerView);
        // Long-press starts an ActionMode whose callbacks are this activity's
        // MultiChoiceModeListener methods.
        wpListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        wpListView.setMultiChoiceModeListener(this);
        wpListView.setOnItemClickListener(this);

        ((GeoSettings) stateHolder.extra).loadPreferences(this);
        Intent intent = getIntent();
        if (intent.hasExtra("filename")) {
            // A loading failure is reported and the activity closes, so the file is never
            // rewritten from a partial document. The title is set only when loading succeeds.
            try {
                fileName = intent.getStringExtra("filename");
                waypoints.loadFile(fileName, false);
                File downFile = new File(fileName);
                getSupportActionBar().setTitle(downFile.getName());
            } catch (Exception ex) {
                // A null exception message is shown as an empty string.
                String msg = ex.getMessage() != null ? ex.getMessage() : "";
                Toast.makeText(this, fileName + "\nError is occured.\n" + msg, Toast.LENGTH_LONG).show();
                // finish() does not return from onCreate, so the views below are still set up.
                finish();
            }
        }
        if (intent.hasExtra("scrollToEnd")) {
            bMovingPos = intent.getBooleanExtra("scrollToEnd", false);
        }
        if (intent.hasExtra("mode")) {
            // Only mode 1003 enables pick mode; any other value leaves it off.
            pickMode = intent.getIntExtra("mode", 0) == 1003;
        }
        // The pick-mode title replaces the file-name title.
        if (pickMode) {
            getSupportActionBar().setTitle(R.string.pref_select_base_point_title);
        }

        waypointAdapter = new WayPointAdapter(this, waypoints);
        wpListView.setAdapter(waypointAdapter);

        lyCompute = findViewById(R.id.lyCompute);
        ListView lst = findViewById(R.id.lstCompute);
        computeAdapter = new WayPointAdapter(this, computeRows);
        lst.setAdapter(computeAdapter);
        lyCompute.setVisibility(View.GONE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the saved display mode, defaulting to bearing and distance; onStop writes it
        // back.
        computeAdapter.showCheckBoxes = prefs.getBoolean("valueTypeAngle", true);
        computeAdapter.notifyDataSetChanged();
        updateValueTypeTitles(computeAdapter.showCheckBoxes);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar)
            actionBar.setDisplayHomeAsUpEnabled(true);
        // Fills the header row from the document's survey info, or hides its content when that
        // info is disabled.
        bindDocumentInfo(headerView);
    }


    @Override
    public final void onItemClick(AdapterView parentView, View childView, int position, long id) {
        // After removing the header offset, -1 is the header row and size() is the footer.
        position -= headerCount;
        if (position == -1) {
            //ドキュメントヘッダーの場合
            PositionState sv = waypoints.getSurvey();
            // Survey info is seeded once from preferences and the file name; enabling it below
            // keeps later taps from overwriting it.
            if (!sv.enabled) {
                SharedPreferences mState = PreferenceManager.getDefaultSharedPreferences(getApplication());
                sv = waypoints.getSurvey();
                //ファイル名から日付を判別
                String str = NumberParser.getFileTitle(fileName);
                // If the file title has at least 11 characters and its first 10 parse as a date,
                // the subtitle becomes the day of year plus "-", e.g. 1 February gives "32-"; an
                // unparsable date uses the whole title.
                if (str.length() >= 11) {
                    Calendar cl = NumberParser.parseDate(str.substring(0, 10));
                    if (null != cl) {
                        String s = Integer.toString(cl.get(Calendar.DAY_OF_YEAR)) + "-";
                        sv.subtitle = s;
                    } else
                        sv.subtitle = str;
                    sv.visible = true;
                }

                // Each field falls back to the default shown when the preference is absent.
                sv.type = mState.getString("SURVEY_RTK_TYPE", "RTK");
                sv.mode = mState.getString("SURVEY_RTK_ANALYSISMODE", "");
                sv.count = mState.getInt("SURVEY_RTK_STARTNUMBER", 300);
                sv.unit = mState.getString("SURVEY_ROVER_RECEIVER_NAME", "DG-PRO1RWS");
                sv.source = mState.getString("SURVEY_ROVER_RECEIVER_NUM", "");
                sv.label = mState.getString("SURVEY_ROVER_ANTENNA", "");
                sv.code = mState.getString("SURVEY_REF_POSNUM", "");
                sv.prefix = mState.getString("SURVEY_REF_POSNAME", "");
                sv.tag = mState.getString("SURVEY_REF_RECEIVER_NUM", "");
                sv.suffix = mState.getString("SURVEY_REF_RECEIVER_NAME", "");
                sv.note = mState.getString("SURVEY_REF_ANTENNA", "");
                sv.accuracy = mState.getFloat("SURVEY_REF_DATA_INTEVAL", 1);
                sv.quality = (short) mState.getInt("SURVEY_REF_MIN_ELE", 15);
                // Runs after quality is loaded and before enabled is set.
                sv.normalizeQuality();
                sv.enabled = true;
            }
            sv = waypoints.getSurvey();
            // The session name is always taken from the survey subtitle, seeded or not.
            sessionName = sv.subtitle;

            // Holds the antenna spinner in holder and the dialog in payload so the listeners below
            // can reach both.
            MultiCallbackHandler waypointInfoDialog = new MultiCallbackHandler(0x18);


            // isAnotherStation stays true unless the first waypoint has a base station with all
            // three geodetic values non-zero and samePositions returns true for it.
            boolean isAnotherStation = true;
            if (waypoints.size() != 0 && (null != waypoints.get(0).baseStation)
                    && waypoints.get(0).baseStation.geodetic[0] != 0
                    && waypoints.get(0).baseStation.geodetic[1] != 0
                    && waypoints.get(0).baseStation.geodetic[2] != 0)
                isAnotherStation = !waypoints.samePositions(waypoints.get(0).baseStation);

            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.wp_document_dialog, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
            builder.setCancelable(true);

            final EditText edtWorkerName = view.findViewById(R.id.edtWorkerName);
            final EditText edtSessionName = view.findViewById(R.id.edtSessionName);
            final Spinner edtRtkType = view.findViewById(R.id.spnRtkType);
            final EditText edtAnalysisMode = view.findViewById(R.id.edtrtkAnalysisMode);
            final EditText edtStartNumber = view.findViewById(R.id.edtStartNumber);
            final EditText edtRoverReceiverName = view.findViewById(R.id.edtRoverReceiverName);
            final EditText edtRoverReceiver = view.findViewById(R.id.edtRoverReceiver);
            final EditText edtRoverAntenna = view.findViewById(R.id.edtRoverAntenna);
            final EditText edtRefPosNumber = view.findViewById(R.id.edtRefPosNumber);
            final EditText edtRefPosName = view.findViewById(R.id.edtRefPosName);
            final EditText edtReceiverName = view.findViewById(R.id.edtReceiverName);
            final EditText edtReceiver = view.findViewById(R.id.edtReceiver);
            final EditText edtAntenna = view.findViewById(R.id.edtAntenna);
            final EditText edtInterval = view.findViewById(R.id.edtInterval);
            final EditText edtMinEle = view.findViewById(R.id.edtMinEle);

            waypointInfoDialog.holder = view.findViewById(R.id.spnAntennaName);
            final EditText edtAntennaConst = view.findViewById(R.id.antennaConst);
            final EditText edtAntennaBottom = view.findViewById(R.id.antennaBottom);
            final TextView edtAntennaHeight = view.findViewById(R.id.edtAntennaHeight);
            SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // The antenna constant and measured height start from preferences and accept input
            // only through NumericInputFilter; the same filter array serves both fields.
            edtAntennaConst.setText(Float.toString(shp.getFloat("NAVI_WAYPOINT_ANT_CONST", 0)));
            InputFilter[] f = new InputFilter[1];
            f[0] = new NumericInputFilter();
            edtAntennaConst.setFilters(f);
            edtAntennaBottom.setText(Float.toString(shp.getFloat("NAVI_WAYPOINT_ANT_MESURE", 0)));
            edtAntennaBottom.setFilters(f);

            // Each watcher is given the other field and the height view, so editing either value
            // updates the shown antenna height.
            edtAntennaBottom.addTextChangedListener(new TextChangeWatcher(waypointInfoDialog, edtAntennaConst, edtAntennaHeight, 1));
            edtAntennaConst.addTextChangedListener(new TextChangeWatcher(waypointInfoDialog, edtAntennaBottom, edtAntennaHeight, 1));

            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item);
            String[] pantenna = getResources().getStringArray(R.array.allAntenna);
            adapter.clear();
            adapter.addAll(pantenna);
            ((Spinner) waypointInfoDialog.holder).setAdapter(adapter);
            ((Spinner) waypointInfoDialog.holder).setOnItemSelectedListener(new SpinnerSelectListener(waypointInfoDialog, this, view, 1));

            // The preference values set above are replaced here by the document's longitude and
            // altitude fields.
            edtAntennaBottom.setText(Double.toString(sv.longitude));
            edtAntennaConst.setText(Double.toString(sv.altitude));
            int i;
            String desc = sv.description;
            // Linear search for the stored antenna description among the resource names.
            for (i = 0; i < pantenna.length; i++) {
                if (pantenna[i].equals(desc))
                    break;
            }
            // 見つからない場合は2番目の項目を選択
            if (i >= pantenna.length)
                i = 1;
            ((Spinner) waypointInfoDialog.holder).setSelection(i);

            // The same views fetched again; these references are what the OK listener receives.
            final TextView edtAntennaPos = view.findViewById(R.id.edtAntennaHeight);
            final EditText edtAntennaBottom2 = view.findViewById(R.id.antennaBottom);
            final EditText edtAntennaConst2 = view.findViewById(R.id.antennaConst);

            ArrayAdapter<CharSequence> adpt = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
            LinearLayout llyRefPos;
            llyRefPos = view.findViewById(R.id.lyRefAntenna);
            // Session names go through CharacterFilter(1) and are cut at 25 characters.
            edtSessionName.setFilters(new InputFilter[]{new CharacterFilter(1), new InputFilter.LengthFilter(25)});

            String types[] = getResources().getStringArray(R.array.rtkType);
            adpt.addAll(types);
            adpt.setDropDownViewResource(R.layout.spinner_dropdown_item);
            edtRtkType.setAdapter(adpt);
            edtWorkerName.setText(sv.title);
            edtSessionName.setText(sv.subtitle);
            edtAnalysisMode.setText(sv.mode);
            edtStartNumber.setText(Integer.toString(sv.count));
            edtRoverReceiverName.setText(sv.unit);
            edtRoverReceiver.setText(sv.source);
            edtRoverAntenna.setText(sv.label);
            edtRefPosNumber.setText(sv.code);
            edtRefPosName.setText(sv.prefix);
            edtReceiverName.setText(sv.suffix);
            edtReceiver.setText(sv.tag);
            edtAntenna.setText(sv.note);
            edtInterval.setText(Double.toString(sv.accuracy));
            edtMinEle.setText(Short.toString(sv.quality));

            edtRtkType.setOnItemSelectedListener(new ItemSelectListener(waypointInfoDialog, llyRefPos, edtRefPosNumber, edtRefPosName, this, view));

            // With a matching base station the stored RTK type is selected, falling back to index
            // 0 when it is not in the list.
            if (!isAnotherStation) {
                int ii = 0;
                for (i = 0; i < types.length; i++) {
                    if (sv.type.equals(types[i])) {
                        ii = i;
                        break;
                    }
                }
                edtRtkType.setSelection(ii);
            } else {
                // Otherwise the type is fixed at index 2 and the spinner is disabled.
                edtRtkType.setSelection(2);
                edtRtkType.setEnabled(false);
            }
            edtRtkType.requestFocus();
            // Called once directly so the dialog reflects the initial antenna selection before any
            // spinner event.
            waypointInfoDialog.onAntennaSelected(this, view, ((Spinner) waypointInfoDialog.holder).getSelectedItemPosition());
            builder.setTitle("ヘッダー情報");
            builder.setView(view).setCancelable(true);
            builder.setNegativeButton("Cancel", null);
            // Only OK copies the fields into sv; Cancel closes without changes.
            builder.setPositiveButton("OK", new SaveSettingsListener(waypointInfoDialog, sv, edtSessionName, edtWorkerName, edtRtkType, edtAnalysisMode, edtStartNumber, edtRoverReceiverName, edtRoverReceiver, edtRoverAntenna, edtRefPosNumber, edtRefPosName, edtReceiverName, edtReceiver, edtAntenna, edtInterval, edtMinEle, edtAntennaBottom2, edtAntennaConst2, edtAntennaPos, this));
            Dialog dialog = builder.create();
            waypointInfoDialog.payload = dialog;
            // 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN, so the keyboard stays closed when the dialog
            // opens.
            dialog.getWindow().setSoftInputMode(3);
            ((AlertDialog) waypointInfoDialog.payload).show();

        } else if (position >= 0 && position < waypoints.size()) {
            try {

                // In pick mode the file name and the tapped waypoint's XML go back to the caller
                // with RESULT_OK.
                if (this.pickMode) {
                    Intent intent = new Intent();
                    intent.putExtra("filename", fileName);
                    intent.putExtra("Waypoint", waypoints.get(position).toXml(""));
                    this.setResult(Activity.RESULT_OK, intent);
                    this.finish();
                } else {
                    editWaypoint(position);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies survey info into the header row; it returns early when the info is disabled.
     */
    public final void bindDocumentInfo(View view) {
        final PositionState documentInfo = waypoints.getSurvey();
        LinearLayout lyContent = (LinearLayout) view.findViewById(R.id.lyContent);
        if (documentInfo.enabled) {
            //ドキュメント表示機能が有効な場合
            lyContent.setVisibility(View.VISIBLE);
        } else {
            //ドキュメント表示機能が無効な場合
            lyContent.setVisibility(View.GONE);
            return;
        }

        final TextView txtRtkType = (TextView) view.findViewById(R.id.txtRtkType);
        final TextView txtRtkAnalysisMode = (TextView) view.findViewById(R.id.txtrtkAnalysisMode);
        final TextView txtStartNumber = (TextView) view.findViewById(R.id.txtStartNumber);
        final TextView txtRoverReceiverName = (TextView) view.findViewById(R.id.txtRoverReceiverName);
        final TextView txtRoverReceiver = (TextView) view.findViewById(R.id.txtRoverReceiver);
        final TextView txtRoverAntenna = (TextView) view.findViewById(R.id.txtRoverAntenna);
        final TextView txtRefPosNumber = (TextView) view.findViewById(R.id.txtRefPosNumber);
        final TextView txtRefPosName = (TextView) view.findViewById(R.id.txtRefPosName);
        final TextView txtReceiverName = (TextView) view.findViewById(R.id.txtReceiverName);
        final TextView txtReceiver = (TextView) view.findViewById(R.id.txtReceiver);
        final TextView txtAntenna = (TextView) view.findViewById(R.id.txtAntenna);
        final TextView txtInterval = (TextView) view.findViewById(R.id.txtInterval);
        final TextView txtMinEle = (TextView) view.findViewById(R.id.txtMinEle);
        final TextView txtAntennaHeight = (TextView) view.findViewById(R.id.txtAntennaHeight);

        txtRtkType.setText(documentInfo.type);
        txtRtkAnalysisMode.setText(documentInfo.mode);
        txtStartNumber.setText(Integer.toString(documentInfo.count));
        txtRoverReceiverName.setText(documentInfo.unit);
        txtRoverReceiver.setText(documentInfo.source);
        txtRoverAntenna.setText(documentInfo.label);
        txtRefPosNumber.setText(documentInfo.code);
        txtRefPosName.setText(documentInfo.prefix);
        txtReceiverName.setText(documentInfo.suffix);
        txtReceiver.setText(documentInfo.tag);
        txtAntenna.setText(documentInfo.note);
        // Zero interval, elevation and antenna height are shown as empty text rather than "0".
        txtInterval.setText(documentInfo.accuracy > 0 ? Double.toString(documentInfo.accuracy) : "");
        txtMinEle.setText(documentInfo.quality > 0 ? Short.toString(documentInfo.quality) : "");
        txtAntennaHeight.setText(documentInfo.latitude != 0. ? Double.toString(documentInfo.latitude) : "");
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        // Group dividers are enabled through the support interface, or natively from API 28.
        if (menu instanceof SupportMenu) {
            ((SupportMenu) menu).setGroupDividerEnabled(true);
        } else if (Build.VERSION.SDK_INT >= 28) {
            menu.setGroupDividerEnabled(true);
        }
        // Both submenus use id 40; the items carry the ids handled in onOptionsItemSelected (9 and
        // 10 show, 42 and 43 share).
        SubMenu sub1 = menu.addSubMenu(1, 40, 1, R.string.menu_show);
        sub1.add(1, 9, 1, R.string.syubo).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        sub1.add(1, 10, 2, R.string.kibo).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        sub1 = menu.addSubMenu(1, 40, 1, R.string.share);
        MenuItem item = sub1.add(1, 42, 1, R.string.syubo);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        item.setIcon(android.R.drawable.ic_menu_share);
        item = sub1.add(1, 43, 2, R.string.kibo);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        item.setIcon(android.R.drawable.ic_menu_share);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuItem item;
        // Ids 0 and 1 match onContextItemSelected; the checks mirror the current display mode.
        item = menu.add(0,
                0, 1, "Angle Dist Up");
        item.setChecked(computeAdapter.showCheckBoxes);
        item = menu.add(0,
                1, 1, "North East Up");
        item.setChecked(!computeAdapter.showCheckBoxes);

        super.onCreateContextMenu(menu, v, menuInfo);
    }


    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // Sets the display mode; any other id leaves it as is but still refreshes the titles.
        switch (item.getItemId()) {
            case 0:
                computeAdapter.showCheckBoxes = true;
                computeAdapter.notifyDataSetChanged();
                break;
            case 1:
                computeAdapter.showCheckBoxes = false;
                computeAdapter.notifyDataSetChanged();
                break;
        }
        updateValueTypeTitles(computeAdapter.showCheckBoxes);
        computeAdapter.notifyDataSetChanged();
        return super.onContextItemSelected(item);
    }

    /**
     * Column titles follow the mode: true shows bearing and horizontal distance, false shows north
     * and east.
     */
    public final void updateValueTypeTitles(boolean showAngle) {
        TextView txtAngleTitle = (TextView) (findViewById(R.id.txtAngleTitle));
        TextView txtDistTitle = (TextView) (findViewById(R.id.txtDistTitle));
        if (showAngle) {
            txtAngleTitle.setText("Angle");
            txtDistTitle.setText("Dist Hor");
        } else {
            txtAngleTitle.setText("North");
            txtDistTitle.setText("East");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Scrolls toward the end once; bMovingPos is cleared so later resumes keep the user's
        // scroll position.
        if (bMovingPos && waypoints.size() > 0) {
            wpListView.setSelectionFromTop(waypoints.size() - 1, 0);
        }
        bMovingPos = false;
    }

    @Override
    public final void onStop() {
        super.onStop();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = prefs.edit();
        // 表示状態を保存する
        ed.putBoolean("valueTypeAngle", computeAdapter.showCheckBoxes);
        // commit() writes synchronously before the activity stops.
        ed.commit();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Every pause writes the document when dataChanged is set.
        saveChanges();
    }

    /**
     * Rescans every waypoint per call, so the checked-state callback does several full passes per
     * check.
     */
    public final int countChecked() {
        int count = 0;
        for (int i = 0; i < waypoints.size(); i++)
            if (waypoints.get(i).isChecked())
                count++;
        return count;
    }

    public final void editWaypoint(int position) {
        // Records the index being edited before the dialog opens.
        selectedIndex = position;
        final ConfigHolder dlg = new ConfigHolder(11);
        Waypoint2 wp = waypoints.get(position);
        String name = wp.name;
        int iCoordType = wp.coordTransformType;
        // Type 3 is widened by transformCode, e.g. transformCode 9 gives 11.
        if (iCoordType == 3)
            iCoordType += wp.transformCode - 1;
        dlg.showWaypointDialog(this, wp, iCoordType);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Each export first saves pending changes; the boolean passed to ExportTask separates the
        // two variants. An exception with a message is shown as a toast.
        try {
            switch (item.getItemId()) {
                case 9:
                    saveChanges();
                    openExportedFile(new ExportTask(this, false));
                    break;
                case 10:
                    saveChanges();
                    openExportedFile(new ExportTask(this, true));
                    break;
                case 42:
                    saveChanges();
                    shareExportedFile(new ExportTask(this, false));
                    break;
                case 43:
                    saveChanges();
                    shareExportedFile(new ExportTask(this, true));
                    break;
                case android.R.id.home:
                    this.onBackPressed();
                    break;
            }
        } catch (Exception ev) {
            if (ev.getMessage() != null)
                Toast.makeText(this, ev.getMessage(), Toast.LENGTH_LONG).show();
            return true;
        }

        return true;
    }

    public final void openExportedFile(ExportTask exportTask) throws Exception {
        File file;
        // prepareFile gets the document's file; when it returns a file, the document is reloaded
        // from fileName.
        if (null != (file = exportTask.prepareFile(new File(fileName)))) {
            // 出力後に元ファイルを読み直す
            if (!fileName.equals(""))
                waypoints.loadFile(fileName, false);
        }
        // The authority is the package name plus ".provider"; the read grant lets the viewing app
        // open the URI.
        Uri contentUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW, contentUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    public final void shareExportedFile(ExportTask exportTask) throws Exception {
        File file;
        // Same preparation and reload as openExportedFile.
        if (null != (file = exportTask.prepareFile(new File(fileName)))) {
            // 出力後に元ファイルを読み直す
            if (!fileName.equals(""))
                waypoints.loadFile(fileName, false);
        }
        Uri contentUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", file);
        ArrayList<Uri> files = new ArrayList<>();

        files.add(contentUri);
        // A one-element list is sent with ACTION_SEND_MULTIPLE as text/html through a chooser.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

        share.setType("text/html");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(share, "Share html file"));
    }

    public final void saveChanges() {
        // Nothing is written while dataChanged is false; it is not reset here, so later pauses and
        // exports write again.
        if (dataChanged) {
            File f = new File(fileName);
            try {
                // The whole document is serialised to XML and written to fileName; a failure only
                // shows a toast with the file name.
                NumberParser.writeText(fileName, waypoints.toXml(this));
            } catch (Exception ex) {
                String msg = ex.getMessage() != null ? ex.getMessage() : "";
                Toast.makeText(this, f.getName() + "\nError is occured.\n" + msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
