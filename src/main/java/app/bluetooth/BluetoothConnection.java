/*
 * Turns a raw receiver byte stream into checked frames and sends encoded commands back. One reader
 * lock serialises all reading: readFrame normally parses straight from the stream, but a thread
 * waiting in readResponse or awaitPacket may take the lock briefly through pump, parse a frame
 * itself and queue it in held, and readFrame hands queued frames on first so the session loses
 * none. Every frame, whichever thread read it, passes through onFrame, which stamps times, feeds a
 * recording and sets the volatile ACK and awaited-packet fields the waiters poll.
 */
package app.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import app.gnss.FrameHeader;
import app.gnss.Packet;

/**
 * Link to the receiver (RfcommConnection for Bluetooth classic, ClassicConnection for the BLE
 * GATT link). Subclasses open inputStream/outputStream; this class frames what comes in (NMEA
 * lines, UBX, RTCM3, SBF) and sends the UBX frames the drivers encode into buffer.
 * Connect codes: 1000 connected, 1001 not connected, 1002 no device, 1003 setup error.
 */
public abstract class BluetoothConnection {
    // frameType values of FrameHeader
    public static final int FRAME_NMEA = 1;
    public static final int FRAME_UBX = 2;
    public static final int FRAME_RTCM = 3;
    public static final int FRAME_SBF = 4;

    public String deviceName;
    public String deviceAddress = "";
    public InputStream inputStream;
    public OutputStream outputStream;
    public volatile boolean cancelled;
    // While paused, bytes for the receiver (corrections) are dropped by the session.
    public volatile boolean paused;
    // Set by sendData mode 1 while a file goes to the receiver; the uploader clears it.
    public volatile boolean firmwareMode;
    public long txCount;
    /**
     * rxCount counts every byte pulled from the stream, including bytes skipped while resyncing,
     * so it can exceed the sum of frame lengths.
     */
    public long rxCount;
    // Outgoing frame: Packet.encode writes here, flush sends it.
    public final ByteBuffer buffer = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
    // Incoming frame from readFrame, sync bytes at 0; frameInfoBuffer describes it.
    public final ByteBuffer readBuffer = ByteBuffer.allocate(65544).order(ByteOrder.LITTLE_ENDIAN);
    public final FrameHeader frameInfoBuffer = new FrameHeader();
    // readFrame gives up after timeout ms without a whole frame; the session drops it back to
    // defaultTimeout after its long first wait.
    public int timeout = 4000;
    public int defaultTimeout = 4000;
    public long timeoutStart;
    // Wall-clock time of the first and of the latest frame since the session cleared them.
    public long timeBase;
    public long timeTick;
    // While recording, each frame read is also appended to recordBuf.
    public volatile boolean recording;
    /**
     * Next free index in recordBuf; a frame that does not fit is cut off at its end and later
     * frames add nothing.
     */
    public int recordPos;
    public byte[] recordBuf;
    // The BLE link's GATT manager; RFCOMM links leave it null.
    public GattManager connector;

    /**
     * Held by readFrame for a whole frame; pump only tries it briefly, so a waiting sender never
     * blocks behind a long read.
     */
    private final ReentrantLock readLock = new ReentrantLock();
    /**
     * Bytes read from the stream but not yet parsed lie in inBuf between inPos and inLen.
     */
    private final byte[] inBuf = new byte[4096];
    private int inPos;
    private int inLen;
    // the stream inBuf was filled from; a new connection's stream starts with an empty inBuf
    private InputStream inSource;
    /**
     * pump's own frame buffer, so a frame read for a waiter never overwrites the dst of a
     * readFrame caller.
     */
    private final ByteBuffer scratch = ByteBuffer.allocate(65544).order(ByteOrder.LITTLE_ENDIAN);
    private final FrameHeader scratchHeader = new FrameHeader();
    // Frames a thread waiting for an answer read in the session's stead (bytes, header), handed on by readFrame in order.
    private final java.util.ArrayDeque<Object[]> held = new java.util.ArrayDeque<>();
    // Last UBX ACK seen since the last send: 0 none, 1 ACK-ACK, 2 ACK-NAK.
    private volatile int ackState;
    /**
     * The packet awaitPacket wants, matched by onFrame; null when no thread is waiting.
     */
    private volatile Packet expected;
    /**
     * Set by onFrame once expected parsed, and polled by the waiting thread.
     */
    private volatile boolean expectedDone;

