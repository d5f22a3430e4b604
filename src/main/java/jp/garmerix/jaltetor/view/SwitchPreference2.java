/*
 * A SwitchPreference subclass that adds no behaviour of its own; each constructor passes straight
 * through, and the one-argument form supplies a null attribute set.
 */
package jp.garmerix.jaltetor.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreference;

public class SwitchPreference2 extends SwitchPreference {
	public SwitchPreference2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	public SwitchPreference2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SwitchPreference2(Context context) {
		this(context, null);
	}
}
