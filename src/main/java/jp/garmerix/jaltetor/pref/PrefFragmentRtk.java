/*
 * Configures the RTK roles: a rover that receives corrections through an NTRIP client, a base that
 * sends them through an NTRIP server, and receiver-side NTRIP and peer-to-peer options.
 * onPreferenceChange recomputes the enabled state of each dependent entry from the rover and base
 * switches. A MutualSwitchListener pairs the P2P switch with the receiver-side NTRIP switch, and
 * its exclusive flag follows the roles. onBindPreferences reloads the receiver-side switch and
 * re-syncs that pair, while onUnbindPreferences resets the moving-base role when it conflicts with
 * the chosen options.
 */
package jp.garmerix.jaltetor.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import app.maps.util.ParcelUtils;
import app.config.ReceiverSettings;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.BasePreferenceSummary;
import jp.garmerix.library.pref.MutualSwitchListener;
import jp.garmerix.library.pref.UnitSummaryProvider;

public class PrefFragmentRtk extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener{

    /**
     * The rover switch (PREF_NTRIP_USE) and base switch (PREF_NTRIP_BASE) get this fragment as
     * their change listener in onCreatePreferences.
     */
    SwitchPreference m_swRover;
    SwitchPreference m_swBase;
    SwitchPreference m_swP2P;
    SwitchPreference swNtripOnReceiver;
    ListPreference m_rtcmType;

    MutualSwitchListener m_singleSel;
    /**
     * Stays null until onCreatePreferences builds it, which is why onBindPreferences checks it.
     */
    MutualSwitchListener m_singleSelP2p = null;

    /**
     * Labels and values for the RTCM type list, chosen per receiver in onCreatePreferences.
     */
    private String[] typeNmae;
    private String[] typeNmaeValues;

    /**
     * Set from ReceiverSettings.isRzsDReceiver; selects the shorter RTCM type list.
     */
    boolean m_isMx5 = false;

    @Override
    public void onUnbindPreferences()
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPrefs.edit();

        // The role is read as an int, but it is written back as the string "0".
        int RoleValue = ParcelUtils.getIntPref(sharedPrefs, "PREF_MOVING_BASE_ROLE", 0);
        // Role 64 is kept even when receiver-side NTRIP is on; any other role is reset to "0" in
        // that case.
        if(RoleValue != 64)
        {
            if((swNtripOnReceiver != null) && swNtripOnReceiver.isChecked() )
                editor.putString("PREF_MOVING_BASE_ROLE","0");
        }

