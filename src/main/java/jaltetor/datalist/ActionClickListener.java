/*
 * One OnClickListener shared by several data-list dialogs, with kind choosing the action at
 * construction. Every branch works on the owning DataListFragment's items, fields or activity.
 */
package jaltetor.datalist;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

import app.config.TrackLogger;
import app.gpx.GpxDocument;
import app.maps.util.ParcelUtils;
import jp.garmerix.jaltetor.madoca.R;

/**
 * Buttons of the data list dialogs, chosen by kind. 0: delete the ticked files (files the logger
 * has open stay). 1: keep them. 2: OK of "New waypoint": an empty waypoint file named from the
 * name field. 3, 4: the import (overwrite or SIMA coordinates) is cancelled and the screen closes.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final DataListFragment fragment;
    public final int kind;

    public ActionClickListener(DataListFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                int deleted = 0;
                // Walks the list backwards and tries only ticked items; a file counts as deleted
                // only if it exists, the track logger does not have it open, and delete succeeds.
                for (int i = fragment.items.size() - 1; i >= 0; i--) {
                    if (!fragment.items.get(i).checked) continue;
                    File file = fragment.items.get(i).file;
                    if (file.exists() && !TrackLogger.isFileOpen(file.getName()) && file.delete()) {
                        deleted++;
                    }
                }
                // The toast reports the number actually removed, so skipped or failed files lower
                // it: three ticked files, one of them open in the logger, show 2.
                Toast.makeText(fragment.activity, String.format(fragment.getString(R.string.deleted_message), deleted), Toast.LENGTH_LONG).show();
                // Ends selection mode before the list is rebuilt from disk.
                DataListFragment.finishActionMode();
                fragment.refreshList();
                return;
            }
            case 1:
                DataListFragment.finishActionMode();
                return;
            case 2: {
                String name = fragment.nameEdit.getText().toString();
                // The path comes from the name field through getGpxFilePath, and an existing file
                // is never overwritten.
                File file = new File(ParcelUtils.getGpxFilePath(fragment.activity, name));
                if (file.exists()) {
                    Toast.makeText(fragment.activity, "Error! Already exists file.", Toast.LENGTH_LONG).show();
                    return;
                }
                // A new file holds only the XML declaration and the header for the gpx root.
                ParcelUtils.writeGpxFile(file, new StringBuilder("<?xml version='1.0' encoding='utf-8' ?>\n") // it closes the root itself
                    .append(GpxDocument.gpxHeader(fragment.activity, "gpx")));
                fragment.refreshList();
                return;
            }
            // Kinds 3 and 4, and any other value, close the whole activity.
            default:
                fragment.activity.finish();
        }
    }
}
