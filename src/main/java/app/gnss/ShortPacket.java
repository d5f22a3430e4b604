/*
 * Writes a zero byte and then code as its body; parse reads nothing and returns null.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class ShortPacket extends Packet {
    public byte code;

    @Override
    public final void writeBody(ByteBuffer buffer) {
        buffer.put((byte) 0);
        buffer.put(code);
    }

    @Override
    public final Packet parse(ByteBuffer buffer) {
        return null;
    }
}
