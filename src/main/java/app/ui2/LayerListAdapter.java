/*
 * Backs the layer list screen with a MeshDescriptorList of Waypoint layers. loadLayers needs
 * layers, context and isGoogleMap set first, and getView also needs inflater. context must be the
 * LayerListActivity, whose selectedIndex picks the highlighted row.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.Locale;

import app.config.TrackLogger;
import app.gpx.Waypoint;
import app.layers.MeshDescriptorList;
import jp.garmerix.jaltetor.LayerListActivity;

/**
 * Rows of the map layer list. The list is the one the maps read: "<logDir>google_layer_source_list.xml"
 * or "<logDir>osm_layer_source_list.xml", else the app's default list from the assets. A row is
 * ticked while its layer is shown (flag bit 2 clear) and highlighted while it is the screen's selected row.
 */
public final class LayerListAdapter extends BaseAdapter {
    public MeshDescriptorList layers;
    public Context context;
    public boolean isGoogleMap;
    public LayoutInflater inflater;

    public final void loadLayers() {
        String name = isGoogleMap ? "google_layer_source_list.xml" : "osm_layer_source_list.xml";
        // Cleared first so a reload replaces the list rather than adding to it.
        layers.clear();
        try {
            layers.loadFromFile(TrackLogger.getLogDirectory(context) + name);
        } catch (Exception e) {
        }
        // A failed load is ignored, and the assets are read whenever the file gave no layers, so a
        // missing or empty file falls back. OSM takes a per-country asset, e.g. country JP reads
        // osm_layer_source_list_JP.xml.
        try {
            if (layers.size() == 0) {
                layers.loadFromAssets(context, isGoogleMap ? name
                        : String.format("osm_layer_source_list_%s.xml", Locale.getDefault().getCountry()));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int getCount() {
        return layers == null ? 0 : layers.size();
    }

    @Override
    public Object getItem(int position) {
        return layers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) convertView;
        if (row == null) {
            row = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_checked, parent, false);
        }
        Waypoint layer = (Waypoint) layers.get(position);
        row.setText(layer.name);
        // A state of 0 or 1 is ticked and 2 or 3 is unticked; other bits do not matter.
        row.setChecked((layer.state & 2) == 0);
        row.setBackgroundColor(((LayerListActivity) context).selectedIndex == position ? 0x403F51B5 : Color.TRANSPARENT);
        return row;
    }
}
