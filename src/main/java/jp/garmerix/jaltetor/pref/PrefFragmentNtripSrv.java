/*
 * Settings screen for an NTRIP server destination: host, port, mount point, nearest city and
 * password editors. A switch, when on, fills in a fixed host and port, clears the mount point and
 * locks all three. onPreferenceChange runs once at creation with the switch's stored state and
 * again on each toggle, so the locks and password summary match. A nested provider renders
 * host:port/mount as one line for a parent screen.
 */
package jp.garmerix.jaltetor.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.maps.util.ParcelUtils;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.BasePreferenceSummary;
import jp.garmerix.library.pref.UnitSummaryProvider;

/**
 * The fields are assigned in onCreatePreferences and read by onPreferenceChange, so the listener
 * may only run after them.
 */
public class PrefFragmentNtripSrv extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    EditTextPreference  fhost ;
    EditTextPreference  fport;
    EditTextPreference  fpasswd;
    EditTextPreference  fmoutPoint;
    EditTextPreference fcity;


    /**
     * Hands back empty extras, so view models created for this fragment get none of the default
     * creation values.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_ntrip_srv, rootKey);
        PreferenceScreen prefScr = getPreferenceScreen();
        prefScr.setIconSpaceReserved(false);

        fhost =  (EditTextPreference)findPreference("PREF_NTRIP_SRV_HOST");
        ParcelUtils.applyEditorStyle24( fhost);

        fport =  (EditTextPreference)findPreference("PREF_NTRIP_SRV_PORT");
        ParcelUtils.applyEditorStyle21( fport);

        fmoutPoint =  (EditTextPreference)findPreference("PREF_NTRIP_SRV_MOUNTPOINT");
        ParcelUtils.applyEditorStyle24( fmoutPoint);

        fcity = (EditTextPreference)findPreference("PREF_NTRIP_NEAREST_CITY");
        ParcelUtils.applyEditorStyle24(fcity);
        fcity.setSummaryProvider( new UnitSummaryProvider(getString(R.string.pref_near_city_summary),""));

        fpasswd =  (EditTextPreference)findPreference("PREF_NTRIP_SRV_PASSWORD");
        // The password input is masked. Its summary is set by hand in onPreferenceChange, so the
        // value itself is never displayed.
        fpasswd.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));


        SwitchPreference usePref =  (SwitchPreference)findPreference("PREF_USE_BIZ_NTRIPSRV");
        // When the switch is not in the XML, nothing is locked and the listener never runs.
        if(usePref != null) {
            usePref.setOnPreferenceChangeListener(this);
            onPreferenceChange(usePref, usePref.isChecked());
        }
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object o) {
        // Setting summaries
        boolean val = (boolean) o;
        // Reads the stored password at the time of the toggle: "Not set" when absent or empty,
        // otherwise a fixed mask.
        String preStr = (fpasswd.getText() == null || fpasswd.getText().length() == 0) ? "Not set" : "***...";
        if(val){
            // Turning the switch on overwrites host and port and empties the mount point. Turning
            // it off keeps those values but unlocks them.
            fhost.setText("ntrip1.caster.example");
            fport.setText("2101");
            fmoutPoint.setText("");
            fpasswd.setSummary(pref.getContext().getString(R.string.pref_caster_passwd2_summary) + "\n" + preStr);
        }else {
            fpasswd.setSummary(pref.getContext().getString(R.string.pref_caster_passwd_summary) + "\n" + preStr);
        }

        // The three fields are editable only while the switch is off.
        fhost.setEnabled(!val);
        fport.setEnabled(!val);
        fmoutPoint.setEnabled(!val);

        // Always accepts, so the toggle is saved.
        return true;
    }

    public static class SummaryProviderForParent extends  BasePreferenceSummary {
        public  SummaryProviderForParent(String defaultText){
            super (defaultText);
        }
        /**
         * Builds "host:port/mount", e.g. "host:2101/MP", with the port defaulting to "2101" when
         * none is stored.
         */
        public static String getSummary(Context context) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String summary = "";
            summary  += ParcelUtils.getStringPref(sp, "PREF_NTRIP_SRV_HOST", "");
            summary  += ":" + ParcelUtils.getStringPref(sp, "PREF_NTRIP_SRV_PORT", "2101");
            summary  += "/" + ParcelUtils.getStringPref(sp, "PREF_NTRIP_SRV_MOUNTPOINT", "");
            summary = summary.trim();
            if(summary.equals("")) {
                summary = "<Do not output>";
            }
            return summary;
        }
        @Override
        public CharSequence provideSummary(Preference preference) {
            // Shows the constructor text on its own line above the built summary, or the summary
            // alone when that text is empty.
            String summary = getSummary(preference.getContext());
            if(m_defaultText.equals("")){
                return summary;
            }
            return m_defaultText + "\n" + summary;
        }
    }

}
