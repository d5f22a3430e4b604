/*
 * Builds the GNSS selection screen and adjusts it to the receiver, using PREF_RECEIVER_TYPE and
 * ReceiverSettings checks to decide which switches are shown, enabled or forced off. It listens to
 * two switches: turning GPS off also clears SLAS, and turning MADOCA on must pass
 * MadocaValidate(0). That method always refuses here, so a subclass must override it for MADOCA to
 * be turned on. SummaryProviderForParent lists the enabled systems for a parent entry.
 */
package jp.garmerix.jaltetor.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.maps.util.ParcelUtils;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.MutualSwitchListener;
import jp.garmerix.library.pref.BasePreferenceSummary;

import app.config.ReceiverSettings;

/**
 * GNSS設定の設定用Fragment
 */
public class PrefFragmentNavBase extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener{

    /**
     * Holds the GPS switch despite its name. Its changes can clear SLAS.
     */
    protected SwitchPreference m_swQzs;
    protected SwitchPreference m_swSlas;
    /**
     * Kept as fields so the MutualSwitchListener pairing GLONASS with BeiDou, and the one pairing
     * CLAS with MADOCA, live as long as the fragment.
     */
    protected MutualSwitchListener m_singleSel;
    protected SwitchPreference swMadoca;
    protected  MutualSwitchListener m_singleSel2;

    public static class SummaryProviderForParent extends BasePreferenceSummary {
        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }
 
