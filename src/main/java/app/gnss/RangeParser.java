package app.gnss;

import java.nio.ByteBuffer;

/**
 * Vendor UBX 0x06 0xAB naming a firmware file for the receiver: status, then payload, a 64-byte
 * zero-padded name.
 */
public final class RangeParser extends Packet {
    public byte status;
    public final byte[] payload = new byte[64];

    public RangeParser() {
        this.version = 6;
        this.msgClass = (byte) 0xAB;
        this.length = 65;
    }

    @Override
    public final void writeBody(ByteBuffer b) {
        b.put(this.status);
        b.put(this.payload);
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        if (b == null || Packet.readPayloadLength(b) < 65) {
            return null;
        }
        this.status = b.get();
        b.get(this.payload);
        return this;
    }
}
