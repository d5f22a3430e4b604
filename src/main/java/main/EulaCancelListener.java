/*
 * Dismisses the agreement dialog and then ends the whole process with exit status 0.
 */
package main;

import android.content.DialogInterface;

/**
 * "Disagree" on the licence agreement dialog: the app cannot be used without agreeing, so it ends.
 */
public final class EulaCancelListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        System.exit(0);
    }
}
