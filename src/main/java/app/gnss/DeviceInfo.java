/*
 * A fixed 64-byte packet carrying a count, a flag byte and a timestamp. writeBody lays them out
 * followed by zero padding, and parse reads the same three fields back from the start of the
 * payload.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class DeviceInfo extends Packet {
    public int count = 0;
    public byte flags = (byte) 0;
    public long timestamp = 0;

    public DeviceInfo() {
        this.msgClass = (byte) -83;
        this.length = 64;
    }

    @Override
    public final void writeBody(ByteBuffer out) {
        // An even count sends timestamp 0 and also clears the field, so the object still holds 0
        // after writing.
        if ((this.count & 1) == 0) {
            this.timestamp = 0;
        }
        out.putInt(this.count);
        out.put(this.flags);
        out.putLong(this.timestamp);
        // The three fields take 4 + 1 + 8 = 13 bytes; bytes 13 to 63 are zeros that fill out
        // length 64.
        for (int pos = 13; pos < 64; pos++) {
            out.put((byte) 0);
        }
    }

    @Override
    public final Packet parse(ByteBuffer in) {
        if (in == null) {
            return null;
        }
        // Called only to move past the length; its result is not checked.
        Packet.readPayloadLength(in);
        this.count = in.getInt();
        this.flags = in.get();
        this.timestamp = in.getLong();
        return this;
    }
}
