/*
 * Writes and parses a packet built from fixed-size name entries, each a 4-byte length followed by
 * 64 name bytes. The type byte picks the layout: types 0 and 2 hold count entries, type 8 writes
 * one entry followed by integer ids from svIds, and type 4 reads one entry first. For types 1, 4
 * and 8, a count above one is kept as raw bytes in payload instead of being parsed into entries.
 */
package app.gnss;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class FileGroup extends Packet {
    public byte type;
    public int count;
    public int payloadLength = 0;
    public byte[] payload = null;
    public final ArrayList entries = new ArrayList();
    public ArrayList svIds = null;

    public FileGroup() {
        this.msgClass = (byte) -79;
        return;
    }

    public static boolean isHeader(FrameHeader h) {
        return h.frameType == 2 && h.lengthLow == 6 && h.lengthHigh == -79;
    }

    @Override
    public final short getLength() {
        int length;
        // Type 8 takes 1 type + 4 count + 4 length + 64 name bytes = 73, plus 4 per id; other
        // types take 1 + 4 = 5 plus 68 per entry, so 3 entries give 209.
        if (this.type == 8) {
            length = this.svIds.size() * 4;
            length += 73;
        } else {
            length = this.entries.size() * 68;
            length += 5;
        }
        return (short) length;
    }

    @Override
    public final void writeBody(ByteBuffer out) {
        out.put(this.type);
        if (this.type == 2 || this.type == 1) {
            // For list-backed types the count is recomputed from the list, so it matches what
            // follows; other types send count unchanged.
            this.count = this.entries.size();
        } else if (this.type == 8) {
            this.count = this.svIds.size();
        }
        out.putInt(this.count);
        int i;
        // Type 8 needs at least one entry and a non-null svIds, and writes at most 200 ids.
        if (this.type == 8) {
            out.putInt(((FixedText) this.entries.get(0)).length);
            out.put(((FixedText) this.entries.get(0)).nameBytes);
            int n = Math.min(200, this.svIds.size());
            for (i = 0; i < n; i++) {
                out.putInt(((Integer) this.svIds.get(i)).intValue());
            }
            return;
        }
        for (i = 0; i < this.entries.size(); i++) {
            out.putInt(((FixedText) this.entries.get(i)).length);
            out.put(((FixedText) this.entries.get(i)).nameBytes);
        }
    }

    @Override
    public final Packet parse(ByteBuffer in) {
        if (in == null) {
            return null;
        }
        int length = Packet.readPayloadLength(in);
        this.type = in.get();
        this.count = in.getInt();
        int i2;
        switch (this.type) {
            case (byte) 0:
            case (byte) 2:
                this.entries.clear();
                for (i2 = 0; i2 < this.count; i2++) {
                    readEntry(in);
                }
                this.entries.size();
                break;
            case (byte) 4:
                readEntry(in);
                // falls through
            case (byte) 1:
            case (byte) 8:
                if (this.count > 1) {
                    if (this.payload == null) {
                        this.payload = new byte[1024];
                    }
                    int available = in.array().length - in.position();
                    // The copy is capped by the declared length minus the 5 bytes of type and
                    // count, by the 1024-byte buffer, and by the bytes left in the backing array;
                    // e.g. length 300 with 1000 bytes left copies 295. The buffer position is not
                    // advanced.
                    this.payloadLength = Math.max(0, Math.min(length - 5, Math.min(this.payload.length, available)));
                    System.arraycopy(in.array(), in.position(), this.payload, 0, this.payloadLength);
                } else if (this.count == 1) {
                    readEntry(in);
                }
                break;
        }
        return this;
    }

    public final void readEntry(ByteBuffer in) {
        FixedText entry = new FixedText();
        entry.length = in.getInt();
        // arraycopy reads straight from the backing array and does not move the buffer, so the
        // position is advanced by hand; nameBytes must hold at least 64 bytes.
        System.arraycopy(in.array(), in.position(), entry.nameBytes, 0, 64);
        ((Buffer) in).position(in.position() + 64);
        this.entries.add(entry);
    }
}
