/*
 * Sends and receives a short name together with a mode byte and an enabled flag.
 */
package app.gnss;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class ModelInfo extends Packet {
    public boolean enabled = false;
    public byte mode = 0;
    public String name = "";

    public ModelInfo() {
        this.length = (short) 10;
        this.msgClass = (byte) -81;
    }

    @Override
    public final void writeBody(ByteBuffer b) {
        // At most four name bytes are copied and the eight-byte field is zero-filled, so "AB"
        // becomes A, B and six zeros. Mode and the flag follow, giving the ten bytes set as
        // length.
        int l = Math.min(this.name.getBytes().length, 4);
        int p = b.position();
        b.put(this.name.getBytes(), 0, l);
        for (int i = 0; i < 8 - l; i++) {
            b.put((byte) 0);
        }
        b.position(p + 8);
        b.put(this.mode);
        b.put(this.enabled ? (byte) 1 : 0);
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        if (b == null) {
            return null;
        }
        Packet.readPayloadLength(b);
        try {
            // Reads from absolute array indexes, not the buffer position: seven name bytes from
            // index 6, then mode at 14 and the flag from bit 0 of byte 15.
            this.name = new String(b.array(), 6, 7, "US-ASCII");
            b.position(14);
            this.mode = b.get();
            this.enabled = (b.get() & 1) > 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return this;
    }
}
