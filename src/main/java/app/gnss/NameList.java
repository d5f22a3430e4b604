/*
 * Receive-only packet that splits a payload into a 30-byte name, a 10-byte serial and a run of
 * 30-byte entries, then posts itself to liveData when one is set.
 */
package app.gnss;

import androidx.lifecycle.MutableLiveData;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class NameList extends Packet {
    public MutableLiveData liveData = null;
    public String name = "";
    public String serial = "";
    public String entries = "";

    public NameList() {
        this.version = 10;
        this.msgClass = 4;
    }

    @Override
    public final void writeBody(ByteBuffer b) {
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        if (b == null) {
            return null;
        }
        int length = Packet.readPayloadLength(b);
        this.entries = "";
        this.name = "";
        this.serial = "";
        try {
            this.name = new String(b.array(), 6, 30, "US-ASCII");
            this.serial = new String(b.array(), 36, 10, "US-ASCII");
            // Offsets are absolute indexes in the backing array, and the strings keep any padding.
            // Example: a length of 100 gives (100-40)/30 = 2 entries, taken from bytes 46-75 and
            // 76-105, each followed by a newline.
            int items = (length - 40) / 30;
            for (int i = 0; i < items; i++) {
                this.entries += new String(b.array(), (i * 30) + 46, 30, "US-ASCII") + "\n";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (this.liveData != null) {
            this.liveData.postValue(this);
        }
        return this;
    }
}
