/*
 * Port setup packet: writeBody sends mode, flags and status, while parse reads mode, flags and up
 * to six further payload bytes.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class PortConfig extends Packet {
    public byte flags = 0;
    public final byte[] payload = new byte[6];
    public byte mode = 0;
    public byte status = 0;

    public PortConfig() {
        this.msgClass = 1;
        this.length = (short) 3;
    }

    @Override
    public final void writeBody(ByteBuffer b) {
        b.put(this.mode);
        b.put(this.flags);
        b.put(this.status);
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        if (b == null) {
            return null;
        }
        int length = Packet.readPayloadLength(b);
        this.mode = b.get();
        this.flags = b.get();
        // Copies min(length - 2, 6) bytes, so a length of 5 fills payload[0..2] and leaves the
        // other entries holding earlier values; a length of 2 or less copies none.
        for (int i = 0; i < Math.min(length - 2, this.payload.length); i++) {
            this.payload[i] = b.get();
        }
        return this;
    }

    @Override
    public final short readExtraLength(ByteBuffer b, short s) {
        // Writes s plus 2 as a short before mode and flags, so 3 becomes 5, and returns that sum.
        short s2 = (short) (s + 2);
        b.putShort(s2);
        b.put(this.mode);
        b.put(this.flags);
        return s2;
    }

    public final void configure(byte baudCode, byte flags) {
        // The second argument lands in status, while baudCode goes to flags.
        this.mode = -16;
        this.flags = baudCode;
        this.status = flags;
    }
}
