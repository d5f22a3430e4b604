package app.gnss;

import java.nio.ByteBuffer;

// Field carrying one int and one byte
public final class IntByteField extends PayloadField {
    public byte value;

    @Override
    public final void write(ByteBuffer buffer) {
        // Writes five bytes, matching the 5 added by addByteField.
        buffer.putInt(offset);
        buffer.put(value);
    }
}
