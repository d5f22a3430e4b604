/*
 * Receive-only packet that decodes a type byte, three three-byte ids, a short index and a 20-byte
 * trimmed ASCII text, then posts itself to liveData when one is set.
 */
package app.gnss;

import androidx.lifecycle.MutableLiveData;
import java.nio.ByteBuffer;

public final class SvInfo extends Packet {
    public final byte[] idA = new byte[3];
    public final byte[] idB = new byte[3];
    public final byte[] idC = new byte[3];
    public MutableLiveData liveData = null;
    public byte type;
    public short index;
    public String text = "";

    public SvInfo() {
        this.version = 10;
        this.msgClass = -85;
    }

    @Override
    public final void writeBody(ByteBuffer b) {
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        if (b == null) {
            return null;
        }
        Packet.readPayloadLength(b);
        this.type = b.get();
        b.get(this.idA);
        b.get(this.idB);
        b.get(this.idC);
        this.index = b.getShort();
        try {
            // The text is read at the current position without advancing it. Any exception, such
            // as fewer than 20 bytes remaining in the array, is ignored and the previous text is
            // kept.
            this.text = new String(b.array(), b.position(), 20, "US-ASCII").trim();
        } catch (Exception e) {
        }
        if (this.liveData != null) {
            this.liveData.postValue(this);
        }
        return this;
    }
}
