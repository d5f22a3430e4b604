package app.ui3;

import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

/**
 * Animation listener for an action bar context view; applies the final
 * visibility once the animation ends unless it was cancelled.
 */
public final class ActionModeAnimatorListener implements viewcompat.AnimationListener {

    public int finalVisibility;
    public final ActionBarContextView view;
    public boolean canceled;

    public ActionModeAnimatorListener(ActionBarContextView view) {
        this.view = view;
        canceled = false;
    }

    @Override
    public final void onAnimationEnd() {
        // A cancelled run leaves the visibility as it was.
        if (canceled) {
            return;
        }
        ActionBarContextView contextView = this.view;
        contextView.f = null;
        ActionBarContextView.b(contextView, finalVisibility);
    }

    @Override
    public final void onAnimationCancel(View v) {
        canceled = true;
    }

    @Override
    public final void onAnimationStart() {
        ActionBarContextView.a(view);
        // The flag is reset on start, so a listener reused after a cancel still applies its final
        // visibility.
        canceled = false;
    }
}
