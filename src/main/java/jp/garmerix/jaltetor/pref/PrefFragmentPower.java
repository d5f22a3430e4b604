/*
 * Shows the receiver power-management choices for screen on and screen off, and disables both
 * lists for receivers in the DgPro1Rw family. The nested provider summarizes the chosen entries
 * for a parent screen.
 */
package jp.garmerix.jaltetor.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.config.ReceiverSettings;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.BasePreferenceSummary;

public class PrefFragmentPower extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_power, rootKey);
        getPreferenceScreen().setIconSpaceReserved(false);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The lists are disabled rather than hidden: both entries are made visible whatever the
        // receiver.
        boolean f9pOff = ReceiverSettings.isDgPro1RwFamily(sharedPrefs);
        findPreference("PREF_PMS_CFG_POWER_ON").setEnabled(!f9pOff);
        findPreference("PREF_PMS_CFG_POWER_OFF").setEnabled(!f9pOff);

        findPreference("PREF_PMS_CFG_POWER_ON").setVisible(true);
        findPreference("PREF_PMS_CFG_POWER_OFF").setVisible(true);
    }

    public static class SummaryProviderForParent extends BasePreferenceSummary {

        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        @Override
        public CharSequence provideSummary(Preference preference) {

            Context context = preference.getContext();

            String summery = "";

            // Each stored value is looked up in its values array and replaced by the matching
            // label, with "1" as the default.
            String arrSelText = getListValue(context,"PREF_PMS_CFG_POWER_ON","1",R.array.pmsOnValues,R.array.pmsOn);
            summery += "Screen-on: " + arrSelText + "   ";

            arrSelText = getListValue(context,"PREF_PMS_CFG_POWER_OFF","1",R.array.pmsOffValues,R.array.pmsOff);
            summery += "Screen-off: " + arrSelText + "   ";

            // Adds the screen-off title only when PREF_MSG_RATE_SCR_OFF is on. When it adds
            // nothing, trim removes the trailing spaces.
            summery += BasePreferenceSummary.getBooleanOnTitle(context,"PREF_MSG_RATE_SCR_OFF", false, R.string.pref_f9p_power_off);

            summery = summery.trim();
            if(m_defaultText.equals(""))
                return summery;

            StringBuilder sb = new StringBuilder();
            sb.append(m_defaultText).append("\n").append(summery);
            return sb.toString();
        }
    }

}
