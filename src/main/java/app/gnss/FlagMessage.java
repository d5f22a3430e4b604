/*
 * A single packet type covering two kinds chosen at construction, with kind 1 and every other kind
 * getting different version, class and length values. Only kind 0 writes a body, one flags byte,
 * and every kind reads one flags byte back when given a buffer. isAck matches a frame header of
 * type 2 whose length bytes equal the version and class the non-1 constructor branch sets.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class FlagMessage extends Packet {
    public byte flags;
    public final int kind;

    public FlagMessage(int flagMsgType) {
        this.kind = flagMsgType;
        switch (flagMsgType) {
            default:
                this.flags = 0;
                this.version = -85;
                this.msgClass = 1;
                this.length = 1;
                return;
            case 1:
                this.version = 10;
                this.msgClass = 40;
                this.length = 8;
                return;
        }
    }

    public static boolean isAck(FrameHeader h) {
        return h.frameType == 2 && h.lengthLow == -85 && h.lengthHigh == 1;
    }

    @Override
    public final void writeBody(ByteBuffer b) {
        switch (this.kind) {
            case 0:
                b.put(this.flags);
                return;
            default:
                return;
        }
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        Packet p;
        // With a null buffer, kind 0 returns null, while any other kind returns this unchanged.
        switch (this.kind) {
            case 0:
                p = null;
                if (b != null) {
                    Packet.readPayloadLength(b);
                    this.flags = b.get();
                    p = this;
                    break;
                }
                break;
            default:
                if (b != null) {
                    Packet.readPayloadLength(b);
                    this.flags = b.get();
                }
                return this;
        }
        return p;
    }

    /**
     * True when any of the low three bits is set, so flags of 0x08 alone gives false.
     */
    public final boolean hasFlags() {
        return (this.flags & 7) != 0;
    }
}
