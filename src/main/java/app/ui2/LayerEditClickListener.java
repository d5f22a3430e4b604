package app.ui2;

import android.content.DialogInterface;
import android.widget.EditText;

import app.gpx.Waypoint;
import jp.garmerix.jaltetor.LayerListActivity;

/**
 * OK of the layer dialog: a new layer (id 0, editable) is added at the end, or the edited one takes
 * the typed name, tile URL, extension and copyright (organization, URL, investigator).
 */
public final class LayerEditClickListener implements DialogInterface.OnClickListener {
    public final LayerListActivity activity;
    public final Waypoint layer;
    public final EditText name;
    public final EditText url;
    public final EditText extension;
    public final EditText organization;
    public final EditText copyrightUrl;
    public final EditText investigator;
    public final boolean isEdit;

    public LayerEditClickListener(LayerListActivity activity, Waypoint layer, EditText name, EditText url,
                                  EditText extension, EditText organization, EditText copyrightUrl,
                                  EditText investigator, boolean isEdit) {
        this.activity = activity;
        this.layer = layer;
        this.name = name;
        this.url = url;
        this.extension = extension;
        this.organization = organization;
        this.copyrightUrl = copyrightUrl;
        this.investigator = investigator;
        this.isEdit = isEdit;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Waypoint w = isEdit ? layer : new Waypoint();
        w.name = name.getText().toString();
        w.url = url.getText().toString();
        w.extension = extension.getText().toString();
        w.copyright.primary = organization.getText().toString();
        w.copyright.secondary = copyrightUrl.getText().toString();
        w.copyright.tertiary = investigator.getText().toString();
        if (!isEdit) {
            // a user layer: an id above the default layers' 1..99, standard XYZ tiles of 256 px
            for (int i = 0; i < activity.layerAdapter.layers.size(); i++) {
                // The loop leaves w.id at the largest id in the list, or at its starting value if
                // that is larger.
                w.id = Math.max(w.id, ((Waypoint) activity.layerAdapter.layers.get(i)).id);
            }
            // With ids 1..12 and 150 in the list this gives 151; with only default ids it gives
            // 100.
            w.id = Math.max(w.id, 99) + 1;
            w.zoomMax = 18;
            w.pixels = 256;
            activity.layerAdapter.layers.add(w);
        }
        activity.layerAdapter.notifyDataSetChanged();
    }
}
