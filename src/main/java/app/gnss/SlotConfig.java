/*
 * One slot's id, rate, channel, config bits and enabled flag, as used by GnssConfig.
 */
package app.gnss;

public final class SlotConfig {
    public int config;
    public boolean enabled;
    public byte channel;
    public byte prn;
    public byte rate;
}
