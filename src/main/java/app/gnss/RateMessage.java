/*
 * Holds one CFG-RATE payload. writeBody and parse use the same three-short order, so a parsed
 * reply can be changed and sent back; version and msgClass carry the class and ID bytes.
 */
package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-RATE (0x06 0x08): measRate in ms, one navigation solution per measurement, aligned to
 * GPS time. An empty encode polls it.
 */
public final class RateMessage extends Packet {
    public short measRate;
    public short navRate = 1;
    public short timeRef = 1;

    public RateMessage() {
        this.version = 6;
        this.msgClass = 8;
        this.length = 6;
    }

    @Override
    public final void writeBody(ByteBuffer b) {
        b.putShort(this.measRate);
        b.putShort(this.navRate);
        b.putShort(this.timeRef);
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        // With fewer than six payload bytes it gives null and leaves the fields unchanged.
        if (b == null || Packet.readPayloadLength(b) < 6) {
            return null;
        }
        this.measRate = b.getShort();
        this.navRate = b.getShort();
        this.timeRef = b.getShort();
        return this;
    }
}
