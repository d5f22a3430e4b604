/*
 * On each timer tick, posts an ActionRunnable of kind 26 wrapping this task to the handler, so
 * that work runs on the handler's thread and not on the timer thread.
 */
package app.map;

import android.os.Handler;
import android.widget.ProgressBar;

import java.util.TimerTask;

import androidx.activity.ActionRunnable;

/* Posts a progress update to the handler on each timer tick. */
public final class ProgressUpdateTask extends TimerTask {
    public final WaypointConfirmListener owner;
    public final Handler handler;
    public final ProgressBar progressBar;

    public ProgressUpdateTask(WaypointConfirmListener owner, Handler handler, ProgressBar progressBar) {
        this.owner = owner;
        this.handler = handler;
        this.progressBar = progressBar;
    }

    @Override
    public final void run() {
        handler.post(new ActionRunnable(26, this));
    }
}