    public BluetoothConnection(String name) {
        this.deviceName = name;
    }

    /**
     * Returns one of the connect codes listed in the class comment.
     */
    public abstract int connect(int channel, boolean secure);

    public abstract void disconnect();

    public abstract void cancel();

    public abstract boolean isConnected();

    public abstract boolean isSecure();

    public abstract String getAddress();

    public boolean isRnbtFound() {
        return false;
    }

    public static void sleep(long ms) {
        try {
            // An interrupt cuts the sleep short and is swallowed, leaving the thread's interrupt
            // flag cleared.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sends the UBX frame encoded in buffer (its length is read from the header). With awaitAck
     * it waits up to 500 ms for the receiver's ACK and returns whether it was ACK-ACK.
     */
    public boolean flush(boolean awaitAck) {
        byte[] arr = this.buffer.array();
        // The UBX length is the little-endian 16-bit value at bytes 4 and 5; adding 6 header and 2
        // checksum bytes gives the frame size, so a 20-byte payload sends 28 bytes.
        int len = ((arr[4] & 0xFF) | (arr[5] & 0xFF) << 8) + 8;
        if (!writeOut(arr, len)) {
            return false;
        }
        // Without awaitAck a successful write is enough; with it, readResponse's 0 (NAK) and 2 (no
        // answer) both count as failure.
        return !awaitAck || readResponse(500) == 1;
    }

    /**
     * Sends the first len bytes of buffer as they are (text commands). flushNow flushes the
     * stream after the write.
     */
    public boolean write(int len, boolean flushNow) {
        // No UBX length is read here, so len must cover the whole text already placed in buffer.
        boolean ok = writeOut(this.buffer.array(), len);
        if (ok && flushNow) {
            try {
                this.outputStream.flush();
            } catch (IOException e) {
                return false;
            }
        }
        return ok;
    }

    /**
     * File transfer: mode 1 enters firmware mode (clears pending input), mode 2 sends len bytes
     * of data. Returns false on an I/O error.
     */
    public boolean sendData(byte[] data, int len, int mode) {
        if (mode == 1) {
            // Mode 1 writes nothing; every mode other than 1 is treated as a data write.
            this.firmwareMode = true;
            this.ackState = 0;
            return true;
        }
        return writeOut(data, len);
    }

    /**
     * Waits for the receiver's answer to the last frame sent: 1 ACK-ACK, 0 ACK-NAK, 2 none within
     * ms.
     */
    public int readResponse(int ms) {
        // The deadline is fixed up front, so frames that are not ACKs still use up the ms allowed.
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            int ack = this.ackState;
            if (ack != 0) {
                // ackState 2 (NAK) maps to 0, giving callers 1 for ACK, 0 for NAK and 2 for
                // timeout.
                return ack == 1 ? 1 : 0;
            }
            // pump returns true even when it could not get the lock, so the loop keeps polling
            // ackState, which another reader's onFrame may set, until the deadline.
            if (!pump(deadline)) {
                return 2;
            }
        }
    }

    /**
     * Waits up to ms for the UBX message of packet's class and id and parses it into packet.
     */
    public boolean awaitPacket(Packet packet, int ms) {
        long deadline = System.currentTimeMillis() + ms;
        // expectedDone is reset before expected is published, so a match left from an earlier wait
        // cannot end this one.
        this.expectedDone = false;
        this.expected = packet;
        try {
            while (!this.expectedDone) {
                if (!pump(deadline)) {
                    // A match made by another thread just as time ran out still counts as success.
                    return this.expectedDone;
                }
            }
            return true;
        } finally {
            // Cleared in finally so later frames of the same class and id are not parsed into
            // packet after the caller stops waiting.
            this.expected = null;
        }
    }

    /**
     * Ends a recording started by setting recording.
     */
    public void release() {
        // recordBuf and recordPos are left as they are, so the recorded bytes stay readable.
        this.recording = false;
    }

    // Reads one frame itself when no other thread is reading, kept for readFrame; false once the deadline passed.
    private boolean pump(long deadline) {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0 || this.cancelled || this.inputStream == null) {
            return false;
        }
        try {
            // Waits at most 20 ms for the lock, so the caller rechecks ackState or expectedDone
            // often while the session's reader holds it.
            if (this.readLock.tryLock(Math.min(left, 20), TimeUnit.MILLISECONDS)) {
                try {
                    int n = readFrameLocked(this.scratch, this.scratchHeader, deadline);
                    // Frames read here would otherwise be lost to the session; at most 256 are
                    // queued, and past that new ones are dropped.
                    if (n > 0 && this.held.size() < 256) {
                        // Bytes and header are copied because scratch and scratchHeader are reused
                        // by the next pump.
                        this.held.add(new Object[] {java.util.Arrays.copyOf(this.scratch.array(), n),
                                copyHeader(this.scratchHeader, new FrameHeader())});
                    }
                } finally {
                    this.readLock.unlock();
                }
            }
        } catch (Exception e) {
            // Any read error or an interrupt while waiting for the lock pauses 10 ms and still
            // returns true, so the caller retries until its deadline.
            sleep(10);
        }
        return true;
    }

