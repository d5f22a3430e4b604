/*
 * Fixed-layout body for the Packet framing: the constructor sets msgClass, length and two header
 * shorts, writeBody emits 13 bytes of fields and then zeros, and parse skips the payload length
 * and reads the same 13 bytes in the same order.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class PortConfigMessage extends Packet {
    public int timeTag;
    public byte flagsA;
    public byte flagsB;
    public byte mode;
    public short size;
    public short version2;
    public short length2;

    public PortConfigMessage() {
        version2 = 2;
        super.msgClass = 35;
        super.length = 40;
        length2 = 8;
    }

    @Override
    public final void writeBody(final ByteBuffer byteBuffer) {
        byteBuffer.putShort(version2);
        byteBuffer.putShort(length2);
        byteBuffer.putInt(this.timeTag);
        byteBuffer.putShort(this.size);
        byteBuffer.put(this.mode);
        byteBuffer.put(this.flagsA);
        byteBuffer.put(this.flagsB);
        // Pads until the buffer position, not the body size, reaches 40: a body started at
        // position 0 gets 27 zero bytes, and one started later gets fewer.
        for (int i = byteBuffer.position(); i < 40; ++i) {
            byteBuffer.put((byte) 0);
        }
    }

    @Override
    public final Packet parse(final ByteBuffer byteBuffer) {
        if (byteBuffer == null) {
            return null;
        }
        Packet.readPayloadLength(byteBuffer);
        this.version2 = byteBuffer.getShort();
        this.length2 = byteBuffer.getShort();
        this.timeTag = byteBuffer.getInt();
        this.size = byteBuffer.getShort();
        this.mode = byteBuffer.get();
        this.flagsA = byteBuffer.get();
        this.flagsB = byteBuffer.get();
        return this;
    }
}
