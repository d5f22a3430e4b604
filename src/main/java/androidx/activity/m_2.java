/*
 * Runs a submitted task when the window's decor view next draws, then unregisters itself as a draw
 * listener. execute stores the task and requests a redraw or posts a runnable. onDraw runs the
 * stored task, and once a flag read under a lock is set or a deadline passes, it posts itself so
 * that run removes the listener.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.b0_2;

import java.util.concurrent.Executor;

/**
 * Executor that runs the submitted task on the next draw of the window's decor view.
 */
public final class m_2 implements Executor, ViewTreeObserver.OnDrawListener, Runnable {
    public final n_2 d;
    public final long a;
    public Runnable b;
    public boolean c;

    public m_2(b0_2 activity) {
        super();
        this.d = activity;
        // The deadline is ten seconds after construction; if built at 5000 ms uptime, a draw after
        // 15000 ms with no pending task ends listening.
        this.a = SystemClock.uptimeMillis() + 10000L;
        this.c = false;
    }

    @Override
    public final void execute(Runnable runnable) {
        // Only one task is held, so a second execute before a draw replaces the first.
        b = runnable;
        View view = d.getWindow().getDecorView();
        if (c) {
            // invalidate is called only on the main thread; other threads use postInvalidate.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                view.invalidate();
            } else {
                view.postInvalidate();
            }
        } else {
            view.postOnAnimation(new d_2(1, this));
        }
    }

    @Override
    public final void onDraw() {
        if (b != null) {
            b.run();
            // Clearing the task makes it run once.
            b = null;
            q_2 reportState = d.i;
            boolean ready = false;
            synchronized (reportState.a) {
                ready = reportState.b;
            }
            if (ready) {
                c = false;
                // Removal is posted because a draw listener cannot be removed while onDraw is
                // being dispatched.
                d.getWindow().getDecorView().post(this);
            }
            return;
        }
        // Stop listening once the deadline has passed without a pending task.
        if (SystemClock.uptimeMillis() > a) {
            c = false;
            d.getWindow().getDecorView().post(this);
        }
    }

    @Override
    public final void run() {
        d.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
