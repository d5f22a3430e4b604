package jp.garmerix.library.pref;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

/**
 * Links two switch preferences by taking over their change listeners while still calling whichever
 * listener each had before. When exclusive is set, turning one switch on unchecks the other.
 */
public final class MutualSwitchListener implements Preference.OnPreferenceChangeListener {
	public final SwitchPreference firstSwitch;
	public final SwitchPreference secondSwitch;
	public boolean exclusive = false;                     // 排他動作。一方動かすと他方をオフにする
	public Preference.OnPreferenceChangeListener firstPrevListener = null;
	public Preference.OnPreferenceChangeListener secondPrevListener = null;

	public MutualSwitchListener(SwitchPreference first, SwitchPreference second, boolean isExclusive) {
		exclusive = isExclusive;
		firstSwitch = first;
		secondSwitch = second;

		firstPrevListener  = firstSwitch.getOnPreferenceChangeListener();
		secondPrevListener = secondSwitch.getOnPreferenceChangeListener();
		firstSwitch.setOnPreferenceChangeListener(this);
		secondSwitch.setOnPreferenceChangeListener(this);

		// Applies the rule once at construction: if the second switch is already on and exclusive
		// is set, the first is cleared; the second's earlier listener is also invoked.
		onPreferenceChange(secondSwitch, secondSwitch.isChecked());
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		// The result of the earlier listener, or true if there was none, decides whether the
		// change is accepted.
		boolean ret = true;
		// A non-Boolean newValue fails here with ClassCastException, and a null one fails on
		// unboxing.
		boolean on = (Boolean)newValue;
		if (preference == firstSwitch) {
			if (on && exclusive) {
				secondSwitch.setChecked(false);
			}
			if (firstPrevListener != null) {
				ret = firstPrevListener.onPreferenceChange(preference, newValue);
			}
		}
		if (preference == secondSwitch) {
			if (on && exclusive) {
				firstSwitch.setChecked(false);
			}
			if (secondPrevListener != null) {
				ret = secondPrevListener.onPreferenceChange(preference, newValue);
			}
		}
		return ret;
	}
}
