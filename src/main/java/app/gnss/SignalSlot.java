/*
 * Holds one signal of a satellite group: readRecord fills level and quality from one fixed-size
 * record, and getLabel maps typeId to a label through ChannelListMessage.channelTable.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class SignalSlot {
    public byte typeId;
    public byte level;
    public byte quality;
    public boolean valid;

    public final void readRecord(int length, ByteBuffer buffer) {
        int startPos = buffer.position() - 1; // Account for the type byte the caller just consumed
        buffer.get();
        
        this.level = ChannelListMessage.decodeLevel(typeId, buffer.get());
        buffer.get();
        buffer.get();
        this.quality = buffer.get();
        buffer.getShort();
        buffer.getShort();
        buffer.getShort(); // Skip remaining data

        // The reads cover 12 bytes counting the type byte; seeking to startPos plus length keeps
        // longer records aligned.
        buffer.position(startPos + length);

        if (level > 0) {
            this.valid = true;
        }
    }

    public final byte getLabel() {
        if (typeId == 31) {
            // Extended signal type: row taken from the quality byte
            int row = (quality >> 3 & 31) + 32;
            if (row >= ChannelListMessage.channelTable.length) {
                return 0;
            }
            return ChannelListMessage.channelTable[row][1];
        } else {
            // Standard signal type
            if (typeId < 0 || typeId >= ChannelListMessage.channelTable.length) {
                return 0;
            }
            return ChannelListMessage.channelTable[typeId][1];
        }
    }
}
