/*
 * Outgoing packet whose 13-byte body is three int offsets followed by the mode byte; parse always
 * returns null, so replies are not decoded into it.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class ImuConfig extends Packet {
    public byte mode = 1;
    public int xOffset = 0;
    public int yOffset = 0;
    public int zOffset = 0;

    public ImuConfig() {
        this.msgClass = 9;
        this.length = (short) 13;
    }

    @Override
    public final void writeBody(ByteBuffer b) {
        b.putInt(this.xOffset);
        b.putInt(this.yOffset);
        b.putInt(this.zOffset);
        b.put(this.mode);
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        return null;
    }
}
