/*
 * Click handler for the buttons of a WaypointDialogController's dialog, where the kind passed to
 * the constructor picks the action. Kind 0 dismisses the dialog. Kind 1 starts
 * WayPointEditActivity on the GPX file path and then dismisses. Any other kind puts the dialog
 * into a busy state and starts a WaypointSearchThread that shares the same controller.
 */
package app.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import jp.garmerix.jaltetor.WayPointEditActivity;
import app.maps.util.ParcelUtils;

public final class PlayClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final WaypointDialogController owner;

    public PlayClickListener(WaypointDialogController positionDialog, int kind) {
        this.kind = kind;
        this.owner = positionDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View view) {
        switch (kind) {
            case 0:
                this.owner.dismissDialog();
                break;
            case 1:
                Intent intent = new Intent(this.owner.dialog.getContext(), WayPointEditActivity.class);
                intent.putExtra("filename", ParcelUtils.getGpxFilePath(this.owner.dialog.getContext(), ""));
                intent.putExtra("scrollToEnd", true);
                this.owner.dialog.getContext().startActivity(intent);
                this.owner.dismissDialog();
                break;
            default:
                // The spinner is shown, the icon hidden, and the name field and both buttons
                // disabled before the thread starts, so no edits or button presses reach the
                // controller while the search runs.
                this.owner.progressBar.setVisibility(View.VISIBLE);
                this.owner.icon.setVisibility(View.GONE);
                this.owner.nameEdit.setEnabled(false);
                WaypointDialogController pd = this.owner;
                // The button references are read from the dialog here and stored on the
                // controller, so those fields are only filled once this branch has run.
                pd.positiveButton = pd.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                pd.positiveButton.setEnabled(false);
                pd.negativeButton = pd.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                pd.negativeButton.setEnabled(false);

                // The thread begins at point index 0 and gets the owning controller as its state,
                // which gives it the views disabled above.
                WaypointSearchThread thread = new WaypointSearchThread();
                thread.pointIndex = 0;
                thread.state = this.owner;
                thread.start();
                break;
        }
    }
}
