/*
 * Checks UBX framing from both sides: the encoded form of an empty-payload poll, including its
 * sync bytes and Fletcher-8 checksum, and the ACK/NAK decision AckMessage makes from a frame's id
 * byte.
 */
package app.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import org.junit.Test;

public class UbxFrameTest {

    /** Fletcher-8 over class, id, length and payload, as the UBX protocol specifies. */
    private static int[] fletcher(byte[] frame, int end) {
        int a = 0, b = 0;
        // For MON-VER the sums run over 0A 04 00 00. a goes 0A, 0E, 0E, 0E and b goes 0A, 18, 26,
        // 34, giving 0E 34.
        for (int i = 2; i < end; i++) {
            a = (a + (frame[i] & 0xff)) & 0xff;
            b = (b + a) & 0xff;
        }
        return new int[] {a, b};
    }

    @Test
    public void encodeWritesSyncHeaderAndChecksum() {
        EmptyMessage poll = new EmptyMessage();
        // Whatever the field names suggest, the test expects version at byte 2 and msgClass at
        // byte 3.
        poll.version = 0x0a;   // class MON
        poll.msgClass = 0x04;  // id VER
        // Eight bytes hold exactly the header and the checksum of a zero-length payload.
        ByteBuffer buf = ByteBuffer.allocate(8);
        poll.encode(buf, false);
        byte[] f = buf.array();
        assertEquals((byte) 0xB5, f[0]);
        assertEquals((byte) 0x62, f[1]);
        assertEquals(0x0a, f[2]);
        assertEquals(0x04, f[3]);
        assertEquals(0, f[4] | f[5]);
        int[] ck = fletcher(f, 6);
        assertEquals(ck[0], f[6] & 0xff);
        assertEquals(ck[1], f[7] & 0xff);
        assertEquals(0x0e, f[6] & 0xff);   // B5 62 0A 04 00 00 0E 34 is the well-known MON-VER poll
        assertEquals(0x34, f[7] & 0xff);
    }

    @Test
    public void ackAndNakAreTold() {
        // The checksum bytes are left as zero, and only the parsed fields are checked.
        byte[] ack = {(byte) 0xB5, 0x62, 0x05, 0x01, 0x02, 0x00, 0x06, (byte) 0x8A, 0, 0};
        AckMessage m = new AckMessage();
        m.parse(ByteBuffer.wrap(ack));
        assertTrue(m.accepted);
        assertEquals(0x06, m.ackClass);
        assertEquals((byte) 0x8A, m.ackId);

        byte[] nak = ack.clone();
        // Only the id byte changes: 0x01 is ACK and 0x00 is NAK.
        nak[3] = 0x00;
        m.parse(ByteBuffer.wrap(nak));
        assertFalse(m.accepted);
    }
}
