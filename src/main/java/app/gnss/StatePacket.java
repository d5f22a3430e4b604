/*
 * Serializes and parses a fixed-layout state record: a version byte, seven fixed-size byte fields,
 * four doubles, a long timestamp and a status byte. writeBody writes those fields in that order
 * and then tail. parse reads them back from offset 6 into arrays that must already be allocated:
 * nameA, nameB, the three keys and text need at least 32 bytes, and block needs 64. reset and the
 * text accessors clear or rewrite the fields in place.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class StatePacket extends Packet {
    public byte version3;
    public byte[] nameA;
    public byte[] nameB;
    public byte[] block;
    public byte[] firstKey;
    public byte[] secondKey;
    public byte[] thirdKey;
    public byte[] text;
    public double latitude;
    public double longitude;
    public double altitude;
    public double speed;
    public long timestamp;
    public byte status;
    public byte[] tail;

    @Override
    public final void writeBody(ByteBuffer buffer) {
        buffer.put(version3);
        buffer.put(nameA);
        buffer.put(nameB);
        buffer.put(block);
        buffer.put(firstKey);
        buffer.put(secondKey);
        buffer.put(thirdKey);
        buffer.put(text);
        buffer.putDouble(latitude);
        buffer.putDouble(longitude);
        buffer.putDouble(altitude);
        buffer.putDouble(speed);
        buffer.putLong(timestamp);
        buffer.put(status);
        buffer.put(tail);
    }

    public static void clearBytes(byte[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    /**
     * Byte fields are copied straight from the backing array, so the buffer must be array-backed
     * with arrayOffset 0. Position is advanced by hand because arraycopy does not move it.
     * Starting from offset 6, version3 is at 6, nameA at 7, text at 231, latitude at 263 and
     * status at 303; tail is not read.
     */
    @Override
    public final Packet parse(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        buffer.position(6);
        version3 = buffer.get();
        System.arraycopy(buffer.array(), buffer.position(), nameA, 0, 32);
        buffer.position(buffer.position() + 32);
        System.arraycopy(buffer.array(), buffer.position(), nameB, 0, 32);
        buffer.position(buffer.position() + 32);
        System.arraycopy(buffer.array(), buffer.position(), block, 0, 64);
        buffer.position(buffer.position() + 64);
        System.arraycopy(buffer.array(), buffer.position(), firstKey, 0, 32);
        buffer.position(buffer.position() + 32);
        System.arraycopy(buffer.array(), buffer.position(), secondKey, 0, 32);
        buffer.position(buffer.position() + 32);
        System.arraycopy(buffer.array(), buffer.position(), thirdKey, 0, 32);
        buffer.position(buffer.position() + 32);
        System.arraycopy(buffer.array(), buffer.position(), text, 0, 32);
        buffer.position(buffer.position() + 32);
        latitude = buffer.getDouble();
        longitude = buffer.getDouble();
        altitude = buffer.getDouble();
        speed = buffer.getDouble();
        timestamp = buffer.getLong();
        status = buffer.get();
        return this;
    }

    /**
     * Zeroes every byte field except tail and all the numeric fields, but sets status to 1;
     * version3 and tail keep their values.
     */
    public final void reset() {
        clearBytes(nameA);
        clearBytes(nameB);
        clearBytes(block);
        clearBytes(firstKey);
        clearBytes(secondKey);
        clearBytes(thirdKey);
        clearBytes(text);
        latitude = 0.0;
        longitude = 0.0;
        altitude = 0.0;
        speed = 0.0;
        timestamp = 0L;
        status = 1;
    }

    /**
     * trim removes the zero padding left by setText or reset.
     */
    public final String getText() {
        return new String(text).trim();
    }

    /**
     * Zero-fills text first so a shorter string leaves no old bytes behind; a string that encodes
     * to more bytes than text holds throws from arraycopy.
     */
    public final void setText(String value) {
        clearBytes(text);
        byte[] source = value.getBytes();
        System.arraycopy(source, 0, text, 0, source.length);
    }
}
