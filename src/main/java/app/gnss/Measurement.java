/*
 * Plain data with no logic; valid and timestamp stay false and 0 until the owner sets them.
 */
package app.gnss;

/**
 * One channel of ChannelList (UBX 0x0A/0x7A): prn, carrier and doppler counts. NtripStatus keeps
 * its own copies and marks them valid with the time it saw them change.
 */
public final class Measurement {
    public short prn;
    public int carrier;
    public int doppler;
    public boolean valid;
    public long timestamp;
}