        @Override
        public CharSequence provideSummary(Preference preference) {
            Context context = preference.getContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            String txt = "";
            // Every key defaults to true, so with nothing stored the summary lists every system.
            if (BasePreferenceSummary.getBooleanValue(context, "PREF_GNSS_GPS", true)){
                // An enabled GPS switch is reported as both GPS and QZSS.
                txt = "GPS QZSS ";
            }
            if(BasePreferenceSummary.getBooleanValue(context, "PREF_GNSS_GLONASS", true)){
                txt = new StringBuilder().append(txt).append("GLONASS ").toString();
            }
            if(BasePreferenceSummary.getBooleanValue(context, "PREF_GNSS_Galileo", true)){
                txt = new StringBuilder().append(txt).append("Galileo ").toString();
            }
            if(BasePreferenceSummary.getBooleanValue(context, "PREF_GNSS_BeiDo", true)){
                txt = new StringBuilder().append(txt).append("Beidou ").toString();
            }
            if(BasePreferenceSummary.getBooleanValue(context, "PREF_GNSS_IMES", true)){
                txt = new StringBuilder().append(txt).append("IMES ").toString();
            }
            if(BasePreferenceSummary.getBooleanValue(context, "PREF_GNSS_SBAS", true)){
                txt = new StringBuilder().append(txt).append("SBAS ").toString();
            }
            if(BasePreferenceSummary.getBooleanValue(context, "PREF_QZSS_L1S", true)){
                txt = new StringBuilder().append(txt).append("SLAS ").toString();
            }
            if(BasePreferenceSummary.getBooleanValue(context, "PREF_QZSS_CLAS", true)){
                txt = new StringBuilder().append(txt).append("CLAS ").toString();
            }
            if(BasePreferenceSummary.getBooleanValue(context, "PREF_QZSS_MADOCA", true)){
                txt = new StringBuilder().append(txt).append("MADOCA ").toString();
            }
            txt = txt.trim();
            if (m_defaultText.equals("")) {
                return txt;
            }
            else{
                return new StringBuilder().append(m_defaultText).append("\n").append(txt).toString();
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_nav, rootKey);

        PreferenceScreen scr  = getPreferenceScreen();
        scr.setIconSpaceReserved(false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Non-short-circuit OR, so both checks always run. The result is true for either receiver
        // family.
        boolean DgPro1 = ReceiverSettings.isDgPro1RwFamily(sp) | ReceiverSettings.isRzsDReceiver(sp);

        boolean DgZ_web = ReceiverSettings.isRzsDReceiver(sp);
        String sv = ParcelUtils.getStringPref(sp, "PREF_RECEIVER_TYPE", "");
        int a = sv.indexOf("RZS.DC");
        // indexOf returning 0 means the type string starts with "RZS.DC".
        boolean b = a == 0;

        // GLONASS
        SwitchPreference csp = (SwitchPreference)findPreference("PREF_GNSS_GLONASS");
        m_swQzs = (SwitchPreference)findPreference("PREF_GNSS_GPS");
        m_swQzs.setOnPreferenceChangeListener(this);
        // IMES
        SwitchPreference csi = (SwitchPreference)findPreference("PREF_GNSS_IMES");
        // SLAS
        m_swSlas = (SwitchPreference)findPreference("PREF_QZSS_L1S");

        // 周波数グループはRZS.DC以外のRZS.D系でのみ表示
        PreferenceCategory pc = (PreferenceCategory)findPreference("PREF_GRP_FRQUENCY");
        // Example: a type starting with "RZS.DC" sets b to true, which hides the group and
        // unchecks L5 even when isRzsDReceiver is true. A receiver that fails isRzsDReceiver hides
        // it as well.
        pc.setVisible(DgZ_web && !b);
        if (!DgZ_web || b)
            ((SwitchPreference)findPreference("PREF_FREQ_L5")).setChecked(false);

        // For these receivers IMES is hidden and turned off, and SLAS is cleared if GPS is off.
        // All other receivers pair GLONASS with BeiDou and get SLAS disabled and off.
        if (DgPro1) {
            csp.setSummary("");
            csi.setVisible(false);
            csi.setChecked(false);
            if (!m_swQzs.isChecked()){
                m_swSlas.setChecked(false);
            }
        }
        else { 
            // それ以外の場合
            SwitchPreference csbd = (SwitchPreference)findPreference("PREF_GNSS_BeiDo");
            m_singleSel = new MutualSwitchListener(csp, csbd, true);

            m_swSlas.setEnabled(false);
            m_swSlas.setChecked(false);
        }
        // Runs after either branch, so RZS.D receivers always end with SLAS disabled and
        // unchecked, even though the DgPro1 branch leaves it enabled.
        if (DgZ_web){
            m_swSlas.setEnabled(false);
            m_swSlas.setChecked(false);
        }

        // CLAS-MADOCAの設定
        a = sv.indexOf("RWS.DC");
        boolean rws = a == 0;
        a = sv.indexOf("RZS.DC");
        boolean rzs = a == 0;


        // CLAS-MADOCAの設定
        SwitchPreference csclas = (SwitchPreference)findPreference("PREF_QZSS_CLAS");
        swMadoca = (SwitchPreference)findPreference("PREF_QZSS_MADOCA");
        swMadoca.setOnPreferenceChangeListener(this);
        m_singleSel2 = new MutualSwitchListener(csclas, swMadoca, true);
        // CLAS and MADOCA are usable only when the type starts with "RWS.DC" or "RZS.DC".
        // Otherwise both are disabled and unchecked; when they are usable, the SBAS summary is
        // cleared instead.
        csclas.setEnabled(rws|rzs);
        swMadoca.setEnabled(rws|rzs);

        if (!rws && !rzs){
            csclas.setChecked(false);
            swMadoca.setChecked(false);

        }
        else{
            Preference sssbs = findPreference("PREF_GNSS_SBAS");
            sssbs.setSummary("");

        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object arg1) {

        // Madoca設定時の処理
        if (preference == swMadoca && ((Boolean)arg1).booleanValue()) {
            // Returning false rejects the change, so the switch keeps its old state. Turning
            // MADOCA off is never checked.
            if (!MadocaValidate(0)){
                return false;
            }
        }
        // Only turning GPS off matters here. Turning it back on does not restore SLAS.
        if (preference == m_swQzs){
            if (!((Boolean)arg1).booleanValue()){
                m_swSlas.setChecked(false);
            }
        }

        // Every change is accepted unless MADOCA validation refused it.
        return true;
    }

    /**
     * The base version refuses every index. PrefFragmentNav overrides it with the real license
     * check.
     */
    public boolean MadocaValidate(int arg2) {
        return false;
    }

}
