/*
 * Builds or decodes a list message whose role depends on the type fixed at construction. For type
 * 0, writeBody emits kind, count and mask, then each added field. The add methods grow length by
 * each field's written size, so Packet.encode puts the checksum right after the last field. Other
 * types write no body; parse reads the same four-byte header and then count records, keeping two
 * bytes of each as an AxisPair.
 */
package app.gnss;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class FieldListMessage extends Packet {

    public final int type;
    public byte kind;      // Message Type / Code
    public byte count;     // Item count

    public short mask;
    public final ArrayList fields = new ArrayList();

    public FieldListMessage(int type) {
        this.type = type;

        // Types other than 1, including 0, start at length 4, the size of the header that
        // writeBody emits.
        if (type != 1) {
            this.msgClass = (byte) -118; // 0x8A
            this.count = 1;
            this.length = 4;
        } else {
            this.version = 10;
            this.msgClass = 56;
            this.length = 28;
        }
    }

    @Override
    public final void writeBody(ByteBuffer buffer) {
        int i;

        switch (this.type) {
            case 0:
                break;
            default:
                return;
        }
        buffer.put(this.kind);
        buffer.put(this.count);
        buffer.putShort(this.mask);

        for (i = 0; i < this.fields.size(); i = i + 1) {
            ((PayloadField) this.fields.get(i)).write(buffer);
        }
    }

    @Override
    public final Packet parse(ByteBuffer buffer) {
        switch (this.type) {
            case 0:
                return null;
            default:
                break;
        }

        if (buffer != null) {
            Packet.readPayloadLength(buffer);


            // Header
            this.kind = buffer.get();
            this.count = buffer.get();
            this.mask = buffer.getShort();

            this.fields.clear();

            // count is read unsigned, giving up to 255 records of 21 bytes each; only the third
            // and fourth bytes of each record are kept.
            for (int i = 0; i < (this.count & 255); i++) {
                AxisPair axisPair = new AxisPair();

                buffer.get();
                buffer.get();
                axisPair.major = buffer.get();
                axisPair.minor = buffer.get();
                buffer.getInt();
                buffer.getInt();
                buffer.getShort();
                buffer.getShort();
                buffer.get();
                buffer.get();
                buffer.get();
                buffer.get();
                buffer.get();
                this.fields.add(axisPair);
            }

            return this;
        }
        return null;
    }

    public final void addByteField(byte b, int i) {
        IntByteField field = new IntByteField();
        field.offset = i;
        field.value = b;
        this.fields.add(field);
        // Five bytes matches IntByteField.write, an int then a byte; the eight in addIntPairField
        // matches two ints.
        this.length = (short) (this.length + 5);
    }

    public final void addIntPairField(int i, int i2) {
        IntPairField field = new IntPairField();
        field.offset = i;
        field.second = i2;
        this.fields.add(field);
        this.length = (short) (this.length + 8);
    }

}
