/*
 * Decodes a binary payload in one of two layouts chosen by kind. Kind 0 fills a single GeoPosition
 * from position items, and every other kind rebuilds a list of SignalBlock objects, each with its
 * own SubBlock list. Each record is read against a declared stride, so bytes beyond the fields it
 * reads are skipped. Fields the code does not keep are still read to advance the buffer. Byte
 * order is whatever the caller's buffer already has.
 */
package app.gnss;

import app.messages.FragmentProvider;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class PayloadDecoder extends FragmentProvider {
    public final int kind;
    public final Object payload;

    /**
     * Kind 1 gets an ArrayList payload and any other kind gets a GeoPosition; the same payload
     * object is reused by every readFields call.
     */
    public PayloadDecoder(int kind) {
        this.kind = kind;
        payload = kind != 1 ? new GeoPosition() : new ArrayList();
    }

    @Override
    public final void readFields(int size, ByteBuffer buffer) {
        int index;
        int block;
        int blockStart;
        switch (kind) {
            // The header is 6 skipped bytes, then the item count and the item length, each as an
            // unsigned byte from 0 to 255.
            case 0:
                buffer.getInt();
                buffer.getShort();
                int count = buffer.get() & 255;
                int length = buffer.get() & 255;
                for (index = 0; index < count; index++) {
                    // Each item reads 52 bytes, so both 52 bytes and the declared length must
                    // remain; a short buffer ends the loop without an error.
                    if (buffer.remaining() < Math.max(length, 52)) {
                        break;
                    }
                    int itemStart = buffer.position();
                    // Every item writes into the same GeoPosition, so after the loop it holds the
                    // last complete item.
                    GeoPosition position = (GeoPosition) payload;
                    buffer.get();
                    position.svType = buffer.get();
                    position.svId = buffer.get();
                    buffer.get();
                    position.latitude = buffer.getDouble();
                    position.longitude = buffer.getDouble();
                    position.altitude = buffer.getDouble();
                    buffer.getFloat();
                    buffer.getFloat();
                    buffer.getFloat();
                    // Masking turns the signed short into the range 0 to 65535; for example, raw
                    // -1 becomes 65535.
                    position.tow = buffer.getShort() & 65535;
                    buffer.getShort();
                    position.week = buffer.getShort();
                    buffer.getShort();
                    buffer.getInt();
                    // Seeking by the declared length skips padding: with length 60, the 8 bytes
                    // after the 52 that were read are skipped.
                    buffer.position(itemStart + length);
                }
                return;
            // This branch needs payload to be the ArrayList, which the constructor creates only
            // for kind 1. Its 12-byte header is 6 skipped bytes, the block count, the block
            // stride, the sub stride and 3 padding bytes.
            default:
                buffer.getInt();
                buffer.getShort();
                int blockCount = buffer.get() & 0xFF;
                byte blockStride = buffer.get();
                byte subStride = buffer.get();
                buffer.position(buffer.position() + 3);
                ((ArrayList) payload).clear();
                for (block = 0; block < blockCount; block++) {
                    // A block header reads 12 bytes; the block is created only after this check,
                    // so a truncated tail leaves no partial block.
                    if (buffer.remaining() < Math.max(blockStride & 0xFF, 12)) {
                        break;
                    }
                    SignalBlock signalBlock = new SignalBlock(this);
                    ((ArrayList) payload).add(signalBlock);
                    int blockLength = blockStride & 0xFF;
                    int subLength = subStride & 0xFF;
                    blockStart = buffer.position();
                    signalBlock.type = buffer.get();
                    buffer.get();
                    buffer.getShort();
                    // Keeps the low 9 bits, 0 to 511; for example, raw 0x0205 gives 5, and the
                    // all-ones value 511 is stored as 0.
                    signalBlock.offset = (short) (buffer.getShort() & 511);
                    if (signalBlock.offset == 511) {
                        signalBlock.offset = 0;
                    }
                    buffer.getShort();
                    signalBlock.flag = (short) buffer.get();
                    // A raw byte of 0x80 reads as -128 and is stored as 0.
                    if (signalBlock.flag == -128) {
                        signalBlock.flag = 0;
                    }
                    int subCount = buffer.get() & 255;
                    buffer.get();
                    buffer.get();
                    // Sub-records start at blockStart + blockLength, past any header bytes beyond
                    // the 12 that were read.
                    buffer.position(blockStart + blockLength);
                    for (int subIndex = 0; subIndex < subCount; subIndex++) {
                        // Each sub-record reads 8 bytes; a short buffer ends only this inner loop,
                        // and the outer loop then applies its own length check.
                        if (buffer.remaining() < Math.max(subLength, 8)) {
                            break;
                        }
                        SubBlock subBlock = new SubBlock();
                        signalBlock.subs.add(subBlock);
                        int subStart = buffer.position();
                        buffer.get();
                        buffer.get();
                        buffer.getShort();
                        subBlock.value = buffer.getShort();
                        buffer.getShort();
                        // Advances by the sub stride, whatever the 8 bytes read.
                        buffer.position(subStart + subLength);
                    }
                }
                return;
        }
    }
}
