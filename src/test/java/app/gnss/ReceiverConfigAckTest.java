package app.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.ReceiverStandIn;

/** A configuration the app builds reaches the paired receiver over RFCOMM, and its answer is read back. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverConfigAckTest {

    @Test
    public void valsetIsAppliedAndAcknowledged() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ReceiverStandIn receiver = ReceiverStandIn.pair(adapter, "RWS.DC-1234", "00:11:22:33:44:55",
            ReceiverStandIn.Family.UBLOX_F9);
        receiver.start();
        try {
            BluetoothDevice device = adapter.getBondedDevices().iterator().next();
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(ReceiverStandIn.SPP);
            socket.connect();

            // CFG-VALSET of CFG-UART2-BAUDRATE, as the mosaic/TCP-route path builds it.
            FieldListMessage valset = new FieldListMessage(0);
            // Key 0x40530001 is paired with the value 115200.
            valset.addIntPairField(0x40530001, 115200);
            ByteBuffer out = ByteBuffer.allocate(64);
            valset.encode(out, false);
            // The wire length is 8 + payload: a 6-byte header and a 2-byte checksum around
            // getLength() bytes, taken from the 64-byte buffer.
            socket.getOutputStream().write(out.array(), 0, 8 + valset.getLength());

            // Waits up to 3000 ms for the first frame of class 0x05, the ACK/NAK class.
            byte[] ack = readFrame(socket.getInputStream(), 0x05, 3000);
            assertNotNull("no ACK from the receiver", ack);
            AckMessage reply = new AckMessage();
            reply.parse(ByteBuffer.wrap(ack));
            assertTrue(reply.accepted);
            assertEquals(0x06, reply.ackClass);
            // 0x8A is compared as a byte, and the AckMessage id field evidently holds a signed
            // byte.
            assertEquals((byte) 0x8A, reply.ackId);
            assertEquals(Long.valueOf(115200), receiver.key(0x40530001L));
            socket.close();
        } finally {
            receiver.stop();
        }
    }

    /** The first UBX frame of the class among what arrives within the time, or null. */
    private static byte[] readFrame(InputStream in, int cls, long millis) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Polls available() and sleeps 10 ms when nothing has arrived, so the loop ends at the
        // deadline even if the receiver stays silent.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int n = in.available();
            if (n == 0) {
                Thread.sleep(10);
                continue;
            }
            byte[] b = new byte[n];
            got.write(b, 0, in.read(b));
            byte[] a = got.toByteArray();
            // Requiring i + 8 <= length keeps bytes 4 and 5 in range, so the little-endian length
            // can be read before the sync check.
            for (int i = 0; i + 8 <= a.length; i++) {
                int len = (a[i + 4] & 0xFF) | (a[i + 5] & 0xFF) << 8;
                // A frame is returned only once all 8 + len bytes have arrived. An ACK with len 2
                // needs 10 bytes, and the checksum is copied but not verified here.
                if ((a[i] & 0xFF) == 0xB5 && a[i + 1] == 0x62 && a[i + 2] == cls && i + 8 + len <= a.length) {
                    return Arrays.copyOfRange(a, i, i + 8 + len);
                }
            }
        }
        return null;
    }
}
