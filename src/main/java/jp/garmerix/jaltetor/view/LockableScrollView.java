/*
 * A ScrollView whose scrolling can be switched off with setScrollingEnabled. While disabled, it
 * never steals touches from its children and rejects the start of any gesture on itself, so no
 * scroll can begin.
 */
package jp.garmerix.jaltetor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {
    public boolean scrollingEnabled = true;

    public LockableScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    @Override // android.widget.ScrollView, android.view.ViewGroup
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false while disabled leaves child views to receive the whole gesture.
        if (this.scrollingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override // android.widget.ScrollView, android.view.View
    public final boolean onTouchEvent(MotionEvent event) {
        // Action 0 is MotionEvent.ACTION_DOWN. While disabled, returning false for the down event
        // means the rest of that gesture is not delivered to this view. All other actions always
        // go to ScrollView.
        if (event.getAction() != 0) {
            return super.onTouchEvent(event);
        }
        boolean enabled = this.scrollingEnabled;
        return enabled ? super.onTouchEvent(event) : enabled;
    }

    public void setScrollingEnabled(boolean enabled) {
        this.scrollingEnabled = enabled;
    }
}
