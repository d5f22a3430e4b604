/*
 * Decoders extend this class and call readFrom with a whole block; readFrom checks the block's
 * length and passes the body to readFields.
 */
package app.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base of the SBF block decoders. The buffer holds one whole block from its "$@" sync: the
 * 8-byte header (sync, CRC, ID at 4, Length at 6) then the body from TOW at 8.
 */
public abstract class FragmentProvider {

    /**
     * Reads the header, leaves the position at 8 and hands the length of the body (from 8) to
     * readFields, so a decoder reads optional trailing fields only when the block holds them.
     * Returns null when the buffer holds less than the block's Length.
     */
    public final FragmentProvider readFrom(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int length = buffer.getShort(6) & 0xFFFF;
        // Lengths below 8 are refused so the body length never goes negative. Example: Length 60
        // calls readFields(52) with the position at TOW.
        if (length < 8 || buffer.limit() < length) {
            return null;
        }
        buffer.position(8);
        readFields(length - 8, buffer);
        return this;
    }

    public abstract void readFields(int length, ByteBuffer buffer);
}
