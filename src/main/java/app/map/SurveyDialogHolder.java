/*
 * Holds a dialog with its message view, handler, stage and a pending ActionRunnable, plus static
 * instance and service slots.
 */
package app.map;

import android.app.AlertDialog;
import android.os.Handler;
import android.widget.TextView;

import androidx.activity.ActionRunnable;

import jp.garmerix.jaltetor.JalteTorLocationService;

/* Holds the shown dialog and the callback posted to its handler. */
public final class SurveyDialogHolder {
    public static SurveyDialogHolder instance;
    public AlertDialog dialog;
    public TextView messageView;
    public String lastMessage;
    public Handler handler;
    public ActionRunnable dismissTask;
    public int stage;
    public static JalteTorLocationService locationService;

    /**
     * Removes the pending callback before dismissing and ignores an exception from either step.
     * dialog is cleared in any case, so a second call does nothing.
     */
    public final void dismiss() {
        if (dialog != null) {
            try {
                handler.removeCallbacks(dismissTask);
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            dialog = null;
        }
    }
}
