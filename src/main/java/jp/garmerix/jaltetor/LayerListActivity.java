/*
 * Shows the map layer list for either Google mode or the other map mode, chosen by the isGoogleMap
 * intent extra, and lets the user pick, reorder, add, edit and delete layers. onCreate builds a
 * LayerListAdapter around a MeshDescriptorList and loads it. Clicks, menu items and the up/down
 * buttons then change that same list in place and call notifyDataSetChanged so the ListView
 * redraws. selectedIndex is the shared cursor those handlers read. onPause writes the list back to
 * a per-mode XML file in the log directory, and the reset item deletes that same file.
 */
package jp.garmerix.jaltetor;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui2.LayerEditClickListener;
import app.ui2.LayerDeleteClickListener;
import app.ui2.LayerListAdapter;

import app.layers.MeshDescriptorList;

import app.gpx.Waypoint;

import xmldoc.LayerItem;

import app.config.TrackLogger;

import java.io.File;

import jp.garmerix.jaltetor.madoca.R;

import androidx.appcompat.app.ActionBar;

public class LayerListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Holds the layer list that every handler edits; it is set once in onCreate.
     */
    public LayerListAdapter layerAdapter;
    public ListView layerListView;
    public LinearLayout upDownLayout;
    /**
     * True by default. In this mode the reorder controls, the text view and the extra menu items
     * are hidden, and a tap picks a layer and closes the activity.
     */
    public boolean isGoogleMap = true;
    /**
     * Position of the last tapped row; -1 means none, and then the move and delete actions do
     * nothing.
     */
    public int selectedIndex = -1;

    /**
     * Moves the selected layer one row down by swapping it with its neighbour, and moves the
     * selection with it so repeated taps keep moving the same layer. With 3 layers and
     * selectedIndex 1, items 1 and 2 swap and selectedIndex becomes 2; a further tap fails the
     * size-1 bound and does nothing.
     */
    public void onBtnDownClick(View view){
        MeshDescriptorList list = layerAdapter.layers;
        if(list !=null && selectedIndex>= 0 && selectedIndex < list.size()-1) {
            Waypoint w = (Waypoint) list.get(selectedIndex);
            Waypoint w2 = (Waypoint) list.get(selectedIndex + 1);
            list.set(selectedIndex + 1, w);
            list.set(selectedIndex, w2);
            selectedIndex++;
            layerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Swaps with the row above. A selectedIndex of 0 or -1 fails the >0 test, so the top row and
     * an empty selection are left alone.
     */
    public void onBtnUpClick(View view){
        MeshDescriptorList list = layerAdapter.layers;
        if(selectedIndex>0 && selectedIndex< list.size()) {
            Waypoint w = (Waypoint) list.get(selectedIndex);
            Waypoint w2 = (Waypoint) list.get(selectedIndex - 1);
            list.set(selectedIndex - 1, w);
            list.set(selectedIndex, w2);
            selectedIndex--;
            layerAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layer_list);
        // A missing extra means Google mode.
        isGoogleMap = getIntent().getBooleanExtra("isGoogleMap",true);
        LayerListAdapter adapter = new LayerListAdapter();
        // The adapter's list, context, mode and inflater are all filled in before loadLayers runs.
        adapter.layers = new MeshDescriptorList(1);
        adapter.context = this;
        adapter.isGoogleMap = isGoogleMap;
        adapter.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        adapter.loadLayers();
        layerAdapter = adapter;
        layerListView = findViewById(R.id.lstLayers);
        layerListView.setOnItemClickListener(this);
        layerListView.setOnItemLongClickListener(this);
        layerListView.setAdapter(layerAdapter);
        upDownLayout = findViewById(R.id.lyUpdown);
        TextView txtOpc = findViewById(R.id.textView);
        // The reorder buttons and the text view are shown only outside Google mode.
        if(isGoogleMap){
            upDownLayout.setVisibility(View.GONE);
            txtOpc.setVisibility(View.GONE);
        }else{
            upDownLayout.setVisibility(View.VISIBLE);
            txtOpc.setVisibility(View.VISIBLE);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Google mode adds no items, so only the home button remains.
        if(isGoogleMap) {
            return true;
        }

        {
            // Item ids 1, 2 and 4 are the values onOptionsItemSelected dispatches on, so a change
            // here needs the same change there.
            MenuItem item = menu.add(Menu.NONE, 1, 1001, R.string.reset_pref);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        {
            MenuItem item = menu.add(Menu.NONE, 2, 1001, "Add");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(android.R.drawable.ic_menu_add);
        }

        {
            MenuItem item = menu.add(Menu.NONE, 4, 1, R.string.delete);
            item.setIcon(android.R.drawable.ic_menu_delete);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if( id == android.R.id.home ){
            onBackPressed();
        }else if(id==1){
            //reset
            try {
                // Reset deletes the saved list file for the current mode, the same path onPause
                // writes, then reloads the adapter. Any exception is swallowed and the shown list
                // stays as it was.
                File file = new File(TrackLogger.getLogDirectory(layerAdapter.context)
                        + (layerAdapter.isGoogleMap ? "google_layer_source_list.xml" : "osm_layer_source_list.xml"));
                if (file.exists()) {
                    file.delete();
                }
                layerAdapter.loadLayers();
                layerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }else if(id==2){
            showLayerDialog(null);
        }else if(id==4){
            // Delete acts on the row last tapped. The dialog only asks for confirmation;
            // LayerDeleteClickListener handles OK.
            MeshDescriptorList list = layerAdapter.layers;
            if(list !=null && selectedIndex>= 0 && selectedIndex<list.size()) {
                Waypoint w = (Waypoint) list.get(selectedIndex);
                AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
                alertDlg.setTitle(getString(R.string.layer_delete_title));
                alertDlg.setMessage(String.format(getString(R.string.layer_delete_message), w.name));
                alertDlg.setCancelable(true);
                alertDlg.setPositiveButton("OK", new LayerDeleteClickListener(this, list, w, 0));
                alertDlg.setNegativeButton("Cancel", null);

                alertDlg.create().show();
            }
        }

        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        try {
            // Saves on every pause, so reorders, edits and deletions are written when the user
            // leaves; a failure to write is ignored.
            layerAdapter.layers.saveLayerXml(TrackLogger.getLogDirectory(layerAdapter.context)
                    + (layerAdapter.isGoogleMap ? "google_layer_source_list.xml" : "osm_layer_source_list.xml"));
        } catch (Exception e) {
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is recorded before the bounds check, and the move and delete actions use
        // it.
        selectedIndex = position;
        LayerListAdapter adapter = layerAdapter;
        MeshDescriptorList layers = (MeshDescriptorList)adapter.layers;
        // Selection is exclusive: every layer is cleared first and only the tapped one is marked.
        layers.clearSelection();
        if(position>=0 && position< layers.size()){
            ((Waypoint)layers.get(position)).setSelected(true);
            // Visibility is set to the opposite of the 2 bit of the layer's state field.
            boolean isOff = (((Waypoint)layers.get(position)).state & 2)==2;
            ((Waypoint)layers.get(position)).setVisible(!isOff);

            // In Google mode only one layer stays visible: every layer is hidden, then the tapped
            // one is shown.
            if(adapter.isGoogleMap) {
                for(int i=0;i<layers.size();i++){
                    ((LayerItem)layers.get(i)).setVisible(false);
                }
                ((Waypoint)layers.get(position)).setVisible(true);
            }

        }
        layerAdapter.notifyDataSetChanged();

        // Closing here returns to the caller right after the pick; onPause then saves the list.
        if(isGoogleMap){
            finish();
        }

    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press opens the edit dialog for that row instead of selecting it.
        if(layerAdapter.layers.get(position) != null) {
            showLayerDialog( (Waypoint)layerAdapter.layers.get(position));
        }
        // Returning true consumes the long press, so no normal click follows on release.
        return true;
    }

    /**
     * Serves both add (w null) and edit. Layers with id 1 to 99 count as default layers: their
     * fields are shown disabled and no OK button is added, so the dialog can only be read. For
     * other layers, LayerEditClickListener gets the six fields, w and isEdit, and acts when OK is
     * pressed.
     */
    public final void showLayerDialog(Waypoint w){
        boolean isEdit = false;
        if(w != null){
            isEdit = true;
        }
        boolean isDefaultLayer = false;
        // Ids of 0 or below and of 100 or above stay editable.
        if(w != null && w.id < 100 && w.id >0) {
            isDefaultLayer = true;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View newLayerView = inflater.inflate(R.layout.new_map_layer_dialog, null, false);
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        String title = "New layer";
        if(isEdit){
            title = "Edit Layer";
        }
        alertDlg.setTitle(title);
        alertDlg.setView(newLayerView).setCancelable(true);

        EditText edtName = newLayerView.findViewById(R.id.edtName);
        EditText edtUrl = newLayerView.findViewById(R.id.edtUrl);
        EditText edtExtension = newLayerView.findViewById(R.id.edtExtension);
        EditText edtOrganization = newLayerView.findViewById(R.id.edtorganization);
        EditText edtCopyrightUrl = newLayerView.findViewById(R.id.edtCopyrightUrl);
        EditText edtInvestigatorName = newLayerView.findViewById(R.id.edtInvestigatorName);
        if(isEdit){
            edtName.setText(w.name);
            edtUrl.setText(w.url);
            edtExtension.setText(w.extension);
            edtOrganization.setText((String) w.copyright.primary);
            edtCopyrightUrl.setText((String) w.copyright.secondary);
            edtInvestigatorName.setText((String) w.copyright.tertiary);

            if(isDefaultLayer){
                edtName.setEnabled(false);
                edtUrl.setEnabled(false);
                edtExtension.setEnabled(false);
                edtOrganization.setEnabled(false);
                edtCopyrightUrl.setEnabled(false);
                edtInvestigatorName.setEnabled(false);
            }
        }


        // Without a positive button, a default layer's dialog can only be cancelled.
        if(!isDefaultLayer) {
            alertDlg.setPositiveButton("OK", new LayerEditClickListener(this, w, edtName, edtUrl, edtExtension, edtOrganization, edtCopyrightUrl, edtInvestigatorName, isEdit));
        }

        alertDlg.setNegativeButton("Cancel", null);
        alertDlg.create().show();
    }
}
