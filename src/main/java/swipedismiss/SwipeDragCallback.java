/*
 * Drag callback that lets a view be swiped horizontally and dismissed, working with the
 * SwipeDismissBehavior passed in. Capture records the pointer and the view's starting left edge.
 * That origin then bounds horizontal clamping, drives the alpha fade while dragging, and decides
 * on release whether the view returns or slides off. Release hands a target to the behavior's drag
 * helper and, if motion remains, posts a SettleRunnable; otherwise a dismissal is reported at
 * once.
 */
package swipedismiss;

import android.view.View;
import android.view.ViewParent;

import app.window.insets.CounterTicker;
import app.window.insets.ViewCompatHelper;
import app.window.insets.ViewCompatState;

import widget.DeviceNameUtil;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.WeakHashMap;

import dismiss.DismissListener;
import dismiss.DismissTarget;
import dismiss.ReportState;

public final class SwipeDragCallback extends DeviceNameUtil {
    public final SwipeDismissBehavior behavior;
    public int activePointerId;
    public int originalCapturedViewLeft;

    public SwipeDragCallback(SwipeDismissBehavior swipeDismissBehavior) {
        this.behavior = swipeDismissBehavior;
        // -1 means no pointer holds the view, so any pointer may capture it.
        this.activePointerId = -1;
    }

    @Override
    public final boolean tryCaptureView(View view, int i) {
        int i2 = this.activePointerId;
        // A second pointer cannot take a view that is already held, and the behavior's s check
        // must also pass.
        return (i2 == -1 || i2 == i) && this.behavior.s(view);
    }

    @Override
    public final int clampViewPositionHorizontal(View view, int i) {
        WeakHashMap weakHashMap = ViewCompatState.viewMap;
        boolean isRtl = CounterTicker.getLayoutDirection(view) == 1;
        int i2 = this.behavior.e;
        int iWidth;
        int maxLeft;
        // The allowed range for left depends on e. With e == 0 the view may move only toward the
        // end side, with e == 1 only toward the start side, and with any other value one full
        // width either way. For example, with origin 0, width 300, e == 0 and a left-to-right
        // layout, a request of -50 clamps to 0 and a request of 400 clamps to 300.
        if (i2 != 0) {
            if (i2 != 1) {
                iWidth = this.originalCapturedViewLeft - view.getWidth();
                maxLeft = view.getWidth() + this.originalCapturedViewLeft;
            } else if (isRtl) {
                iWidth = this.originalCapturedViewLeft;
                maxLeft = view.getWidth() + iWidth;
            } else {
                iWidth = this.originalCapturedViewLeft - view.getWidth();
                maxLeft = this.originalCapturedViewLeft;
            }
        } else if (isRtl) {
            iWidth = this.originalCapturedViewLeft - view.getWidth();
            maxLeft = this.originalCapturedViewLeft;
        } else {
            iWidth = this.originalCapturedViewLeft;
            maxLeft = view.getWidth() + iWidth;
        }
        return Math.min(Math.max(iWidth, i), maxLeft);
    }

    @Override
    public final int clampViewPositionVertical(View view, int i) {
        return view.getTop();
    }

    @Override
    public final int getViewHorizontalDragRange(View view) {
        return view.getWidth();
    }

    @Override
    public final void onViewCaptured(View view, int i) {
        this.activePointerId = i;
        this.originalCapturedViewLeft = view.getLeft();
        ViewParent parent = view.getParent();
        if (parent != null) {
            SwipeDismissBehavior swipeDismissBehavior = this.behavior;
            // d is true only while requestDisallowInterceptTouchEvent runs and is reset right
            // after.
            swipeDismissBehavior.d = true;
            parent.requestDisallowInterceptTouchEvent(true);
            swipeDismissBehavior.d = false;
        }
    }

    @Override
    public final void onViewDragStateChanged(int state) {
        DismissListener dismissListener = this.behavior.b;
        if (dismissListener != null) {
            DismissTarget dismissTarget = dismissListener.target;
            // State 0 resumes ReportState for the target's token, states 1 and 2 pause it, and any
            // other value changes nothing.
            switch (state) {
                case 0:
                    ReportState.getInstance().resume(dismissTarget.token);
                    break;
                case 1:
                case 2:
                    ReportState.getInstance().pause(dismissTarget.token);
            }
        }
    }

    @Override
    public final void onViewPositionChanged(View view, int left, int top) {
        // Alpha stays 1 up to g widths from the origin, is 0 beyond h widths, and falls linearly
        // between. With width 400, g 0.1 and h 0.6, a 140-pixel drag gives 1 - 100/200 = 0.5.
        float width = view.getWidth() * this.behavior.g;
        float width2 = view.getWidth() * this.behavior.h;
        float fAbs = Math.abs(left - this.originalCapturedViewLeft);
        if (fAbs <= width) {
            view.setAlpha(1.0f);
        } else if (fAbs >= width2) {
            view.setAlpha(0.0f);
        } else {
            view.setAlpha(Math.min(Math.max(0.0f, 1.0f - ((fAbs - width) / (width2 - width))), 1.0f));
        }
    }

    @Override
    public final void onViewReleased(View view, float xvel, float yvel) {
        this.activePointerId = -1;
        int width = view.getWidth();
        boolean dismiss;
        SwipeDismissBehavior swipeDismissBehavior = this.behavior;
        int targetLeft;
        if (xvel != 0.0f) {
            WeakHashMap weakHashMap = ViewCompatState.viewMap;
            boolean isRtl = CounterTicker.getLayoutDirection(view) == 1;
            int direction = swipeDismissBehavior.e;
            // a fling dismisses only when it goes in an allowed direction
            dismiss = !(direction != 2 && (direction == 0 ? isRtl ? !(xvel < 0.0f) : !(xvel > 0.0f)
                    : direction != 1 || (isRtl ? !(xvel > 0.0f) : !(xvel < 0.0f))));
        } else {
            // without a fling, dismiss once the view was dragged past the threshold
            int distance = view.getLeft() - this.originalCapturedViewLeft;
            // With width 400 and f of 0.5 the threshold is 200, so a 210-pixel drag in either
            // direction dismisses.
            int threshold = Math.round(view.getWidth() * swipeDismissBehavior.f);
            dismiss = Math.abs(distance) >= threshold;
        }
        if (!dismiss) {
            targetLeft = this.originalCapturedViewLeft;
        } else if (xvel < 0.0f) {
            targetLeft = this.originalCapturedViewLeft - width;
        } else if (view.getLeft() >= this.originalCapturedViewLeft) {
            targetLeft = this.originalCapturedViewLeft + width;
        } else {
            targetLeft = this.originalCapturedViewLeft - width;
        }
        // When the helper returns true, the SettleRunnable finishes the motion frame by frame and
        // reports the dismissal at the end; otherwise the listener is called here.
        if (swipeDismissBehavior.a.settleCapturedViewAt(targetLeft, view.getTop())) {
            SettleRunnable settleRunnable = new SettleRunnable(swipeDismissBehavior, view, dismiss);
            WeakHashMap weakHashMap2 = ViewCompatState.viewMap;
            ViewCompatHelper.postOnAnimation(view, settleRunnable);
        } else if (dismiss) {
            DismissListener dismissListener = swipeDismissBehavior.b;
            if (dismissListener != null) {
                dismissListener.onDismiss(view);
            }
        }
    }
}
