package jp.garmerix.library.pref;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.util.Calendar;

public class DatePickerPreference extends DialogPreference {
	public DatePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * defaultValue is ignored; the summary is the text of the current Calendar.
	 */
	@Override
	public final void onSetInitialValue(Object defaultValue) {
		Calendar calendar =  Calendar.getInstance();
		setSummary(calendar.toString());
	}
}
