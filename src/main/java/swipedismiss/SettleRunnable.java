/*
 * Drives the settle animation of a swiped view one frame at a time and reports the dismissal when
 * it ends. run reposts itself on the view's animation timeline for as long as the behavior's drag
 * helper still reports movement, so it runs once per frame until settling stops.
 */
package swipedismiss;

import android.view.View;

import app.window.insets.ViewCompatHelper;
import app.window.insets.ViewCompatState;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.WeakHashMap;

import viewdrag.ViewDragHelper;

public final class SettleRunnable implements Runnable {
    public final boolean dismiss;
    public final SwipeDismissBehavior behavior;
    public final View view;

    public SettleRunnable(final SwipeDismissBehavior swipeDismissBehavior, final View view, final boolean dismiss) {
        this.behavior = swipeDismissBehavior;
        this.view = view;
        this.dismiss = dismiss;
    }

    @Override
    public final void run() {
        final SwipeDismissBehavior behavior = this.behavior;
        final ViewDragHelper dragHelper = behavior.a;
        if (dragHelper != null && dragHelper.continueSettling()) {
            WeakHashMap weakHashMap = ViewCompatState.viewMap;
            ViewCompatHelper.postOnAnimation(this.view, this);
        } else if (this.dismiss && behavior.b != null) {
            behavior.b.onDismiss(this.view);
        }
    }
}
