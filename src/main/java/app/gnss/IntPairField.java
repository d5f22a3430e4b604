/*
 * Writes offset then second as two ints, eight bytes in the buffer's byte order.
 */
package app.gnss;

import java.nio.ByteBuffer;

// Field carrying two ints
public final class IntPairField extends PayloadField {
    public int second;

    @Override
    public final void write(ByteBuffer buffer) {
        buffer.putInt(offset);
        buffer.putInt(second);
    }
}
