/*
 * Keeps the latest base-to-rover vector from either of two frame formats in one set of fields,
 * with the same units whichever receiver sent it. handleFrame picks the format from the header and
 * overwrites the fields on each accepted frame. accuracyC and svId only grow, and together they
 * give the share of fixed solutions.
 */
package app.gnss;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The rover's position relative to its base, from UBX NAV-RELPOSNED version 1 (0x01 0x3C):
 * week/tow/ticks/accuracyA are relPosN/E/D/Length in cm and yaw/pitch/roll/heading their
 * high-precision parts in 0.1 mm; accuracyB is relPosHeading and satellites accHeading, in 1e-5
 * degrees; flags as the message gives them (0x20 moving base, 0x100 heading valid, bits 3-4
 * carrier solution). version stays -1 until a message arrives. svId counts the messages with a
 * fixed carrier solution among accuracyC received. publish() hands it to the observers. A mosaic
 * receiver's SBF BaseVectorGeod (4028) fills the same fields (its PVT mode as the carrier bits).
 */
public final class StatusMessage extends ObserverHolder {
    public byte version = -1;
    public int flags;
    public int week;
    public int tow;
    public int ticks;
    public int accuracyA;
    public byte yaw;
    public byte pitch;
    public byte roll;
    public byte heading;
    public int accuracyB;
    public int satellites;
    public int svId;
    public int accuracyC;
    public Object subMessage;

    // frame: a whole UBX frame, sync bytes at 0; anything but NAV-RELPOSNED v1 is ignored.
    public final void handleFrame(ByteBuffer frame, FrameHeader header) {
        frame.order(ByteOrder.LITTLE_ENDIAN);
        if (header.frameType == 4 && header.getLength() == 4028) {
            handleBaseVector(frame);
            return;
        }
        // The payload starts at 6 (2 sync, class, ID, 2 length bytes), and NAV-RELPOSNED v1 has 64
        // payload bytes, hence 70. The offsets below are payload offsets plus 6.
        if (header.frameType != 2 || header.lengthLow != 1 || header.lengthHigh != 0x3C || frame.limit() < 6 + 64) {
            return;
        }
        this.version = frame.get(6);
        this.week = frame.getInt(14);
        this.tow = frame.getInt(18);
        this.ticks = frame.getInt(22);
        this.accuracyA = frame.getInt(26);
        this.accuracyB = frame.getInt(30);
        this.yaw = frame.get(38);
        this.pitch = frame.get(39);
        this.roll = frame.get(40);
        this.heading = frame.get(41);
        this.satellites = frame.getInt(6 + 52);
        this.flags = frame.getInt(6 + 60);
        this.accuracyC++;
        // Bits 3-4 hold the carrier solution. Example: 0x117 >> 3 is 0x22, and & 3 gives 2, which
        // is fixed.
        if ((this.flags >> 3 & 3) == 2) {
            this.svId++;
        }
    }

    // SBF BaseVectorGeod, first VectorInfoGeod sub-block: NrSV, Error, Mode, Misc, DeltaEast, DeltaNorth,
    // DeltaUp (f8, m), three velocities (f4), Azimuth (u2, 0.01 deg, 65535 none), Elevation, ...
    private void handleBaseVector(ByteBuffer frame) {
        // The check needs the first sub-block up to Azimuth at 56-57, at least one sub-block (N at
        // 14) and a 0 Error byte at 17.
        if (frame.limit() < 16 + 52 || frame.get(14) < 1 || frame.get(17) != 0) {
            return;
        }
        int mode = frame.get(18) & 0x0F;
        // Gives N, E, D order as NAV-RELPOSNED does, taking North at 28, East at 20 and Up at 36
        // negated, with metres times 100 giving cm.
        double[] cm = {frame.getDouble(28) * 100, frame.getDouble(20) * 100, -frame.getDouble(36) * 100, 0};
        cm[3] = Math.sqrt(cm[0] * cm[0] + cm[1] * cm[1] + cm[2] * cm[2]);
        int[] whole = new int[4];
        byte[] part = new byte[4];
        for (int k = 0; k < 4; k++) {
            whole[k] = (int) cm[k];
            // The int cast truncates toward zero, so whole and part keep the same sign. Example:
            // -1.23456 m is -123.456 cm, giving whole -123 and part round(-45.6) = -46 in 0.1 mm.
            part[k] = (byte) Math.round((cm[k] - whole[k]) * 100);
        }
        int azimuth = frame.getShort(56) & 0xFFFF;
        this.version = 1;
        this.week = whole[0];
        this.tow = whole[1];
        this.ticks = whole[2];
        this.accuracyA = whole[3];
        this.yaw = part[0];
        this.pitch = part[1];
        this.roll = part[2];
        this.heading = part[3];
        // Steps of 0.01 degree times 1000 give the 1e-5 degree unit, so 12345 (123.45 degrees)
        // becomes 12345000.
        this.accuracyB = azimuth == 0xFFFF ? 0 : azimuth * 1000;
        this.satellites = 0;
        // PVT mode 4 RTK fixed, 5 RTK float: the carrier bits; a solution gives fix OK and valid.
        this.flags = (mode == 4 ? 0x10 : mode == 5 ? 0x08 : 0) | (mode != 0 ? 0x05 : 0) | (azimuth != 0xFFFF ? 0x100 : 0);
        this.accuracyC++;
        if (mode == 4) {
            this.svId++;
        }
    }

    // Carrier solution and heading state, e.g. "FIX / heading valid".
    public final String describeFlags() {
        int carr = this.flags >> 3 & 3;
        // Bit 0 separates a fix without a carrier solution ("NO RTK") from no fix at all. Example:
        // flags 0x101 give "NO RTK / heading valid".
        String text = carr == 2 ? "FIX" : carr == 1 ? "FLOAT" : (this.flags & 1) != 0 ? "NO RTK" : "NO FIX";
        return text + ((this.flags & 0x100) != 0 ? " / heading valid" : " / no heading");
    }
}
