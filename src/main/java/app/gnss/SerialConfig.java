/*
 * Holds the 20-byte CFG-PRT payload under the field names mapped above. writeBody and parse walk
 * the same wire order. A port read from a poll reply therefore keeps the receiver's own flagsA,
 * flagsB and flagsC when it is written back.
 */
package app.gnss;

import java.nio.ByteBuffer;

/**
 * UBX CFG-PRT (0x06 0x00) for a UART port, 20 bytes: protocol = portID, reserved = txReady,
 * inMask = mode (0x08C0 is 8N1), baudRate, dataBits = inProtoMask, stopBits = outProtoMask
 * (bits: 0x01 UBX, 0x02 NMEA, 0x20 RTCM3), parity = flags. The receiver firmware fills the
 * reserved bytes: flagsA (byte 1) its base/rover role bits, flagsB (byte 18) its feature bits
 * (0x08 messages, 0x10 extra features), flagsC (byte 19) further option bits.
 * An empty encode polls the port.
 */
public final class SerialConfig extends Packet {
    public byte protocol = 1;
    public byte flagsA;
    public short reserved;
    public int inMask = 0x08C0;
    public int baudRate = 115200;
    /**
     * 0x23 is 0x20 | 0x02 | 0x01, so RTCM3, NMEA and UBX are taken as input; the 0x03 below sends
     * UBX and NMEA only.
     */
    public short dataBits = 0x23;
    public short stopBits = 0x03;
    public short parity;
    public byte flagsB;
    public byte flagsC;

    public SerialConfig() {
        this.version = 6;
        this.msgClass = 0;
        // The field sizes 1+1+2+4+4+2+2+2+1+1 add up to these 20 bytes.
        this.length = 20;
    }

    @Override
    public final void writeBody(ByteBuffer b) {
        b.put(this.protocol);
        b.put(this.flagsA);
        b.putShort(this.reserved);
        b.putInt(this.inMask);
        b.putInt(this.baudRate);
        b.putShort(this.dataBits);
        b.putShort(this.stopBits);
        b.putShort(this.parity);
        b.put(this.flagsB);
        b.put(this.flagsC);
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        // A reply shorter than 20 bytes gives null before any field is touched.
        if (b == null || Packet.readPayloadLength(b) < 20) {
            return null;
        }
        this.protocol = b.get();
        this.flagsA = b.get();
        this.reserved = b.getShort();
        this.inMask = b.getInt();
        this.baudRate = b.getInt();
        this.dataBits = b.getShort();
        this.stopBits = b.getShort();
        this.parity = b.getShort();
        this.flagsB = b.get();
        this.flagsC = b.get();
        return this;
    }
}
