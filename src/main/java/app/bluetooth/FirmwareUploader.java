/*
 * Sends a file over a BluetoothConnection as a sequence of framed packets: first a start frame
 * with the frame count and file name, then one frame per 1024-byte chunk. Every frame is written
 * with sendData and must be answered by readResponse returning 1 before the next is sent. All
 * frames are built in connection.buffer, which therefore must hold 17 bytes plus the name or a
 * full chunk. Outcome goes through status on the shared progressData: 0 at start, hundredths of a
 * percent while sending, -1 on success, -2 with a message on failure.
 */
package app.bluetooth;

import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FirmwareUploader {
    public static final MutableLiveData<DownloadStatus> progressData = new MutableLiveData<>();
    public final DownloadStatus status = new DownloadStatus();

    // Writes the header of a data frame at the start of buf and returns the whole frame length.
    public static int writePacketHeader(int offset, int bytes, ByteBuffer buf) {
        // Layout: four fixed bytes, a little-endian short length, a type byte, then offset and
        // byte count as ints, 15 bytes in all; the caller appends the payload and two trailing
        // bytes, hence 17 plus bytes, e.g. 1041 for a full 1024-byte chunk.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buf).position(0);
        buf.put((byte) 0xb5);
        buf.put((byte) 0x62);
        buf.put((byte) 0x06);
        buf.put((byte) 0xB1);
        // The length field covers the type byte, both ints and the payload: 9 plus bytes.
        buf.putShort((short) (9 + bytes));
        buf.put((byte) '@');
        buf.putInt(offset);
        buf.putInt(bytes);
        return bytes + 8 + 9;
    }

    // Sends the file in 1024-byte frames, each acknowledged by the device; progress is posted in hundredths of a percent.
    public final void upload(String fileName, BluetoothConnection connection, String wd) {
        RandomAccessFile inout = null;
        String uname = fileName;
        MutableLiveData<DownloadStatus> bld = progressData;
        try {
            this.status.code = 0;
            bld.postValue(this.status);
            connection.sendData(null, 0, 1);
            BluetoothConnection.sleep(300);
            long time = System.currentTimeMillis();
            long totalSize = new File(wd + fileName).length();
            // Rounds up: a 2500-byte file gives 2 full frames plus 1 partial, 3 in all.
            int frames = (int) ((totalSize / 1024) + ((totalSize % 1024 > 0) ? 1 : 0));
            inout = new RandomAccessFile(wd + fileName, "r");
            // Only the name sent to the device is replaced; the file is still read from wd plus
            // the original name.
            if (fileName.indexOf("SemiDyna") >= 0) {
                uname = "SemiDyna.bin";
            }
            if (uname.indexOf("jgeoid") >= 0) {
                uname = "jgeoid.bin";
            }
            ByteBuffer buf = connection.buffer;
            buf.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buf).position(0);
            // Same leading bytes and type as writePacketHeader, but the two int slots carry the
            // frame count and name length, and the name is the payload.
            buf.put((byte) -75);
            buf.put((byte) 98);
            buf.put((byte) 6);
            buf.put((byte) -79);
            buf.putShort((short) (9 + uname.getBytes().length));
            buf.put((byte) 64);
            buf.putInt(frames);
            buf.putInt(uname.getBytes().length);
            buf.put(uname.getBytes());
            // Two zero bytes close the frame, giving 15 plus name plus 2, the 17 plus name length
            // passed to sendData.
            buf.putShort((short) 0);
            try {
                // Resetting the input drops stale bytes before the reply is awaited; a failure to
                // reset is ignored.
                connection.inputStream.reset();
            } catch (Exception e3) {
            }
            connection.sendData(buf.array(), 17 + uname.getBytes().length, 2);
            // Anything but an ACK (NAK or no answer) ends the upload. The opening frame is allowed a wait of 30000,
            // against 500 for each data frame.
            if (connection.readResponse(30000) != 1) {
                throw new Exception("File updalod error.");
            }
            byte[] arr = new byte[1024];
            int packets = 0;
            int pos = 0;
            while (pos < frames) {
                int bytesRead = inout.read(arr, 0, 1024);
                // The offset is the number of bytes already sent, so the third frame carries
                // offset 2048.
                int len = writePacketHeader(packets, bytesRead, buf);
                packets += bytesRead;
                buf.put(arr, 0, bytesRead);
                buf.putShort((short) 0);
                if (!connection.sendData(buf.array(), len, 2)) {
                    throw new Exception("Bluetooth I/O error.");
                }
                if (connection.readResponse(500) != 1) {
                    throw new Exception("File updalod error.");
                }
                // Progress is posted at most about once a second. For example, 51200 of 102400
                // bytes gives 5000, meaning 50.00 percent; the long product keeps large files from
                // overflowing.
                if (System.currentTimeMillis() - time > 1000) {
                    this.status.code = (int) (((long) packets) * 10000 / totalSize);
                    bld.postValue(this.status);
                    time = System.currentTimeMillis();
                }
                BluetoothConnection.sleep(1);
                pos++;
            }
            this.status.code = -1;
            bld.postValue(this.status);
        } catch (IOException e0) {
            // An IO failure additionally prefixes the message with "I/O error".
            connection.firmwareMode = false;
            this.status.code = -2;
            this.status.message = "I/O error" + e0.getMessage();
            bld.postValue(this.status);
            e0.getMessage();
        } catch (Exception ex) {
            this.status.code = -2;
            this.status.message = ex.getMessage();
            bld.postValue(this.status);
            ex.getMessage();
        }
        if (inout != null) {
            try {
                inout.close();
            } catch (Exception e) {
            }
        }
        // firmwareMode is cleared on every exit, so the connection can be used again.
        connection.firmwareMode = false;
    }
}
