/*
 * Sets up the Bluetooth settings screen and gives its auto-connect entry a summary with a "sec"
 * unit. The nested provider joins the reconnect interval and three on/off options into one short
 * text for a parent screen, read from stored preferences.
 */
package jp.garmerix.jaltetor.pref;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.BasePreferenceSummary;
import jp.garmerix.library.pref.UnitSummaryProvider;

public class PrefFragmentBluetooth
        extends PreferenceFragmentCompat {


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_bluetooth, rootKey);

        PreferenceScreen ps = getPreferenceScreen();
        ps.setIconSpaceReserved(false);

        Preference pref = findPreference("PREF_AUTO_MATIC_CONNECT");
        pref.setSummaryProvider(new UnitSummaryProvider(ps.getContext().getString(R.string.pref_auto_connect_summary), "sec"));
    }

    public static class SummaryProviderForParent extends BasePreferenceSummary {

        public SummaryProviderForParent(String title ){
            super(title);
        }

        @Override
        public CharSequence provideSummary(Preference pref) {
            android.content.Context appContext = pref.getContext();
            String value = "";

            // The stored value "0" means no reconnect; any other value is printed as a number of
            // seconds, for example "10" becomes "Retries:10sec".
            String interval = getListValue(appContext, "PREF_AUTO_MATIC_CONNECT", "0", R.array.reconnectInterval, R.array.reconnectInterval);

            if( interval.equals("0") ){
                value += "<No reconnect>";
            }
            else{
                value += "Retries:" + interval + "sec";
            }

            // Parts are separated by two spaces; the trim at the end only removes spaces at either
            // end, not the gaps between parts.
            value += "  ";

            value += getBooleanOnTitle(appContext, "PREF_BT_INSECURE", false, R.string.pref_bt_adv_insecure);

            value += "  ";

            value += getBooleanOnTitle(appContext, "PREF_BT_USE_PORT1", false, R.string.pref_bt_adv_port1);

            value += "  ";

            value += getBooleanOnTitle(appContext, "PREF_BT_KEEP_ALIVE", false, R.string.pref_bt_adv_keep_alive_title);


            value = value.trim();

            // An empty default text gives the bare summary; otherwise the default text comes
            // first, with the summary on the next line.
            if (m_defaultText.equals("")){
                return  value;
            }

            return  m_defaultText + "\n" + value;

        }
    }

}
