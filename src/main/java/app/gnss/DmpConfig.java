/*
 * Holds a mounting configuration of two message bytes, a nine-float matrix, four float offsets and
 * two flag bytes, and moves it to and from a buffer in one fixed order. writeBody and parse share
 * the same 56-byte layout, so a body written by one reads back through the other field for field.
 * setMountRotation fills the matrix from a compact mounting code before the packet is written. The
 * matrix field is never allocated here, so an array of at least nine floats must be assigned
 * before any of the three methods runs.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class DmpConfig extends Packet {
    public float compassOffset;
    public byte extFlags;
    public float[] matrix;
    public byte lpfFlags;
    public byte nmeaMsgs;
    public float pitchOffset;
    public float rollOffset;
    public byte ubxMsgs;
    public float yawOffset;

    @Override
    public final void writeBody(ByteBuffer b) {
        b.put(this.ubxMsgs);
        b.put(this.nmeaMsgs);
        // Matrix entries go out as index 0 through 8, right after the two message bytes, occupying
        // body bytes 2 to 37.
        for (int i = 0; i < 9; i++) {
            b.putFloat(this.matrix[i]);
        }
        b.putFloat(this.compassOffset);
        b.putFloat(this.rollOffset);
        b.putFloat(this.pitchOffset);
        b.putFloat(this.yawOffset);
        String.format("UbxCfgDmp ubxMsgs:%d nmeaMsgs:%d cmpssOff:%f rollOff:%f pitchOff:%f lpfFlags:%d\n X %.0f %.0f %.0f \n Y %.0f %.0f %.0f \n Z %.0f %.0f %.0f", new Object[]{Byte.valueOf(this.ubxMsgs), Byte.valueOf(this.nmeaMsgs), Float.valueOf(this.compassOffset), Float.valueOf(this.rollOffset), Float.valueOf(this.pitchOffset), Byte.valueOf(this.lpfFlags), Float.valueOf(this.matrix[0]), Float.valueOf(this.matrix[1]), Float.valueOf(this.matrix[2]), Float.valueOf(this.matrix[3]), Float.valueOf(this.matrix[4]), Float.valueOf(this.matrix[5]), Float.valueOf(this.matrix[6]), Float.valueOf(this.matrix[7]), Float.valueOf(this.matrix[8])});
        // The two flag bytes come last, after the four offsets, and parse expects them in this
        // same position.
        b.put(this.lpfFlags);
        b.put(this.extFlags);
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        if (b == null) {
            return null;
        }
        // Fields are read in exactly the order writeBody writes them; changing one side without
        // the other shifts every later value.
        Packet.readPayloadLength(b);
        this.ubxMsgs = b.get();
        this.nmeaMsgs = b.get();
        for (int i = 0; i < 9; i++) {
            this.matrix[i] = b.getFloat();
        }
        this.compassOffset = b.getFloat();
        this.rollOffset = b.getFloat();
        this.pitchOffset = b.getFloat();
        this.yawOffset = b.getFloat();
        this.lpfFlags = b.get();
        this.extFlags = b.get();
        return this;
    }

    // Bits 0x100 and 0x80 flip the sign of two axes; the remaining bits pick the mounting orientation.
    public final void setMountRotation(int mountRot) {
        int bitH = (mountRot & 256) == 256 ? -1 : 1;
        int bitV = (mountRot & 128) == 128 ? -1 : 1;
        // Masking with -385 clears bits 0x100 and 0x80 and leaves the base code. Only 0, 1, 2, 4,
        // 8 and 16 change the matrix; any other code returns with it untouched. Each handled case
        // writes all nine entries, with a single ±1 in every consecutive group of three. Example:
        // 0x102 gives bitH -1, bitV 1 and base 2, so entries 0, 4 and 8 become (1)(-1)(-1)=1,
        // (-1)(-1)=1 and 1, which is an identity matrix.
        switch (mountRot & -385) {
            case 0:
                this.matrix[0] = 0.0f;
                this.matrix[1] = ((float) bitH) * 1.0f;
                this.matrix[2] = 0.0f;
                // Here the sign of entry 3 depends on both flags together, so setting both bits
                // leaves it at -1.
                this.matrix[3] = ((float) bitH) * -1.0f * ((float) bitV);
                this.matrix[4] = 0.0f;
                this.matrix[5] = 0.0f;
                this.matrix[6] = 0.0f;
                this.matrix[7] = 0.0f;
                this.matrix[8] = ((float) bitV) * 1.0f;
                return;
            case 1:
                this.matrix[0] = 0.0f;
                this.matrix[1] = 0.0f;
                this.matrix[2] = ((float) bitV) * 1.0f;
                this.matrix[3] = ((float) bitH) * -1.0f;
                this.matrix[4] = 0.0f;
                this.matrix[5] = 0.0f;
                this.matrix[6] = 0.0f;
                this.matrix[7] = ((float) bitV) * 1.0f * ((float) bitH);
                this.matrix[8] = 0.0f;
                return;
            case 2:
                this.matrix[0] = ((float) bitV) * -1.0f * ((float) bitH);
                this.matrix[1] = 0.0f;
                this.matrix[2] = 0.0f;
                this.matrix[3] = 0.0f;
                this.matrix[4] = ((float) bitH) * -1.0f;
                this.matrix[5] = 0.0f;
                this.matrix[6] = 0.0f;
                this.matrix[7] = 0.0f;
                this.matrix[8] = ((float) bitV) * 1.0f;
                return;
            case 4:
                this.matrix[0] = ((float) bitH) * -1.0f * ((float) bitV);
                this.matrix[1] = 0.0f;
                this.matrix[2] = 0.0f;
                this.matrix[3] = 0.0f;
                this.matrix[4] = 0.0f;
                this.matrix[5] = ((float) bitV) * 1.0f;
                this.matrix[6] = 0.0f;
                this.matrix[7] = ((float) bitH) * 1.0f;
                this.matrix[8] = 0.0f;
                return;
            case 8:
                this.matrix[0] = 0.0f;
                this.matrix[1] = ((float) bitH) * 1.0f;
                this.matrix[2] = 0.0f;
                this.matrix[3] = 0.0f;
                this.matrix[4] = 0.0f;
                this.matrix[5] = ((float) bitV) * 1.0f;
                this.matrix[6] = ((float) bitH) * -1.0f * ((float) bitV);
                this.matrix[7] = 0.0f;
                this.matrix[8] = 0.0f;
                return;
            case 16:
                this.matrix[0] = 0.0f;
                this.matrix[1] = 0.0f;
                this.matrix[2] = ((float) bitV) * -1.0f;
                this.matrix[3] = 0.0f;
                this.matrix[4] = -1.0f * ((float) bitH);
                this.matrix[5] = 0.0f;
                this.matrix[6] = ((float) bitV) * -1.0f * ((float) bitH);
                this.matrix[7] = 0.0f;
                this.matrix[8] = 0.0f;
                return;
            default:
                return;
        }
    }
}
