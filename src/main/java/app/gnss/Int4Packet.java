/*
 * Carries a mode byte, four ints and, only when mode is 2, four more ints, and writeBody and parse
 * use that same layout. Both values and extra must already hold at least four elements, because
 * parse writes into them in place instead of allocating.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class Int4Packet extends Packet {
    public byte mode;
    public int[] values;
    public int[] extra;

    @Override
    public final void writeBody(ByteBuffer buffer) {
        buffer.put(mode);
        int index = 0;
        while (index < 4) {
            buffer.putInt(values[index]);
            index++;
        }
        if (mode == 2) {
            for (int i = 0; i < 4; i++) {
                buffer.putInt(extra[i]);
            }
        }
    }

    @Override
    public final Packet parse(ByteBuffer buffer) {
        if (buffer != null) {
            Packet.readPayloadLength(buffer);
            mode = buffer.get();
            for (int index = 0; index < 4; index++) {
                values[index] = buffer.getInt();
            }
            if (mode == 2) {
                for (int j = 0; j < 4; j++) {
                    extra[j] = buffer.getInt();
                }
            } else {
                // For any other mode, extra is zeroed so values from an earlier parse do not
                // remain.
                for (int k = 0; k < 4; k++) {
                    extra[k] = 0;
                }
            }
            return this;
        }
        return null;
    }
}
