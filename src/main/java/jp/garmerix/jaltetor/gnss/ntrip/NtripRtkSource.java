/*
 * Server source configured from stored preferences: host, port (80 when unset) and password come
 * from the NTRIP server settings. The station record carries the peer id as mountpoint and
 * "sNTRIP" as generator, and the source is enabled as soon as it is built.
 */
package jp.garmerix.jaltetor.gnss.ntrip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.maps.util.ParcelUtils;

/**
 * P2P base side: the base's RTCM is uploaded to the NTRIP server settings' caster under the peer
 * id as mountpoint, where the paired rover ({@link NtripStreamSource}) asks for the same id.
 */
public class NtripRtkSource extends NtripServerSource {
    public final String peerId;

    public NtripRtkSource(Context context, String peerId) {
        super(ParcelUtils.getStringPref(prefs(context), "PREF_NTRIP_SRV_HOST", ""),
                ParcelUtils.getIntPref(prefs(context), "PREF_NTRIP_SRV_PORT", 80));
        this.peerId = peerId;
        this.enabled = true;
        this.password = ParcelUtils.getStringPref(prefs(context), "PREF_NTRIP_SRV_PASSWORD", "");
        NtripSettings str = new NtripSettings();
        str.mountpoint = peerId;
        str.clientName = "sNTRIP";
        this.settings = str;
    }

    /**
     * The preferences are looked up afresh on each call; the constructor asks once per setting.
     */
    static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
