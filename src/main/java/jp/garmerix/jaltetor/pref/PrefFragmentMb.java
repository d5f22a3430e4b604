/*
 * Sets up the moving-base screen, whose layout depends on whether
 * ReceiverSettings.isRwsDcmReceiver reports the receiver. For that receiver the role is fixed at
 * "64" and cannot be changed, channel and RTCM-over-BT are hidden, and the rover direction list
 * switches to its F9H arrays. Otherwise the role list drives which other items are enabled through
 * onPreferenceChange. When the screen is unbound, onUnbindPreferences turns off NTRIP switches for
 * certain roles, and SummaryProviderForParent shows the same role rules as text for a parent
 * entry.
 */
package jp.garmerix.jaltetor.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.config.ReceiverSettings;
import app.maps.util.ParcelUtils;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.BasePreferenceSummary;
import jp.garmerix.library.pref.UnitSummaryProvider;

/**
 * 移動局設定（movingbase）の設定用Fragment
 */
public class PrefFragmentMb extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener{
    private ListPreference m_role;
    private ListPreference m_direction;
    /**
     * Set in onCreatePreferences and read in onBindPreferences, so onCreatePreferences has to run
     * first.
     */
    private boolean hasF9h;

    @Override
    public void onBindPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The fallback is "64" for that receiver type and "" otherwise. A stored value, when
        // present, takes precedence.
        String ir = ParcelUtils.getStringPref(sp, "PREF_MOVING_BASE_ROLE", hasF9h ? "64" : "");
        ListPreference ep = (ListPreference)findPreference("PREF_MOVING_BASE_ROLE");
        ep.setValue(ir);

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.pref_mb, rootKey);

        PreferenceScreen scr  = getPreferenceScreen();
        scr.setIconSpaceReserved(false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        m_direction = (ListPreference)findPreference("PREF_MOVING_BASE_ROVER_DIRECTION");
        hasF9h = ReceiverSettings.isRwsDcmReceiver(sp);
        m_role = (ListPreference)findPreference("PREF_MOVING_BASE_ROLE");
        m_role.setSummaryProvider(new UnitSummaryProvider(getString(R.string.pref_mb_role_summary), ""));
        if (hasF9h){
            m_direction.setEnabled(true);
            m_role.setEnabled(false);
            // Forces role 64 and disables the list, so the user cannot pick another role on this
            // receiver.
            m_role.setValue("64");

            findPreference("PREF_MOVING_BASE_CHANNLE").setVisible(false);
            findPreference("PREF_MB_RTCM_BT_OUT").setVisible(false);

            // Entries and values are replaced together so the two arrays stay index-aligned.
            m_direction.setEntries(m_direction.getContext().getResources().getTextArray(R.array.mbRoverDirectionF9H));
            m_direction.setEntryValues(m_direction.getContext().getResources().getTextArray(R.array.mbRoverDirectionValuesF9H));
        }
        else{


            m_role.setOnPreferenceChangeListener(this);
            // Calls the listener directly with the stored role, so enable states are correct on
            // first display and not only after a change.
            onPreferenceChange(m_role, m_role.getValue());

            // チャンネル
            ListPreference lp = (ListPreference)findPreference("PREF_MOVING_BASE_CHANNLE");
            lp = (ListPreference)findPreference("PREF_MOVING_BASE_CHANNLE");
            lp.setSummaryProvider(new UnitSummaryProvider(getString(R.string.pref_mb_id_summary), "Ch"));
        }
    }

    @Override
    public void onUnbindPreferences() {
        // 各アプリで設定されたModeに寄ってWiFiSrv/NTRIPRTKSrvのENABLE,DISABLEを切り替える
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (m_role != null) {
            // The role is parsed as a decimal integer. The m_role null check skips all of this if
            // onCreatePreferences never assigned it.
            int ir = Integer.parseInt(m_role.getValue());
            // Roles 0 and 0x40 (64) leave preferences untouched. Any other role clears
            // PREF_NTRIP_SRV_ON_WIFI, and role 8 also clears PREF_NTRIP_USE. commit writes
            // synchronously before the screen goes away.
            if (ir != 0 && ir != 0x40){
                SharedPreferences.Editor ed = sp.edit();
                ed.putBoolean("PREF_NTRIP_SRV_ON_WIFI", false);
                if (ir == 8){
                    ed.putBoolean("PREF_NTRIP_USE", false);
                }
                ed.commit();
            }
        }

    }

    public static class SummaryProviderForParent extends BasePreferenceSummary{
        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        @Override
        public CharSequence provideSummary(Preference preference) {
            Context context = preference.getContext();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            // The role is read as an int with 0 as the default. Any value of 0 or below is shown
            // as not used.
            int ir = ParcelUtils.getIntPref(sp, "PREF_MOVING_BASE_ROLE", 0);

            String txt = "";
            // Example: role 16 gives "<role label> <channel>ch <direction label>", and role 64
            // leaves out the channel. Role 32 adds "RTCM via BT" when PREF_MB_RTCM_BT_OUT is true,
            // which is its default. The channel uses its values array for both lookups, so the raw
            // value is shown.
            if (ir > 0) {
                // ロール
                txt = new StringBuilder().append(txt).append(BasePreferenceSummary.getListValue(context, "PREF_MOVING_BASE_ROLE", "0",R.array.mbRoleValues,R.array.mbRole)).append(" ").toString();

                // チャンネル
                if (ir != 64)
                    txt = new StringBuilder().append(txt).append(BasePreferenceSummary.getListValue(context, "PREF_MOVING_BASE_CHANNLE", "0",R.array.mbChannelValues,R.array.mbChannelValues)).append("ch ").toString();

                // ローバー指向性
                if (ir == 8 || ir == 16 || ir == 64 ) {
                    // Uses the general direction arrays, not the F9H arrays installed on the
                    // screen.
                    txt = new StringBuilder().append(txt).append(BasePreferenceSummary.getListValue(context, "PREF_MOVING_BASE_ROVER_DIRECTION", "0",R.array.mbRoverDirectionValues,R.array.mbRoverDirection)).append(" ").toString();
                }

                // RTCM BTのアウト
                if (ir == 32)
                    if (BasePreferenceSummary.getBooleanValue(context, "PREF_MB_RTCM_BT_OUT", true))
                        txt = new StringBuilder().append(txt).append("RTCM via BT ").toString();

            }
            else{
                txt = "<Not use>";
            }
            // Removes the trailing space left by the last appended part.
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
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean bret = true;
        // Role values are treated as bit flags. Mask 0x58 covers roles 8, 16 and 64 and enables
        // the direction item, and 0x20 (role 32) enables BT out. The channel is enabled for any
        // nonzero role without bit 0x40. Example: "16" turns direction on, BT out off and channel
        // on, then sets direction to "2".
        int ir = Integer.parseInt((String)(newValue != null ? newValue : ""));

        // ローバー指向性表示制御
        m_direction.setEnabled((ir & 0x58) > 0);
        // RTCMBTOut
        findPreference("PREF_MB_RTCM_BT_OUT").setEnabled((ir & 0x20) > 0);
        // チャンネル
        findPreference("PREF_MOVING_BASE_CHANNLE").setEnabled(ir != 0  && (ir & 0x40) == 0);
        // Role 16 always resets the direction value to "2" whenever it is selected.
        if (ir == 16)
            m_direction.setValue("2");

        // Always true, so every role choice is accepted.
        return bret;
    }

}
