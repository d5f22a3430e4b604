package app.gnss;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Base class for the message
// Header size: 6 bytes
// Total Length: 8 bytes + Payload Length

public abstract class Packet {

    public byte version = 6;
    public byte msgClass;
    public short length;

    /**
     * Leaves the cursor at 6, the payload start, which the parse methods rely on.
     */
    public static short readPayloadLength(ByteBuffer buffer) {
        short payloadLength;
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind(); // Prepare for reading from the start

        buffer.position(4); // Jump to the Length field

        payloadLength = buffer.getShort();
        
        return payloadLength; // Return the value read

    }

    public short getLength() {
        return this.length;
    }

    // Implement in child classes to write payload
    public abstract void writeBody(ByteBuffer buffer);

    public short readExtraLength(ByteBuffer buffer, short current_length) {
        return (short) 0;
    }

    /**
     * The buffer must be array-backed and hold 8 plus payload bytes. In variable mode no body is
     * written. A positive readExtraLength result means the override wrote the length field itself.
     */
    public final void encode(ByteBuffer buffer, boolean isVariableLength) {
        int actualPayloadSize;
        short frameLength;

        // Determine payload size
        if (!isVariableLength) {
            actualPayloadSize = getLength();
        } else {
            actualPayloadSize = 0;

        }

        // Prepare buffer
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();

        // Write Header
        buffer.put((byte) -75); // 0xB5 Sync Char 1
        buffer.put((byte) 98); // 0x62 Sync Char 2
        buffer.put(this.version); // Version
        buffer.put(this.msgClass); // Class

        // Handle Variable Length logic
        if (isVariableLength) {
            frameLength = readExtraLength(buffer, (short) actualPayloadSize);
            if (frameLength > 0) {
                actualPayloadSize = frameLength;
            } else {
                buffer.putShort((short) actualPayloadSize);
            }
        } else {
            buffer.putShort((short) actualPayloadSize);
        }

        // Write Payload
        if (!isVariableLength) {
            writeBody(buffer);
        }

        // Checksum Calculation
        byte[] arr = buffer.array();
        int checksumIndex = 6 + actualPayloadSize;

        // Init checksums
        arr[checksumIndex] = 0;

        int ck_a = 0;
        int ck_b = 0;

        // Two running sums over every byte after the sync bytes, each truncated to a byte.
        for (int i = 2; i < checksumIndex; i++) {
            ck_a += arr[i];
            ck_b += ck_a;
        }

        arr[checksumIndex] = (byte) (ck_a & 255);
        arr[checksumIndex + 1] = (byte) (ck_b & 255);

    }

    public abstract Packet parse(ByteBuffer buffer);

}
