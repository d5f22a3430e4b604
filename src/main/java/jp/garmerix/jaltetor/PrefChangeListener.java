/*
 * Preference change hook that writes the new value itself and then has the settings fragment
 * recompute which entries are visible.
 */
package jp.garmerix.jaltetor;

import android.content.SharedPreferences;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

/**
 * Change of the receiver type on the root settings screen: the new type is stored first, so the
 * pages shown for that receiver follow it at once.
 */
public final class PrefChangeListener implements Preference.OnPreferenceChangeListener {
    public final PrefActivity.GeneralPrefFragment fragment;

    public PrefChangeListener(PrefActivity.GeneralPrefFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext());
        // commit() writes synchronously, so updateVisibility below already reads the new value;
        // the preference's own save happens only after this listener returns.
        pref.edit().putString(preference.getKey(), String.valueOf(newValue)).commit();
        fragment.updateVisibility(pref);
        // Returning true lets the preference accept and keep the value as well.
        return true;
    }
}