        // A checked rover switch also clears role 8 or 16; for example, role 16 with the rover on
        // becomes "0".
        if((m_swRover != null) && m_swRover.isChecked() && (RoleValue == 8 || RoleValue == 16) )
        {
            editor.putString("PREF_MOVING_BASE_ROLE","0");
        }
        // commit writes synchronously, so the reset is stored before the screen is left.
        editor.commit();
    }

    @Override
    public void onBindPreferences()
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        SwitchPreference wifiSw = (SwitchPreference)findPreference("PREF_NTRIP_SRV_ON_WIFI");
        // Re-reads the stored value so the switch shows the current setting each time the screen
        // is bound.
        wifiSw.setChecked(ParcelUtils.getBooleanPref(sharedPrefs, "PREF_NTRIP_SRV_ON_WIFI", false));

        if(m_singleSelP2p != null)
        {
            // The P2P pair's exclusivity follows the rover switch. Calling the listener with the
            // second switch's current state re-evaluates the pair under that flag.
            m_singleSelP2p.exclusive = m_swRover.isChecked();
            m_singleSelP2p.onPreferenceChange(m_singleSelP2p.secondSwitch,m_singleSelP2p.secondSwitch.isChecked());
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_rtk, rootKey);
        getPreferenceScreen().setIconSpaceReserved(false);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        m_isMx5 = ReceiverSettings.isRzsDReceiver(sharedPrefs);

        m_rtcmType = (ListPreference)findPreference("PREF_NTRIP_SRV_RTCM_TYPE");

        // Value "0" is each receiver's default. The longer list shows "2" before "1", so values
        // are not in display order. The summary provider below maps the same values to text.
        if(m_isMx5)
        {
            typeNmae = new String[] {"3.2 (Default)", "3.0/3.1"};
            typeNmaeValues = new String[] {"0", "1"};
        }
        else
        {
            typeNmae = new String[] {"3.3 (Default)", "3.2 (F/W 4.1 or Later)", "3.0/3.1 (F/W 4.1 or Later)"};
            typeNmaeValues = new String[] {"0", "2", "1"};
        }
        m_rtcmType.setEntries(typeNmae);
        m_rtcmType.setEntryValues(typeNmaeValues);

        EditTextPreference edtSvrName = (EditTextPreference)findPreference("PREF_P2P_PEER_ID");
        ParcelUtils.applyEditorStyle24(edtSvrName);

        m_swRover = (SwitchPreference)findPreference("PREF_NTRIP_USE");
        m_swBase = (SwitchPreference)findPreference("PREF_NTRIP_BASE");
        m_swP2P = (SwitchPreference)findPreference("PREF_P2P");
        m_swRover.setOnPreferenceChangeListener(this);
        m_swBase.setOnPreferenceChangeListener(this);
        // The child screens' providers get an empty default text, so each entry shows only its
        // computed summary.
        findPreference("PREF_NTRIP_CLT_H").setSummaryProvider(new PrefFragmentNtripCltBase.SummaryProviderForParent(""));
        findPreference("PREF_RTKBASE_POS").setSummaryProvider(new PrefFragmentPos.SummaryProviderForParent(""));
        findPreference("PREF_NTRIP_SRV_H").setSummaryProvider(new PrefFragmentNtripSrv.SummaryProviderForParent(""));

        findPreference("PREF_P2P_PEER_ID").setSummaryProvider(
            new UnitSummaryProvider(getString(R.string.pref_rtk_p2p_id_summary), "")
          );

        boolean advancedReceiever = ReceiverSettings.isAdvancedReceiver(sharedPrefs);
        swNtripOnReceiver = (SwitchPreference)findPreference("PREF_NTRIP_SRV_ON_WIFI");
        // Receiver-side NTRIP can only be edited on receivers that ReceiverSettings reports as
        // advanced.
        swNtripOnReceiver.setEnabled(advancedReceiever);

        // The P2P pair's initial exclusivity follows the rover switch, as in onBindPreferences.
        m_singleSelP2p = new MutualSwitchListener(m_swP2P,swNtripOnReceiver, m_swRover.isChecked());

        m_singleSel = new MutualSwitchListener(m_swRover,m_swBase, true);

        // The base branch also reads the rover switch, so this single call sets every dependent
        // entry for both current states.
        onPreferenceChange(m_swBase, m_swBase.isChecked());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean bChecked = (Boolean)newValue;
        // newValue is the changed switch's new state, while the other switch is read from its
        // widget. The changed widget still holds its old value while the listener runs.
        if(preference == m_swRover)
        {
            findPreference("PREF_NTRIP_CLT_H").setEnabled(bChecked);
            findPreference("PREF_RTK_BEEP").setEnabled(bChecked);

            findPreference("PREF_RTKBASE_POS").setEnabled(m_swBase.isChecked());
            findPreference("PREF_NTRIP_SRV_H").setEnabled(m_swBase.isChecked());
            findPreference("PREF_NTRIP_SRV_RTCM_TYPE").setEnabled(m_swBase.isChecked());

            // In the rover branch exclusivity follows the rover's new state; in the base branch it
            // is the inverse of the base state.
            m_singleSelP2p.exclusive = bChecked;
            m_singleSelP2p.onPreferenceChange(m_singleSelP2p.secondSwitch,m_singleSelP2p.secondSwitch.isChecked());

            // bChecked is reused to mean "some role is on": the NTRIP option group stays enabled
            // while the rover or the base is on.
            bChecked = m_swBase.isChecked() || bChecked;
            findPreference("PREF_GRP_NTRIP_OPT").setEnabled(bChecked);
            findPreference("PREF_NTRIP_SRV_RTCM_INTERVAL").setEnabled(m_swBase.isChecked());
            findPreference("PREF_OUTPUT_RTCM_1008").setEnabled(m_swBase.isChecked());
        }
        else if(preference == m_swBase)
        {
            findPreference("PREF_NTRIP_CLT_H").setEnabled(m_swRover.isChecked());
            findPreference("PREF_RTK_BEEP").setEnabled(m_swRover.isChecked());

            // Base-only entries: the position, server settings, RTCM type and interval, and the
            // 1008 message output.
            findPreference("PREF_RTKBASE_POS").setEnabled(bChecked);
            findPreference("PREF_NTRIP_SRV_H").setEnabled(bChecked);
            findPreference("PREF_NTRIP_SRV_RTCM_TYPE").setEnabled(bChecked);
            findPreference("PREF_NTRIP_SRV_RTCM_INTERVAL").setEnabled(bChecked);
            findPreference("PREF_OUTPUT_RTCM_1008").setEnabled(bChecked);

            m_singleSelP2p.exclusive = !bChecked;
            m_singleSelP2p.onPreferenceChange(m_singleSelP2p.secondSwitch,m_singleSelP2p.secondSwitch.isChecked());

            bChecked = m_swRover.isChecked() || bChecked;
            findPreference("PREF_GRP_NTRIP_OPT").setEnabled(bChecked);
        }
        return true;
    }

    public static class SummaryProviderForParent extends BasePreferenceSummary {

        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        @Override
        public CharSequence provideSummary(Preference preference) {
            Context context = preference.getContext();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Reads the stored flags, so the text reflects saved values rather than the switches.
            boolean ntripUse = BasePreferenceSummary.getBooleanValue(context,"PREF_NTRIP_USE",false);
            boolean ntripBase = BasePreferenceSummary.getBooleanValue(context,"PREF_NTRIP_BASE",false);
            String summery = "";

            if(ntripUse)
            {
                summery += "Rover: " + PrefFragmentNtripCltBase.SummaryProviderForParent.getSummary(context) + " ";
                if(BasePreferenceSummary.getBooleanValue(context,"PREF_RTK_BEEP",false))
                    summery += "Sound ";
            }

            if(ntripBase)
            {
                summery = "Base: " + PrefFragmentNtripSrv.SummaryProviderForParent.getSummary(context) + " ";
                summery += PrefFragmentPos.SummaryProviderForParent.getSummary(context) + " ";

                // RTCM type "0" reads as the default, and "1" and "2" as their versions; any other
                // value adds nothing.
                String strsumplus = sharedPrefs.getString("PREF_NTRIP_SRV_RTCM_TYPE", "0");
                if(strsumplus.equals("0"))
                    summery += "RTCM_Default ";
                else if(strsumplus.equals("1"))
                    summery += "RTCM_3.0/3.1 ";
                else if(strsumplus.equals("2"))
                    summery += "RTCM_3.2 ";

                summery += BasePreferenceSummary.getBooleanOnTitle(context,"PREF_OUTPUT_RTCM_1008", false, "RTCM_1008_ON\n");
            }

            // The receiver-side NTRIP and P2P lines appear only when some role is on; the P2P line
            // is its title followed by the stored peer id.
            if(ntripUse || ntripBase)
            {
                summery += BasePreferenceSummary.getBooleanOnTitle(context,"PREF_NTRIP_SRV_ON_WIFI", false, R.string.use_reciever_ntrip_system);
                if(BasePreferenceSummary.getBooleanValue(context,"PREF_P2P",false))
                {
                    summery += "\n" + BasePreferenceSummary.getBooleanOnTitle(context,"PREF_P2P", false, R.string.pref_rtk_p2p_title);
                    summery += ParcelUtils.getStringPref(sharedPrefs, "PREF_P2P_PEER_ID", "");
                    summery += "\n";
                }
            }

            summery = summery.trim();
            // With no role on and nothing else added, the text becomes "<Not use>".
            if(summery.equals(""))
                summery = "<Not use>";

            if(m_defaultText.equals(""))
                return summery;

            StringBuilder sb = new StringBuilder();
            sb.append(m_defaultText).append("\n").append(summery);
            return sb.toString();
        }
    }
}
