/*
 * Builds and reads the 8-byte power mode payload. The same object is both the outgoing request and
 * the holder of the parsed answer, which parse writes into its own fields.
 */
package app.gnss;

import androidx.lifecycle.MutableLiveData;

import java.nio.ByteBuffer;

/**
 * UBX CFG-PMS (0x06 0x86), the power mode: command is powerSetupValue (0 full power, 1 balanced,
 * 2 interval, 3/4/5 aggressive 1/2/4 Hz, -1 unknown), rateA the period and rateB the on-time in
 * seconds. An empty encode polls it; a parsed answer is posted to liveData.
 */
public final class ControlMessage extends Packet {
    public MutableLiveData liveData = null;
    public byte command = -1;
    public short rateA;
    public short rateB;

    public ControlMessage() {
        this.version = 6;
        this.msgClass = (byte) 0x86;
        // 8 payload bytes = version byte + mode byte + two shorts + two reserved bytes.
        this.length = 8;
    }

    @Override
    public final void writeBody(ByteBuffer b) {
        // Byte 0 is the message version, sent as 0; the final two bytes are reserved zeros.
        b.put((byte) 0);
        b.put(this.command);
        b.putShort(this.rateA);
        b.putShort(this.rateB);
        b.putShort((short) 0);
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        if (b == null) {
            return null;
        }
        // Answers shorter than 8 payload bytes are dropped, and the fields keep their previous
        // values.
        if (Packet.readPayloadLength(b) < 8) {
            return null;
        }
        b.get();
        this.command = b.get();
        this.rateA = b.getShort();
        this.rateB = b.getShort();
        if (this.liveData != null) {
            // postValue lets parse run on a reader thread; observers receive this same object, not
            // a copy.
            this.liveData.postValue(this);
        }
        return this;
    }
}
