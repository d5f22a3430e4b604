/*
 * Sets which test-mode options can be edited, according to the receiver type that ReceiverSettings
 * reports, and forces the factory and u-blox categories visible. The nested provider lists the
 * titles of the options that are on, one per line, for a parent screen.
 */
package jp.garmerix.jaltetor.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.maps.util.ParcelUtils;
import app.config.ReceiverSettings;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.BasePreferenceSummary;
import jp.garmerix.library.pref.UnitSummaryProvider;

public class PrefFragmentTestmode extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_testmode, rootKey);
        getPreferenceScreen().setIconSpaceReserved(false);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean rs_advanced = ReceiverSettings.isAdvancedReceiver(sharedPrefs);
        boolean gnss_arsensor = ReceiverSettings.isRzsDReceiver(sharedPrefs);
        boolean f9p = ReceiverSettings.isDgPro1RwFamily(sharedPrefs);
        boolean dg_png_ubx8 = ReceiverSettings.isDgPro1Family(sharedPrefs);

        ParcelUtils.getBooleanPref(sharedPrefs, "PREF_NTRIP_BASE", false);
        // Non-short-circuit OR of two booleans; the Simple Ntrip Client and MSM7 output options
        // need either receiver type.
        boolean f9p_or_arsensor = f9p | gnss_arsensor;

        findPreference("PREF_STATIC_HOLD").setEnabled(dg_png_ubx8);
        findPreference("PREF_NTRIP_CLIENT_SIMPLE").setEnabled(f9p_or_arsensor);
        findPreference("PREF_USE_MSM7_OUT").setEnabled(f9p_or_arsensor);
        findPreference("PREF_STATIC_ROVER").setEnabled(f9p);
        findPreference("PREF_SAVE_HOST_NAME").setEnabled(rs_advanced);
        // The BeiDou GEO option is enabled only for the DgPro1Rw family, and not when
        // isRzsDReceiver also holds.
        findPreference("PREF_DISBALE_BEIDOU_GEO").setEnabled(f9p & !gnss_arsensor);
        findPreference("PREF_DISABLE_DMP_LEARNING").setEnabled(rs_advanced);

        // The M8P and M9N options are disabled for the DgPro1 family.
        findPreference("PREF_U_BLOX_M8P").setEnabled(!dg_png_ubx8);
        findPreference("PREF_U_BLOX_M9N").setEnabled(!dg_png_ubx8);
        findPreference("KEY_CAT_DGPRO1FACTORY").setVisible(true);
        findPreference("KEY_CAT_UBLOX").setVisible(true);

        boolean ubx8 = ReceiverSettings.isUbx8Receiver(sharedPrefs);
        // This second setEnabled replaces the one made from isDgPro1Family above, so the final
        // state follows isUbx8Receiver.
        findPreference("PREF_STATIC_HOLD").setEnabled(ubx8);

        // The dynamics model can be edited on ubx8 or RzsD receivers.
        findPreference("PREF_NAV5_DYNAMICS").setEnabled(ubx8 | gnss_arsensor);
        findPreference("PREF_NAV5_DYNAMICS").setSummaryProvider(
            new UnitSummaryProvider(getString(R.string.pref_nav5_dynamics_summary), "")
          );

    }

    public static class SummaryProviderForParent extends BasePreferenceSummary {

        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        @Override
        public CharSequence provideSummary(Preference preference) {

            Context context = preference.getContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Each getBooleanOnTitle term adds its newline-terminated title only when its flag is
            // on, so enabled options appear one per line and trim drops the last newline. With
            // none on, the text is empty and no placeholder is used.
            String summery = ""
                + getBooleanOnTitle(context,"PREF_STATIC_HOLD", false, "Static hold\n")
                + getBooleanOnTitle(context,"PREF_IGNORE_RTKROLE_FOR_RAWLOG", false, "Force enable raw data logging\n")
                + getBooleanOnTitle(context,"PREF_NTRIP_CLIENT_SIMPLE", false, "Simple Ntrip Client\n")
                + getBooleanOnTitle(context,"PREF_USE_MSM7_OUT", false, "Output Rtcm msm7\n")
                + getBooleanOnTitle(context,"PREF_STATIC_ROVER", false, "Fixed position Rover\n")
                + getBooleanOnTitle(context,"PREF_DISABLE_DMP_LEARNING", false, "Disable compass offset learning\n") 
                + getBooleanOnTitle(context,"PREF_U_BLOX_M8P", false, "Using M8P\n") 
                + getBooleanOnTitle(context,"PREF_U_BLOX_M9N", false, "Using M9N\n") 
                + getBooleanOnTitle(context,"FACTORY_MODE", false, "Factory mode\n") 
                ;

            summery = summery.trim();
            // An empty default text returns the list alone; otherwise the default text heads it.
            if(m_defaultText.equals(""))
                return summery;

            StringBuilder sb = new StringBuilder();
            sb.append(m_defaultText).append("\n").append(summery);
            return sb.toString();
        }
    }
}
