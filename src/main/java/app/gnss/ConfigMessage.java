/*
 * Builds and reads a fixed-layout body of navigation settings for the Packet framing. The
 * constructor seeds defaults and sets msgClass and length. writeBody emits every field in a fixed
 * order followed by zero padding. parse skips the payload length via Packet.readPayloadLength and
 * reads the same fields back in the same order. The two methods must list fields identically,
 * since nothing in the body lets parse resync; reordering a field in only one of them shifts every
 * later value.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class ConfigMessage extends Packet {
    public byte cnoThresh;
    public byte cnoThreshNum;
    public byte dgpsTimeout;
    public byte dynModel;
    public int fixedAltitude;
    public int fixedAltitudeVar;
    public short headerVersion;
    public byte minElevation;
    public byte reserved;
    public byte staticHoldThresh;
    public byte validityMask;
    public byte drLimit;
    public short pDop;
    public short pAcc;
    public short tDop;
    public short tAcc;
    public short utcStandard;
    public short staticHoldMaxDist;

    /**
     * Fields not set here (validityMask, fixedAltitude, drLimit, staticHoldMaxDist, reserved)
     * start at zero, so a freshly built message writes zeros for them.
     */
    public ConfigMessage() {
        this.dynModel = 3;
        this.fixedAltitudeVar = 10000;
        this.minElevation = 15;
        this.pDop = 250;
        this.tDop = 250;
        this.pAcc = 100;
        this.tAcc = 350;
        this.staticHoldThresh = 0;
        this.dgpsTimeout = 60;
        this.cnoThreshNum = 0;
        this.cnoThresh = 15;
        this.utcStandard = 0;
        super.msgClass = 36;
        // Must equal what writeBody emits: 31 field bytes plus 5 padding bytes give 36.
        super.length = 36;
        this.headerVersion = 55;
    }

    @Override
    public final void writeBody(final ByteBuffer byteBuffer) {
        // Byte tally in order: 2 for the header, 2 single bytes, 8 for the two ints, 2 more bytes,
        // 8 for four shorts, 4 single bytes, 4 for two shorts and 1 reserved, 31 in all.
        byteBuffer.putShort(this.headerVersion);
        byteBuffer.put(this.validityMask);
        byteBuffer.put(this.dynModel);
        byteBuffer.putInt(this.fixedAltitude);
        byteBuffer.putInt(this.fixedAltitudeVar);
        byteBuffer.put(this.minElevation);
        byteBuffer.put(this.drLimit);
        byteBuffer.putShort(this.pDop);
        byteBuffer.putShort(this.tDop);
        byteBuffer.putShort(this.pAcc);
        byteBuffer.putShort(this.tAcc);
        byteBuffer.put(this.staticHoldThresh);
        byteBuffer.put(this.dgpsTimeout);
        byteBuffer.put(this.cnoThreshNum);
        byteBuffer.put(this.cnoThresh);
        byteBuffer.putShort(this.staticHoldMaxDist);
        byteBuffer.putShort(this.utcStandard);
        byteBuffer.put(this.reserved);

        // trailing zero padding
        byteBuffer.putInt(0);
        byteBuffer.put((byte) 0);
    }

    @Override
    public final Packet parse(final ByteBuffer byteBuffer) {
        if(byteBuffer == null) return null;
        // Its return value is dropped; the call only moves the buffer to the first field.
        Packet.readPayloadLength(byteBuffer);
        this.headerVersion = byteBuffer.getShort();
        this.validityMask = byteBuffer.get();
        this.dynModel = byteBuffer.get();
        this.fixedAltitude = byteBuffer.getInt();
        this.fixedAltitudeVar = byteBuffer.getInt();
        this.minElevation = byteBuffer.get();
        this.drLimit = byteBuffer.get();
        this.pDop = byteBuffer.getShort();
        this.tDop = byteBuffer.getShort();
        this.pAcc = byteBuffer.getShort();
        this.tAcc = byteBuffer.getShort();
        this.staticHoldThresh = byteBuffer.get();
        this.dgpsTimeout = byteBuffer.get();
        this.cnoThreshNum = byteBuffer.get();
        this.cnoThresh = byteBuffer.get();
        this.staticHoldMaxDist = byteBuffer.getShort();
        this.utcStandard = byteBuffer.getShort();
        // The five padding bytes are not read, so the buffer is left just after reserved.
        this.reserved = byteBuffer.get();
        return this;
    }
}
