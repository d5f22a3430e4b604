/*
 * Parses a frame without keeping any of it: after the length read leaves the cursor at byte 6,
 * parse consumes 32 payload bytes in a fixed order and returns itself, or null for a null buffer;
 * writeBody emits nothing.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class EmptyMessage extends Packet {
    @Override
    public final void writeBody(ByteBuffer buffer) {
        // No data to write
    }

    @Override
    public final Packet parse(ByteBuffer buffer) {
        if (buffer == null) return null;
        
        Packet.readPayloadLength(buffer);
        
        // Consume the payload fields without keeping them
        buffer.get();
        buffer.get();
        buffer.getShort();
        buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        buffer.get();
        buffer.get();
        buffer.get();
        buffer.get();
        buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        
        return this;
    }
}
