package jp.garmerix.jaltetor.gnss.ntrip;

/**
 * What an NTRIP client asks of the session: the GGA sentence it sends upstream to the caster and a
 * sink for the RTCM bytes that come down.
 */
public interface NtripCallback {
    /** The current position as a complete $GPGGA sentence with CRLF, or "" while there is none. */
    String buildGgaSentence();

    /** Takes correction bytes received from the caster; false when they could not be passed on. */
    boolean onRtcmData(byte[] bytes, int length);
}