    private static FrameHeader copyHeader(FrameHeader from, FrameHeader to) {
        to.frameType = from.frameType;
        to.lengthLow = from.lengthLow;
        to.lengthHigh = from.lengthHigh;
        to.extraA = from.extraA;
        to.extraB = from.extraB;
        return to;
    }

    private boolean writeOut(byte[] data, int len) {
        // ackState is cleared before writing so an ACK seen earlier cannot answer this frame.
        this.ackState = 0;
        try {
            this.outputStream.write(data, 0, len);
            // txCount grows only when the write did not throw.
            this.txCount += len;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the next whole frame with a good checksum into dst (sync bytes at 0) and describes it
     * in header: frameType 1 NMEA line (extraA its length), 2 UBX (lengthLow class, lengthHigh id,
     * extraA payload and checksum length: writers add the 6 header bytes), 3 RTCM3 (extraA frame length, extraB message number), 4 SBF
     * (getLength() block number, extraA block length - 8). Returns the frame's byte count, 0 when
     * nothing came within timeout or the link was cancelled.
     */
    public int readFrame(ByteBuffer dst, FrameHeader header) throws IOException {
        this.readLock.lock();
        try {
            // Queued frames are served only while the stream is the one they came from; after a
            // reconnect nextByte clears the queue.
            Object[] f = this.inputStream == this.inSource ? this.held.poll() : null;
            if (f != null) {
                byte[] b = (byte[]) f[0];
                System.arraycopy(b, 0, dst.array(), 0, b.length);
                // The held header was stored without its valid flag, so it is set here.
                copyHeader((FrameHeader) f[1], header).valid = true;
                dst.order(ByteOrder.LITTLE_ENDIAN);
                // clear resets position to 0 and limit to capacity, then limit trims it to the
                // frame, the same state readFrameLocked leaves.
                dst.clear();
                dst.limit(b.length);
                return b.length;
            }
            // The deadline uses timeout as it is at this call, so a change to timeout affects only
            // later reads.
            return readFrameLocked(dst, header, System.currentTimeMillis() + this.timeout);
        } finally {
            this.readLock.unlock();
        }
    }

    private int readFrameLocked(ByteBuffer dst, FrameHeader header, long deadline) throws IOException {
        byte[] out = dst.array();
        // valid stays false on every 0 return, so callers can also test it to tell a timeout from
        // a frame.
        header.valid = false;
        while (true) {
            int b = nextByte(deadline);
            if (b < 0) {
                return 0;
            }
            // A byte that is not a sync byte leaves n at 0 and the loop reads on; a sync byte
            // followed by a bad frame also returns 0 from its reader and scanning resumes.
            int n = 0;
            if (b == 0xB5) {
                n = readUbx(out, deadline);
                if (n > 0) {
                    header.frameType = FRAME_UBX;
                    header.lengthLow = out[2];
                    header.lengthHigh = out[3];
                    // readUbx returns payload + 8, so extraA is payload + 2, the payload and
                    // checksum count described above.
                    header.extraA = (short) (n - 6);
                    header.extraB = 0;
                }
            } else if (b == '$') {
                int c = nextByte(deadline);
                if (c < 0) {
                    return 0;
                }
                if (c == '@') {
                    n = readSbf(out, deadline);
                    if (n > 0) {
                        header.frameType = FRAME_SBF;
                        header.lengthLow = out[4];
                        header.lengthHigh = out[5];
                        header.extraA = (short) (n - 8);
                        // The top 3 bits of the ID's high byte, out[5], are SBF's block revision.
                        header.extraB = (short) ((out[5] & 0xFF) >> 5);
                    }
                } else {
                    // Any other character after '$' starts a text line, such as an NMEA sentence,
                    // read up to '\n'.
                    n = readLine(out, c, deadline);
                    if (n > 0) {
                        header.frameType = FRAME_NMEA;
                        header.lengthLow = 0;
                        header.lengthHigh = 0;
                        header.extraA = (short) n;
                        header.extraB = 0;
                    }
                }
            } else if (b == 0xD3) {
                n = readRtcm(out, deadline);
                if (n > 0) {
                    header.frameType = FRAME_RTCM;
                    header.lengthLow = 0;
                    header.lengthHigh = 0;
                    header.extraA = (short) n;
                    // The message number is the first 12 bits after the 3-byte header: out[3]
                    // gives the top 8 and the high nibble of out[4] the low 4, so 0x3E and 0xD0
                    // give 0x3ED, 1005.
                    header.extraB = (short) (((out[3] & 0xFF) << 4) | ((out[4] & 0xFF) >> 4));
                }
            }
            // Only a timeout (-1) ends the read; 0 means resync and goes back to scanning.
            if (n < 0) {
                return 0;
            }
            if (n > 0) {
                header.valid = true;
                dst.order(ByteOrder.LITTLE_ENDIAN);
                dst.clear();
                dst.limit(n);
                // onFrame runs before returning, while the caller still holds the reader lock.
                onFrame(out, n, header);
                return n;
            }
        }
    }

    // Notes ACKs and awaited packets and feeds a recording, whichever thread read the frame.
    private void onFrame(byte[] frame, int n, FrameHeader header) {
        long now = System.currentTimeMillis();
        // 0 marks "not started", so the first frame after the session clears it sets the base.
        if (this.timeBase == 0L) {
            this.timeBase = now;
        }
        this.timeTick = now;
        if (this.recording && this.recordBuf != null) {
            // copy is clamped to the space left, so a full recordBuf just stops growing.
            int copy = Math.min(n, this.recordBuf.length - this.recordPos);
            if (copy > 0) {
                System.arraycopy(frame, 0, this.recordBuf, this.recordPos, copy);
                this.recordPos += copy;
            }
        }
        if (header.frameType != FRAME_UBX) {
            return;
        }
        // out[2] and out[3] are the UBX class and id; ACK frames have class 0x05, with id 0x01 for
        // ACK and 0x00 for NAK.
        if (frame[2] == 5 && (frame[3] == 1 || frame[3] == 0)) {
            this.ackState = frame[3] == 1 ? 1 : 2;
        }
        Packet want = this.expected;
        // Packet's version and msgClass fields are compared with the frame's class and id bytes,
        // in that order.
        if (want != null && !this.expectedDone && frame[2] == want.version && frame[3] == want.msgClass) {
            // The frame is copied so parse gets a buffer of exactly n bytes, not the whole reused
            // out array.
            byte[] copy = new byte[n];
            System.arraycopy(frame, 0, copy, 0, n);
            try {
                // A non-null result from parse marks success; null leaves the wait running.
                if (want.parse(ByteBuffer.wrap(copy).order(ByteOrder.LITTLE_ENDIAN)) != null) {
                    this.expectedDone = true;
                }
            } catch (RuntimeException e) {
                // a short or malformed answer is not the one awaited
            }
        }
    }

    private int nextByte(long deadline) throws IOException {
        // A new stream object, as after a reconnect, drops both the unparsed bytes and the queued
        // frames of the old one.
        if (this.inputStream != this.inSource) {
            this.held.clear();
            this.inSource = this.inputStream;
            this.inPos = 0;
            this.inLen = 0;
        }
        while (this.inPos >= this.inLen) {
            InputStream in = this.inputStream;
            if (this.cancelled || in == null) {
                return -1;
            }
            // available is polled instead of blocking in read, so the deadline and cancelled flag
            // are checked every 2 ms.
            int avail = in.available();
            if (avail > 0) {
                // Reads no more than is available and no more than inBuf holds.
                int r = in.read(this.inBuf, 0, Math.min(avail, this.inBuf.length));
                if (r < 0) {
                    // -1 from read means end of stream, which reaches readFrame's caller as an
                    // IOException.
                    throw new IOException("stream closed");
                }
                this.inPos = 0;
                this.inLen = r;
                this.rxCount += r;
            } else {
                if (System.currentTimeMillis() > deadline) {
                    return -1;
                }
                sleep(2);
            }
        }
        return this.inBuf[this.inPos++] & 0xFF;
    }

    // Reads n bytes into out at off; false when the deadline passed first.
    private boolean readFully(byte[] out, int off, int n, long deadline) throws IOException {
        for (int i = 0; i < n; i++) {
            int b = nextByte(deadline);
            if (b < 0) {
                return false;
            }
            out[off + i] = (byte) b;
        }
        return true;
    }

    // 0xB5 already read. Returns the frame length, 0 to resync, -1 on timeout.
    private int readUbx(byte[] out, long deadline) throws IOException {
        out[0] = (byte) 0xB5;
        int b = nextByte(deadline);
        if (b < 0) {
            return -1;
        }
        if (b != 0x62) {
            // The byte after 0xB5 is pushed back by stepping inPos back, so it is scanned again as
            // a possible sync byte.
            this.inPos--;
            return 0;
        }
        out[1] = 0x62;
        if (!readFully(out, 2, 4, deadline)) {
            return -1;
        }
        // Little-endian payload length from bytes 4 and 5.
        int len = (out[4] & 0xFF) | (out[5] & 0xFF) << 8;
        // A length that cannot fit out with its 8 header and checksum bytes is taken as noise and
        // skipped without reading it.
        if (len + 8 > out.length) {
            return 0;
        }
        if (!readFully(out, 6, len + 2, deadline)) {
            return -1;
        }
        int ckA = 0;
        int ckB = 0;
        // 8-bit Fletcher sums over class, id, length and payload, bytes 2 to 5 + len.
        for (int i = 2; i < 6 + len; i++) {
            ckA = (ckA + (out[i] & 0xFF)) & 0xFF;
            ckB = (ckB + ckA) & 0xFF;
        }
        if (ckA != (out[6 + len] & 0xFF) || ckB != (out[7 + len] & 0xFF)) {
            return 0;
        }
        return len + 8;
    }

    // "$@" already read. CRC-16-CCITT over ID, Length and body.
    private int readSbf(byte[] out, long deadline) throws IOException {
        out[0] = '$';
        out[1] = '@';
        if (!readFully(out, 2, 6, deadline)) {
            return -1;
        }
        int len = (out[6] & 0xFF) | (out[7] & 0xFF) << 8;
        // The SBF length counts the whole block with its 8-byte header and must be a multiple of
        // 4; for example 0x0034 is 52, so 44 more bytes are read.
        if (len < 8 || (len & 3) != 0 || len > out.length) {
            return 0;
        }
        if (!readFully(out, 8, len - 8, deadline)) {
            return -1;
        }
        int crc = 0;
        // The CRC starts at 0 and covers byte 4 (the ID) to the block's end; bytes 2 and 3 hold
        // the expected value, little-endian.
        for (int i = 4; i < len; i++) {
            crc ^= (out[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        if (crc != ((out[2] & 0xFF) | (out[3] & 0xFF) << 8)) {
            return 0;
        }
        return len;
    }

    // '$' and the first character already read; the line runs to '\n' and is kept whole. A
    // "*hh" checksum, when present, must match.
    private int readLine(byte[] out, int first, long deadline) throws IOException {
        out[0] = '$';
        out[1] = (byte) first;
        int n = 2;
        // A '$' followed directly by a newline is an empty line and is skipped.
        if (first == '\n') {
            return 0;
        }
        while (true) {
            int b = nextByte(deadline);
            if (b < 0) {
                return -1;
            }
            // Lines longer than 1024 bytes are dropped; the bytes read so far are lost and
            // scanning resumes after them.
            if (n >= 1024) {
                return 0;
            }
            out[n++] = (byte) b;
            if (b == '\n') {
                break;
            }
        }
        int star = -1;
        for (int i = 1; i < n; i++) {
            if (out[i] == '*') {
                star = i;
                break;
            }
        }
        // The checksum is checked only when two characters follow '*': every byte between '$' and
        // '*' is XORed and compared with the hex pair, so "*1E" must equal 0x1E. Lines without '*'
        // pass unchecked.
        if (star > 0 && star + 2 < n && out[0] == '$') {
            int sum = 0;
            for (int i = 1; i < star; i++) {
                sum ^= out[i] & 0xFF;
            }
            try {
                // Parsing in base 16 accepts upper and lower case hex digits.
                if (Integer.parseInt(new String(out, star + 1, 2, "US-ASCII"), 16) != sum) {
                    return 0;
                }
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return n;
    }

    // 0xD3 already read. CRC-24Q over header and message.
    private int readRtcm(byte[] out, long deadline) throws IOException {
        out[0] = (byte) 0xD3;
        if (!readFully(out, 1, 2, deadline)) {
            return -1;
        }
        // The 10-bit length spans the low 2 bits of byte 1 and all of byte 2; the top 6 bits of
        // byte 1 must be 0.
        int len = ((out[1] & 0x03) << 8) | (out[2] & 0xFF);
        if ((out[1] & 0xFC) != 0 || len < 2) {
            return 0;
        }
        // Reads the message plus the 3 CRC bytes, making the frame len + 6 bytes in all.
        if (!readFully(out, 3, len + 3, deadline)) {
            return -1;
        }
        int crc = 0;
        for (int i = 0; i < len + 3; i++) {
            crc ^= (out[i] & 0xFF) << 16;
            for (int k = 0; k < 8; k++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) {
                    crc ^= 0x1864CFB;
                }
            }
        }
        // The received CRC is the 24 bits after the message, taken big-endian.
        int got = ((out[len + 3] & 0xFF) << 16) | ((out[len + 4] & 0xFF) << 8) | (out[len + 5] & 0xFF);
        if ((crc & 0xFFFFFF) != got) {
            return 0;
        }
        return len + 6;
    }
}
