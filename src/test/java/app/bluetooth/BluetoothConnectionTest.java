/*
 * Tests BluetoothConnection on in-memory streams. Builders produce well-formed UBX and SBF frames,
 * and link wraps chosen input bytes in a stub connection. The tests check that a corrupted frame
 * is dropped before a valid one, that flush and readResponse report the receiver's ACK, NAK or
 * silence, and that awaitPacket fills a RateMessage from the matching answer.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.gnss.RateMessage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

/** Framing and acknowledgement rules of the receiver link (UBX, SBF framing per their specs). */
public class BluetoothConnectionTest {

    static byte[] ubx(int cls, int id, byte... payload) {
        // The high length byte f[5] stays zero from array initialization, so payloads must be
        // shorter than 256 bytes. ubx(1, 7, four bytes) is 12 bytes long.
        byte[] f = new byte[payload.length + 8];
        f[0] = (byte) 0xB5;
        f[1] = 0x62;
        f[2] = (byte) cls;
        f[3] = (byte) id;
        f[4] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 6, payload.length);
        int a = 0, b = 0;
        // The Fletcher-8 sums run from class through payload, leaving out the sync bytes and the
        // two checksum bytes.
        for (int i = 2; i < f.length - 2; i++) {
            a = (a + (f[i] & 0xff)) & 0xff;
            b = (b + a) & 0xff;
        }
        f[f.length - 2] = (byte) a;
        f[f.length - 1] = (byte) b;
        return f;
    }

    /** An SBF block: "$@", CRC-16-CCITT of ID..end, ID, Length (multiple of 4), body. */
    static byte[] sbf(int id, int bodyLength) {
        ByteBuffer f = ByteBuffer.allocate(8 + bodyLength).order(ByteOrder.LITTLE_ENDIAN);
        // The CRC is written as 0 for now and filled in at offset 2 once the body is in place. The
        // length counts the 8-byte header, so a body of 88 gives 96, a multiple of 4.
        f.put((byte) '$').put((byte) '@').putShort((short) 0).putShort((short) id).putShort((short) (8 + bodyLength));
        for (int i = 0; i < bodyLength; i++) {
            f.put((byte) i);
        }
        int crc = 0;
        // MSB-first CRC with polynomial 0x1021 and initial value 0, run from offset 4, which
        // covers ID, length and body, and masked to 16 bits on every shift.
        for (int i = 4; i < f.capacity(); i++) {
            crc ^= (f.get(i) & 0xff) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
            }
        }
        f.putShort(2, (short) crc);
        return f.array();
    }

    static BluetoothConnection link(byte[] received, ByteArrayOutputStream sent) {
        BluetoothConnection c = new BluetoothConnection("test") {
            @Override public int connect(int channel, boolean secure) { return 1000; }
            @Override public void disconnect() { }
            @Override public void cancel() { }
            @Override public boolean isConnected() { return true; }
            @Override public boolean isSecure() { return false; }
            @Override public String getAddress() { return ""; }
        };
        c.inputStream = new ByteArrayInputStream(received);
        c.outputStream = sent;
        c.timeout = 200;
        return c;
    }

    @Test
    public void aFrameWithABadChecksumIsSkipped() throws Exception {
        byte[] bad = ubx(1, 7, new byte[] {1, 2, 3, 4});
        // Flips the second payload byte, at index 7 after the 6-byte header. The sync and length
        // stay valid, but the checksum no longer matches.
        bad[7] ^= 0x55;
        byte[] block = sbf(4007, 88);
        ByteArrayOutputStream rx = new ByteArrayOutputStream();
        rx.write(bad);
        rx.write(block);
        BluetoothConnection c = link(rx.toByteArray(), new ByteArrayOutputStream());

        // The return value equals the SBF block's length, so the 12 bad UBX bytes were consumed
        // without being reported as a frame.
        assertEquals(block.length, c.readFrame(c.readBuffer, c.frameInfoBuffer));
        assertEquals(4, c.frameInfoBuffer.frameType);
        // For an SBF block, getLength() yields the block ID 4007 and extraA the body length 88.
        assertEquals(4007, c.frameInfoBuffer.getLength());
        assertEquals(88, c.frameInfoBuffer.extraA);
        assertEquals(0, c.readFrame(c.readBuffer, c.frameInfoBuffer));
    }

    @Test
    public void theReceiversAckIsTold() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The input holds an ACK-ACK naming class 6, id 8.
        BluetoothConnection c = link(ubx(5, 1, (byte) 6, (byte) 8), sent);
        // CFG-RATE payload in little-endian: C8 00 is measRate 200, then navRate 1 and timeRef 1.
        byte[] cfgRate = ubx(6, 8, (byte) 0xC8, (byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0);
        // flush sends the contents of c.buffer, so the frame is copied into its backing array at
        // offset 0.
        System.arraycopy(cfgRate, 0, c.buffer.array(), 0, cfgRate.length);

        assertTrue(c.flush(true));
        assertArrayEquals(cfgRate, sent.toByteArray());

        c = link(ubx(5, 0, (byte) 6, (byte) 8), sent);
        System.arraycopy(cfgRate, 0, c.buffer.array(), 0, cfgRate.length);
        // With a NAK as the only input, flush(true) returns false and readResponse then gives 0.
        assertFalse(c.flush(true));
        assertEquals(0, c.readResponse(100));

        c = link(new byte[0], sent);
        System.arraycopy(cfgRate, 0, c.buffer.array(), 0, cfgRate.length);
        c.flush(false);
        // With nothing received, the test expects readResponse to give 2 after 50.
        assertEquals(2, c.readResponse(50));
    }

    @Test
    public void anAwaitedAnswerIsParsedIntoThePacket() {
        ByteArrayOutputStream rx = new ByteArrayOutputStream();
        // A complete 16-byte frame of another class and id comes first, so awaitPacket must skip
        // it before reaching the 14-byte CFG-RATE answer.
        rx.write(ubx(1, 7, new byte[8]), 0, 16);
        rx.write(ubx(6, 8, (byte) 0xC8, (byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0), 0, 14);
        BluetoothConnection c = link(rx.toByteArray(), new ByteArrayOutputStream());
        RateMessage rate = new RateMessage();

        assertTrue(c.awaitPacket(rate, 500));
        assertEquals(200, rate.measRate);
        assertFalse(c.awaitPacket(new RateMessage(), 50));
    }
}
