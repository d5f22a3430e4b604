/*
 * Encodes a request of one status byte plus a 64-byte payload, and decodes the download progress
 * reply into one shared DownloadStatus that is posted to sDispatcher observers.
 */
package app.gnss;

import app.bluetooth.DownloadStatus;
import java.nio.ByteBuffer;

public final class FileDldStat extends Packet {
    public static final androidx.lifecycle.MutableLiveData sDispatcher = new androidx.lifecycle.MutableLiveData();
    public final byte[] payload = new byte[64];
    public byte status = 0;
    public byte state;
    public int total;
    public final DownloadStatus result = new DownloadStatus();

    public FileDldStat() {
        this.msgClass = (byte) -88;
        // 65 matches what writeBody emits: 1 status byte plus the 64-byte payload.
        this.length = 65;
    }

    @Override
    public final void writeBody(ByteBuffer out) {
        out.put(this.status);
        out.put(this.payload);
    }

    @Override
    public final Packet parse(ByteBuffer in) {
        if (in == null) {
            return null;
        }
        Packet.readPayloadLength(in);
        this.status = in.get();
        this.state = in.get();
        this.total = in.getInt();
        int i = in.getInt();
        // State 2 gives a fixed outcome instead of progress: 202 when total is non-zero, otherwise
        // -2 with a message.
        if (this.state == (byte) 2) {
            if (this.total == 0) {
                this.result.code = -2;
                this.result.message = "Can not acess to new F/W";
            } else {
                this.result.code = 202;
            }
        } else {
            // Progress is in hundredths of a percent and is computed in long so that the count
            // times 10000 cannot overflow int; e.g. 512 of 2048 gives 2500. A zero total gives 0
            // rather than dividing by zero.
            this.result.code = this.total == 0 ? 0 : (int) ((((long) i) * 10000) / ((long) this.total));
        }
        // The same result instance is posted on every parse, so observers receive a shared object,
        // not a snapshot.
        sDispatcher.postValue(this.result);
        return this;
    }
}
