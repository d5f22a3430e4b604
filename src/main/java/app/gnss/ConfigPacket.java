/*
 * Serializes a config body as a zero byte, the enabled flag as 1 or 0, then every byte of keyA and
 * keyB; parse reads nothing and returns null.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class ConfigPacket extends Packet {
    public boolean enabled;
    public byte[] keyA;
    public byte[] keyB;

    @Override
    public final void writeBody(ByteBuffer buffer) {
        buffer.put((byte) 0);
        buffer.put((byte) (enabled ? 1 : 0));
        buffer.put(keyA);
        buffer.put(keyB);
    }

    @Override
    public final Packet parse(ByteBuffer buffer) {
        return null;
    }
}
