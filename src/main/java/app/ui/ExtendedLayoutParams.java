/*
 * Layout parameters for a LinearLayout child that also carry scroll flags, a MultiCallbackHandler
 * and an Interpolator; each constructor only forwards to its LinearLayout.LayoutParams
 * counterpart.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import app.ui3.MultiCallbackHandler;

public final class ExtendedLayoutParams extends LinearLayout.LayoutParams {

	/**
	 * These three fields are zero, null and null after construction until a caller sets them.
	 */
	public int scrollFlags;
	public MultiCallbackHandler motionStyle;
	public Interpolator interpolator;

	public ExtendedLayoutParams(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedLayoutParams(int width, int height) {
		super(width, height);
	}

	public ExtendedLayoutParams(LinearLayout.LayoutParams source) {
		super(source);
	}

	public ExtendedLayoutParams(ViewGroup.MarginLayoutParams source) {
		super(source);
	}

	public ExtendedLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
	}
}
