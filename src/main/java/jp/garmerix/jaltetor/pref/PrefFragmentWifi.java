/*
 * Sets up the Wi-Fi settings screen from the pref_wifi XML and keeps its static-address fields
 * consistent with the DHCP switch. The DHCP switch and the IP field both report to
 * onPreferenceChange. Turning DHCP on disables the IP, mask and gateway fields, and typing an IP
 * containing "192.168." fills in a default mask. When the screen is unbound with DHCP on, the
 * three stored address strings are cleared. The nested summary provider reads the same stored keys
 * to build a one-line description for the parent screen.
 */
package jp.garmerix.jaltetor.pref;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.BasePreferenceSummary;

import app.preference.EditTextBindListener;

import app.maps.util.ParcelUtils;

public class PrefFragmentWifi extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    /**
     * Kept as fields so onPreferenceChange can tell by identity which preference fired and can
     * enable or disable the others.
     */
    private SwitchPreference m_dhcp;
    private EditTextPreference m_ip;
    private EditTextPreference m_mask;
    private EditTextPreference m_gateway;

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override // androidx.preference.PreferenceFragmentCompat
    public void onCreatePreferences(Bundle bundle, String str) {
        // This must run before any findPreference call, because the lookups below return null
        // until the XML hierarchy is loaded.
        setPreferencesFromResource(R.xml.pref_wifi, str);
        getPreferenceScreen().setIconSpaceReserved(false);
        EditTextPreference editTextPreference = (EditTextPreference) findPreference("PREF_WIFI_SSID");
        ParcelUtils.applyEditorStyle24(editTextPreference);
        EditTextPreference passwdPreference = (EditTextPreference) findPreference("PREF_WIFI_PASSWD");
        this.m_dhcp = (SwitchPreference) findPreference("PREF_WIFI_DHCP");
        this.m_dhcp.setOnPreferenceChangeListener(this);
        EditTextPreference ipPreference = (EditTextPreference) findPreference("PREF_WIFI_IP_ADDR");
        this.m_ip = ipPreference;
        this.m_ip.setOnPreferenceChangeListener(this);
        this.m_mask = (EditTextPreference) findPreference("PREF_WIFI_IP_MASK");
        this.m_gateway = (EditTextPreference) findPreference("PREF_WIFI_GATEWAY");

        // The three address fields share identical bind-listener arguments. The password field at
        // the end gets a different first argument.
        this.m_ip.setOnBindEditTextListener(new EditTextBindListener(25, null));
        this.m_mask.setOnBindEditTextListener(new EditTextBindListener(25, null));
        this.m_gateway.setOnBindEditTextListener(new EditTextBindListener(25, null));
        // The change listener only fires on user edits, so it is called once by hand with the
        // saved switch state. This makes the enabled state of the address fields match DHCP when
        // the screen opens.
        onPreferenceChange(this.m_dhcp, Boolean.valueOf(this.m_dhcp.isChecked()));
        passwdPreference.setOnBindEditTextListener(new EditTextBindListener(23, null));
    }

    @Override // androidx.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == this.m_dhcp) {
            // The cast assumes the DHCP preference always delivers a Boolean. On means the static
            // fields are disabled, off means they are editable.
            this.m_ip.setEnabled(!((Boolean) newValue).booleanValue());
            this.m_mask.setEnabled(!((Boolean) newValue).booleanValue());
            this.m_gateway.setEnabled(!((Boolean) newValue).booleanValue());
        }
        if (preference != this.m_ip || ((String) newValue).indexOf("192.168.") < 0) {
            return true;
        }
        this.m_mask.setText("255.255.255.0");
        return true;
    }

    @Override // androidx.preference.PreferenceFragmentCompat
    @SuppressLint("RestrictedApi")
    public void onUnbindPreferences() {
        SwitchPreference switchPreference = this.m_dhcp;
        // The null check covers an unbind before onCreatePreferences assigned the switch. commit()
        // writes synchronously, so the stored values are already blank when a summary is next
        // built.
        if (!(switchPreference == null || !switchPreference.isChecked())) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            edit.putString("PREF_WIFI_IP_ADDR", "");
            edit.putString("PREF_WIFI_IP_MASK", "");
            edit.putString("PREF_WIFI_GATEWAY", "");
            edit.commit();
        }
        super.onUnbindPreferences();
    }

    /**
     * Builds the summary shown for the entry that opens this screen, reading the stored Wi-Fi
     * values directly rather than the fragment's preferences.
     */
    public static class SummaryProviderForParent extends BasePreferenceSummary {
        public SummaryProviderForParent(String str) {
            super(str);
        }

        @Override // jp.garmerix.library.pref.BasePreferenceSummary
        public CharSequence provideSummary(Preference preference) {
            String str;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
            String stringPref = ParcelUtils.getStringPref(prefs, "PREF_WIFI_SSID", "");
            // An empty stored SSID hides everything else and yields "<Not set>".
            if (stringPref.equals("")) {
                str = "<Not set>";
            } else {
                String ssidText = "SSID:".concat(stringPref);
                // A missing DHCP key counts as on, matching a summary without address parts.
                boolean booleanPref = ParcelUtils.getBooleanPref(prefs, "PREF_WIFI_DHCP", true);
                String dhcpText = new StringBuilder(ssidText).append(" Dhcp:").append(booleanPref ? "On" : "Off").toString();
                if (booleanPref) {
                    str = dhcpText;
                } else {
                    StringBuilder ipBuilder = new StringBuilder(dhcpText).append(" Ip:");
                    ipBuilder.append(ParcelUtils.getStringPref(prefs, "PREF_WIFI_IP_ADDR", ""));
                    StringBuilder maskBuilder = new StringBuilder(ipBuilder.toString()).append(" Mask:");
                    maskBuilder.append(ParcelUtils.getStringPref(prefs, "PREF_WIFI_IP_MASK", ""));
                    StringBuilder gatewayBuilder = new StringBuilder(maskBuilder.toString()).append(" Geteway:");
                    gatewayBuilder.append(ParcelUtils.getStringPref(prefs, "PREF_WIFI_GATEWAY", ""));
                    str = gatewayBuilder.toString();
                }
            }
            String trim = str.trim();
            // With an empty default text the trimmed summary is returned alone. Otherwise
            // m_defaultText, a newline and the summary are joined.
            if (this.m_defaultText.equals("")) {
                return trim;
            }
            return new StringBuilder().append(this.m_defaultText).append("\n").append(trim).toString();
        }
    }
}
