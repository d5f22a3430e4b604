/*
 * Holds one channel's azimuth, elevation, SNR, satellite id and type as public fields.
 */
package app.gnss;

public final class ChannelInfo {
    public int azimuth;
    public int elevation;
    public int snr;
    public int svId;
    public byte type;
}
