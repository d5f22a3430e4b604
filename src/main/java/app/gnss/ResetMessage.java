/*
 * Builds the four-byte CFG-RST command from resetMask and resetMode. It is only ever sent, because
 * parse always returns null.
 */
package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-RST (0x06 0x04): resetMask is navBbrMask (0 hot start, 0xFFFF cold start), resetMode
 * 0 hardware reset, 1 software reset, 2 GNSS only, 4 hardware reset after shutdown, 8 GNSS stop,
 * 9 GNSS start. The receiver does not acknowledge it.
 */
public final class ResetMessage extends Packet {
    public short resetMask;
    public byte resetMode;

    public ResetMessage() {
        this.version = 6;
        this.msgClass = 4;
        this.length = 4;
    }

    @Override
    public final void writeBody(ByteBuffer b) {
        b.putShort(this.resetMask);
        b.put(this.resetMode);
        // The fourth byte is always 0 and fills the body to its 4-byte length.
        b.put((byte) 0);
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        return null;
    }
}
