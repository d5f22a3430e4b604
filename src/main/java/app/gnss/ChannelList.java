/*
 * Decodes an incoming channel list made of four header bytes, an optional int, a timestamp, then a
 * count and that many ten-byte channel records (short id, int carrier, int doppler). writeBody
 * sends nothing, so the object is only filled by parse.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class ChannelList extends Packet {
    public int timeStamp;
    public byte version4;
    public byte reserved2;
    public int optionalValue;
    public byte channelCount;
    /**
     * Capacity is fixed at 15. parse never writes past it and reuses any Measurement objects
     * already present from earlier calls.
     */
    public final Measurement[] channels = new Measurement[15];
    public byte mode = 2;
    public byte reserved1 = 0;

    public ChannelList() {
        this.version = 10;
        this.msgClass = 122;
        this.length = (short) 12;
        this.reserved2 = 0;
        this.optionalValue = 0;
        this.channelCount = 0;
    }

    @Override
    public final void writeBody(ByteBuffer b) {
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        if (b != null) {
            Packet.readPayloadLength(b);
            this.version4 = b.get();
            this.mode = b.get();
            this.reserved1 = b.get();
            this.reserved2 = b.get();
            // The extra int is present only when the first header byte equals 2; otherwise
            // optionalValue keeps whatever it held before.
            if (this.version4 == 2) {
                this.optionalValue = b.getInt();
            }
            this.timeStamp = b.getInt();
            // Clamps the count to the array size, so a count byte of 20 reads only 15 records. A
            // negative count byte stays negative and reads none.
            this.channelCount = (byte) Math.min(b.get(), this.channels.length);
            for (int i = 0; i < this.channelCount; i++) {
                if (this.channels[i] == null) {
                    this.channels[i] = new Measurement();
                }
                this.channels[i].prn = b.getShort();
                this.channels[i].carrier = b.getInt();
                this.channels[i].doppler = b.getInt();
            }
        }
        return this;
    }
}
