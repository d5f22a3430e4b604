/*
 * Received frame header with a 13-bit length and a validity test for one fixed type and length.
 */
package app.gnss;

public class FrameHeader {
    public byte lengthLow;
    public byte lengthHigh;
    public short extraA;
    public byte frameType;
    public short extraB;
    public boolean valid = false;

    public final boolean isValid() {
        return this.frameType == 4 && getLength() == 4027;
    }

    // 13-bit value built from the high and low bytes.
    public final short getLength() {
        // Example: high 0x0F and low 0xBB give 0x0FBB = 4027, the length isValid requires.
        return (short) ((((this.lengthHigh << 8) | (this.lengthLow & 255)) & 8191) | 0);
    }
}
