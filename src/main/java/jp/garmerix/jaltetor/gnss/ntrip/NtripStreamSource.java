/*
 * Builds an NtripClient that reads the P2P peer's stream, taking host, port and credentials from
 * NtripRtkSource's preferences.
 */
package jp.garmerix.jaltetor.gnss.ntrip;

import android.content.Context;
import android.content.SharedPreferences;

import app.maps.util.ParcelUtils;

/**
 * P2P rover side: asks the NTRIP client settings' caster for the stream its peer base uploads
 * under the peer id ({@link NtripRtkSource}).
 */
public class NtripStreamSource extends NtripClient {
    public final String peerId;

    public NtripStreamSource(Context context, String peerId) {
        // The super call must come first, so host and port are read from the preferences inline;
        // the port falls back to 80.
        super(ParcelUtils.getStringPref(NtripRtkSource.prefs(context), "PREF_NTRIP_HOST", ""),
                ParcelUtils.getIntPref(NtripRtkSource.prefs(context), "PREF_NTRIP_PORT", 80), "NtripP2pThread");
        SharedPreferences prefs = NtripRtkSource.prefs(context);
        this.peerId = peerId;
        // The mount point is the peer id itself, so the caster path is the id the base uploaded
        // under.
        this.mountpoint = peerId;
        this.username = ParcelUtils.getStringPref(prefs, "PREF_NTRIP_USERNAME", "");
        this.password = ParcelUtils.getStringPref(prefs, "PREF_NTRIP_PASSWORD", "");
        this.sendGga = 0;
    }
}
