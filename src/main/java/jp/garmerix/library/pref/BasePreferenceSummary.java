package jp.garmerix.library.pref;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.maps.util.ParcelUtils;

/**
 * Base for preference summary providers: subclasses implement provideSummary and may prefix it
 * with m_defaultText. The static helpers read default SharedPreferences through ParcelUtils and
 * map stored values to display text through two parallel arrays, where a match at index i in the
 * first array selects element i of the second.
 */
public abstract class BasePreferenceSummary implements Preference.SummaryProvider {
    protected String m_defaultText = "";

    public BasePreferenceSummary(final String defaultText) {
        m_defaultText = defaultText;
    }

    public static boolean getBooleanValue(final Context context, final String key, final boolean defalut) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return ParcelUtils.getBooleanPref(sp, key, defalut);
    }

    /**
     * Gives the label followed by a space when the flag is on, so several results can be
     * concatenated; otherwise it gives an empty string.
     */
    public static String getBooleanOnTitle(final Context context, final String key, final boolean defaultValue, final int resid) {
        String ret = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean value = ParcelUtils.getBooleanPref(sp, key, defaultValue);
        if (value) {
            ret = context.getString(resid) + " ";
        }
        return ret;
    }

    /**
     * Linear search: for {"a","b"}, "b" gives 1, while "c" leaves i at 2, past the end, which
     * becomes -1; a null target never matches.
     */
    public static int getArrayIndex(final Context context, final int resid, final String target) {
        int i = -1;
        final String[] array = context.getResources().getStringArray(resid);
        for (i = 0; i < array.length; i++) {
            if (array[i].equals(target)) {
                break;
            }
        }
        if (i >= array.length) {
            i = -1;
        }
        return i;
    }

    /**
     * The key itself is looked up as an entry; no preference is read.
     */
    public static String getListValue(final Context context, final String key, final int entryId, final int valueId) {
        String ret = "";
        int index = getArrayIndex(context, entryId, key);
        String[] values = context.getResources().getStringArray(valueId);
        // A missing entry, or a value array shorter than the entry array, yields an empty string.
        if (0 <= index && index < values.length) {
            ret = values[index];
        }
        return ret;
    }


    public static String getBooleanOnTitle(final Context context, final String key, final boolean defaultValue, final String label) {
        String ret = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean value = ParcelUtils.getBooleanPref(sp, key, defaultValue);
        if (value) {
            ret = label + " ";
        }
        return ret;
    }

    /**
     * Reads the stored string (defaultValue if absent), finds it among the entries and returns the
     * value at the same index.
     */
    public static String getListValue(final Context context, final String key, final String defaultValue, final int entryId, final int valueId) {
        String ret = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String typeText = ParcelUtils.getStringPref(sp, key, defaultValue);
        int index = getArrayIndex(context, entryId, typeText);
        String[] values = context.getResources().getStringArray(valueId);
        if (0 <= index && index < values.length) {
            ret = values[index];
        }
        return ret;
    }

    public static String getListValue(final Context context, final String key, final String defaultValue, final CharSequence[] entries, final CharSequence[] values) {
        String ret = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String typeText = ParcelUtils.getStringPref(sp, key, defaultValue);
        int index = -1;
        // CharSequence.equals against a String matches only where the element accepts it, as
        // String elements do.
        for (int i = 0; i < entries.length ; i++) {
            if (entries[i].equals(typeText)) {
                index = i;
                break;
            }
        }
        if (0 <= index && index < values.length) {
            ret = values[index].toString();
        }
        return ret;
    }

    /**
     * Like the array overload above, but the key is matched directly against the entries instead
     * of a stored value.
     */
    public static String getListValue(final Context context, final String key, final CharSequence[] entries, final CharSequence[] values) {
        String ret = "";
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int index = -1;
        for (int i = 0; i < entries.length ; i++) {
            if (entries[i].equals(key)) {
                index = i;
                break;
            }
        }
        if (0 <= index && index < values.length) {
            ret = values[index].toString();
        }
        return ret;
    }
}
