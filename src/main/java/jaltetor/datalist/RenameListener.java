/*
 * Click handler that builds the new file name from the dialog's text, renames through
 * DataListFragment.renameFile, and then clears the row's tick and ends the action mode.
 */
package jaltetor.datalist;

import android.content.DialogInterface;

import java.io.File;

import app.files.CheckableItem;

/**
 * OK of the rename dialog: the ticked file gets the typed name (its extension kept; a waypoint
 * file keeps its "_wpt" marker) and its row follows.
 */
public final class RenameListener implements DialogInterface.OnClickListener {
    public final DataListFragment fragment;
    public final CheckableItem item;
    public final int index;

    public RenameListener(DataListFragment fragment, CheckableItem item, int index) {
        this.fragment = fragment;
        this.item = item;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String oldName = item.file.getName();
        // The extension starts at the first dot: "route_wpt.gpx" gives ".gpx", but "a.b.gpx" gives
        // ".b.gpx".
        int dot = oldName.indexOf('.');
        String extension = dot != -1 ? oldName.substring(dot) : "";
        String name = fragment.nameEdit.getText().toString();
        // An empty name leaves everything untouched: the row stays ticked and the action mode
        // stays open.
        if (name.length() == 0) return;
        // Example in tab 1: old name "route_wpt.gpx" with typed "home" becomes "/home_wpt.gpx".
        if (fragment.sectionNumber == 1 && oldName.indexOf("_wpt.") != -1 && name.indexOf("_wpt") == -1) {
            name += "_wpt";
        }
        File renamed = DataListFragment.renameFile(fragment.activity, item.file, "/" + name + extension);
        // When the rename gives null, the item keeps its old file but is still unticked below.
        if (renamed != null) {
            item.file = renamed;
        }
        item.checked = false;
        fragment.adapter.notifyDataSetChanged();
        DataListFragment.finishActionMode();
    }
}
