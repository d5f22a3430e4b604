/*
 * Runs the OK action of a dialog. kind chooses the action, and first, second and third carry the
 * objects it needs, cast anew for each kind. A mismatch between kind and the objects given fails
 * with ClassCastException at click time. The creator must therefore pass the objects in the order
 * each case casts them. Any kind other than 0, 2 and 3 falls to the settings save.
 */
package app.ui2;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;

import app.gpx.Waypoint;
import app.layers.MeshDescriptorList;
import jp.garmerix.jaltetor.LayerListActivity;
import jp.garmerix.jaltetor.PrefActivity;
import jp.garmerix.jaltetor.PrefListActivity;
import jp.garmerix.jaltetor.inspect.RecieverDiagnosticActivity;
import jp.garmerix.jaltetor.madoca.R;
import savefile.SaveFileRequest;
import settingsfile.DeviceNameUtil;

/**
 * OK buttons of several dialogs, chosen by kind. 0: delete a map layer (LayerListActivity, list,
 * layer). 2: overwrite an existing settings file with an imported one (PrefListActivity, file,
 * stream). 3: the SD-card check of the inspection (activity, "card ejected", "cover set"): both
 * ticks (the cover only from stage 1) pass it. 4: save the settings under the typed name
 * (request, PrefActivity, name field).
 */
public final class LayerDeleteClickListener implements DialogInterface.OnClickListener {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public LayerDeleteClickListener(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                LayerListActivity activity = (LayerListActivity) first;
                ((MeshDescriptorList) second).remove((Waypoint) third);
                // The selection is reset to none (-1) so no row stays highlighted after the list
                // changes; notifyDataSetChanged then redraws the list.
                activity.selectedIndex = -1;
                activity.layerAdapter.notifyDataSetChanged();
                return;
            }
            case 2:
                ((PrefListActivity) first).writeFile((File) second, (InputStream) third);
                return;
            case 3: {
                RecieverDiagnosticActivity activity = (RecieverDiagnosticActivity) first;
                CheckBox eject = (CheckBox) second;
                CheckBox cover = (CheckBox) third;
                // The cover tick counts only while its box is visible. With the box hidden, the
                // card-ejected tick alone passes, e.g. eject ticked and cover hidden gives OK.
                boolean ok = eject.isChecked() && (cover.getVisibility() != android.view.View.VISIBLE || cover.isChecked());
                if (ok) {
                    activity.setStatus(Color.GREEN, "SD card check OK");
                } else {
                    activity.setStatus(Color.RED, "SD card check NG");
                }
                return;
            }
            default: {
                SaveFileRequest request = (SaveFileRequest) first;
                PrefActivity activity = (PrefActivity) second;
                String name = ((EditText) third).getText().toString();
                // A name already stored on the request wins over the typed text, so a repeated
                // save keeps the first name. An empty result saves nothing and shows no message.
                if (request.name != null) name = request.name;
                if (name.length() == 0) return;
                request.name = name;
                boolean saved = DeviceNameUtil.saveSettingsAs(activity, name);
                if (saved) {
                    // Only a successful save clears the unsaved-changes flag and retitles the
                    // screen; the toast reports either outcome.
                    activity.settingsChanged = false;
                    activity.updateTitle(name, false);
                }
                Toast.makeText(activity, saved ? activity.getString(R.string.save_settings_success) : "Save settings failed.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
