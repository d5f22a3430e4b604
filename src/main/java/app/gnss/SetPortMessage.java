/*
 * Write-only body: parse always returns null, and writeBody emits 14 bytes in which only portCode,
 * rate and dataCode vary while the rest are constants.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class SetPortMessage extends Packet {

    public byte portCode;
    public byte rate;
    public byte dataCode;

    @Override
    public final Packet parse(final ByteBuffer byteBuffer) {
        return null;
    }

    @Override
    public final void writeBody(final ByteBuffer byteBuffer) {
        byteBuffer.put((byte) 32);
        byteBuffer.put(this.portCode);
        byteBuffer.put((byte) 0);
        byteBuffer.put(this.rate);
        byteBuffer.putInt(0);
        byteBuffer.put((byte) 1);
        byteBuffer.put(this.dataCode);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 1);
        byteBuffer.putShort((short) 0);
    }
}
