/*
 * Carries a 16-byte status record that writeBody and parse handle in the same field order, so
 * writing and then reading back yields the same values.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class TimeStatus extends Packet {
    public byte channel;
    public int length3;
    public short offset;
    public byte flagsA;
    public byte flagsB;
    public byte flagsC;
    public short rate;
    public int timestamp;

    @Override
    public final void writeBody(ByteBuffer b) {
        // Layout is byte, short, int, three bytes, short, int, totalling 1+2+4+3+2+4 = 16 bytes;
        // any reordering here needs the same change in parse.
        b.put(this.channel);
        b.putShort(this.rate);
        b.putInt(this.timestamp);
        b.put(this.flagsA);
        b.put(this.flagsB);
        b.put(this.flagsC);
        b.putShort(this.offset);
        b.putInt(this.length3);
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        if (b == null) {
            return null;
        }
        Packet.readPayloadLength(b);
        this.channel = b.get();
        this.rate = b.getShort();
        this.timestamp = b.getInt();
        this.flagsA = b.get();
        this.flagsB = b.get();
        this.flagsC = b.get();
        this.offset = b.getShort();
        this.length3 = b.getInt();
        return this;
    }
}
