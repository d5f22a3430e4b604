/*
 * Handles a dialog button click by switching on the kind fixed at construction and casting owner
 * and payload to the types that kind expects, so whoever creates the listener must pair them
 * correctly. Kind 0 runs a Runnable. Kinds 1 and 2 act only while the main activity has a location
 * service: each sends a service command, and kind 1 also stores an edited suffix while kind 2
 * opens an upload progress dialog. Kind 3 deletes checked waypoints, kind 4 stores an SD command
 * and refreshes the file list, and any other kind applies an image-list preference choice.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.EditText;

import androidx.emoji2.text.UploadProgressDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import jaltetor.datalist.FileListController;

import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.MainActivity;
import jp.garmerix.jaltetor.WayPointEditActivity;
import jp.garmerix.library.pref.ImageList.ImageListPreference;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object owner;
    public final Object payload;
    public final int kind;

    public DialogClickListener(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                Runnable r = (Runnable) payload;
                // A null payload makes the click do nothing.
                if (r != null) {
                    r.run();
                }
                break;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) owner;
                if (mainActivity.locationService != null) {
                    EditText text = (EditText)payload;
                    String readName;
                    readName = text.getText().toString();
                    // commit() writes synchronously, so BTN_SUFFIX is stored before the service
                    // command is sent.
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
                    edit.putString("BTN_SUFFIX", readName);
                    edit.commit();
                    JalteTorLocationService.sendCommand(131072, 3);
                }
                break;
            }
            case 2:
                MainActivity mainActivity2 = (MainActivity) owner;
                if (mainActivity2.locationService != null) {
                    String readName2 = (String)payload;
                    JalteTorLocationService.sendCommand(16384, 22);
                    // The progress dialog is created on first use and reused on later clicks.
                    if (mainActivity2.fileTransfer == null) {
                        mainActivity2.fileTransfer = new UploadProgressDialog();
                    }
                    mainActivity2.fileTransfer.show(mainActivity2, readName2);
                }
                break;
            case 3: {
                WayPointEditActivity waypointEditActivity = (WayPointEditActivity) owner;
                // Walks from the last index down so that a removal never shifts an item not yet
                // visited. For example, with items 1 and 2 checked in a list of four, index 2 is
                // removed first and then index 1, and both go.
                int size = waypointEditActivity.waypoints.size() - 1;
                while (size >= 0) {
                    if (waypointEditActivity.waypoints.get(size).isChecked()) {
                        waypointEditActivity.waypoints.remove(size);
                    }
                    --size;
                }
                waypointEditActivity.dataChanged = true;
                waypointEditActivity.waypointAdapter.notifyDataSetChanged();
                ActionMode actionMode = (ActionMode) payload;
                actionMode.finish();
                break;
            }
            case 4: {
                FileListController fl = (FileListController) owner;
                SharedPreferences.Editor edit2 = androidx.preference.PreferenceManager.getDefaultSharedPreferences(fl.getActivity()).edit();
                edit2.putString("WORKER_TASK_SD_CMD", (String) payload);
                edit2.commit();
                fl.pollCount = 0;
                // Pauses 100 ms after the commit before sending the command; an interruption is
                // ignored and the command is still sent.
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                JalteTorLocationService.sendCommand(33554432, 2);
                FileListController.refresh();
                break;
            }
            default: {
                ImageListPreference sf = (ImageListPreference) owner;
                // The selection-change hook runs only when the picked row differs from the current
                // one. Either way, the preference dialog then gets a positive-button click (-1)
                // and the dialog is dismissed.
                if (sf.selectedIndex != which) {
                    sf.selectedIndex = which;
                    sf.onSelectionChanged();
                }
                PreferenceDialogFragmentCompat b = (PreferenceDialogFragmentCompat) payload;
                b.onClick(dialog, -1);
                dialog.dismiss();
                break;
            }
        }
    }
}
