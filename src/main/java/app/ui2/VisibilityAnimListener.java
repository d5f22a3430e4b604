/*
 * When an animation ends, mode 0 makes the view GONE, so it also stops taking layout space, and
 * any other mode makes it VISIBLE.
 */
package app.ui2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class VisibilityAnimListener extends AnimatorListenerAdapter {
    public final View view;
    public final int mode;
    public VisibilityAnimListener(View view,int mode){
        super();
        this.mode = mode;
        this.view = view;
    }
    @Override
    public final void onAnimationEnd(Animator anim) {
        View view = this.view;
        switch(mode){
            case 0:
                super.onAnimationEnd(anim);
                view.setVisibility(View.GONE);
                break;
            default:
                super.onAnimationEnd(anim);
                view.setVisibility(View.VISIBLE);
                break;
        }
    }
}
