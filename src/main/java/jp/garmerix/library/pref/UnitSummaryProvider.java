package jp.garmerix.library.pref;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.maps.util.ParcelUtils;

import java.util.HashSet;

/**
 * Builds a summary from a preference's current value and appends a unit. A key containing
 * "PASSWORD" is masked instead, a missing value shows "<Not set>", and non-empty default text is
 * placed above the value on its own line.
 */
public final class UnitSummaryProvider extends BasePreferenceSummary {
	public final String unit;

	public UnitSummaryProvider(final String defaultText, final String unit) {
		super(defaultText);
		this.unit = unit;
	}
	@Override
	public final CharSequence provideSummary(Preference preference) {
		final Context context = preference.getContext();
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		String key = preference.getKey();

		String value = null;
		if (preference instanceof MultiSelectListPreference) {
			MultiSelectListPreference MLPref = (MultiSelectListPreference)preference;
			value = "";
			for (String inKey : MLPref.getValues()) {
				// Entry values and entries are passed in swapped order, so each selected value
				// maps to its display label. Only the text before the first space is kept, and
				// labels with no space after the first character are skipped: "A x" and "B y" give
				// "A, B".
				String valusStr = getListValue(context, inKey, MLPref.getEntryValues(), MLPref.getEntries());
				int pos = valusStr.indexOf(" ");
				if (pos > 0) {
					valusStr = valusStr.substring(0, pos);
					value += valusStr + ", ";
				}
			}
			if (value == null || value.equals("")) {
			} else {
				// 最後の ", " を削除
				value = value.substring(0, value.length() - 2);
			}
		} else if (preference instanceof ListPreference) {
			ListPreference LPref = (ListPreference)preference;
			// The stored value, defaulting to "0", is mapped to its entry label.
			value = getListValue(context, key, "0" , LPref.getEntryValues(), LPref.getEntries());
		} else if (sp.contains(key)) {
			// Reached only when the key is stored; otherwise value stays null and becomes "<Not
			// set>".
			value = ParcelUtils.getStringPref(sp, key, "0");
		}
		if (value != null && ! value.equals("")) {
		    if (key.indexOf("PASSWORD") != -1) {
		        StringBuilder sb = new StringBuilder();
		        // One asterisk per character hides the value but keeps its length.
		        int size = value.length();
		        for (int i = 0; i < size; i++)
		            sb.append("*");
		        value = sb.toString();
		    } else {
                // 単位を後ろに付ける
                value = value.trim() + this.unit;
		    }
		}
		else
		{
			value = "<Not set>";
		}
		if (m_defaultText.equals("")) {
			return value;
		} else {
			return m_defaultText + "\n" + value;
		}
	}
}
