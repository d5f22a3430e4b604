/*
 * Decodes an acknowledgement frame. parse reads the acknowledged class and id from the first two
 * payload bytes and sets accepted from the header byte at index 3, while writeBody emits nothing.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class AckMessage extends Packet {

    public byte ackClass;
    public byte ackId;

    public boolean accepted;

    public static boolean isAckMessage(FrameHeader packet) {
        return packet.frameType == 2 && packet.lengthLow == 5;
    }

    @Override
    public final void writeBody(ByteBuffer buffer) {
        // No body
    }

    @Override
    public final Packet parse(ByteBuffer buffer) {
        Packet return_value = this;
        if (buffer == null) return_value = null;
        else {

            Packet.readPayloadLength(buffer);

            this.ackClass = buffer.get();
            this.ackId = buffer.get();

            buffer.rewind();
            // Index 3 is where Packet.encode puts msgClass; only the value 1 sets accepted.
            buffer.position(3);

            if (buffer.get() == 1) {
                this.accepted = true;
            } else {
                this.accepted = false;
            }

        }



        return return_value;
    }
}
