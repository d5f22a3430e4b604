/*
 * Plain holder for one time mark's values under the field names above; nothing in it checks or
 * converts them.
 */
package app.gnss;

/**
 * A UBX TIM-TM2 time mark: type holds flags, svId/snr the rising edge (towMsR, towSubMsR ns),
 * elevation/azimuth the falling edge (towMsF, towSubMsF ns).
 */
public final class TotalTimeTm2 {
    public byte type;
    public int svId;
    public int snr;
    public int elevation;
    public int azimuth;
}
