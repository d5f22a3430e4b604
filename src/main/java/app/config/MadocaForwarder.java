/*
 * Forwards receiver frames and correction bytes into a PPP service held in one static field shared
 * by every instance, and turns the service's NMEA output into queued text lines. Correction bytes
 * arrive either through sendMadocaBytes or through handleFrame, which sorts each frame by its
 * header and leading address letters, drops some NMEA sentences and passes selected binary frames
 * on as MADOCA input or raw data. onNmeaMessage, called back by the service, sets lastResult and
 * refills textQueue, and pollNextLine then copies queued lines into the queue's buffer one at a
 * time. handleFrame returns lastResult on most paths, so the callback's verdict flows out through
 * frame handling, while madocaSent and started gate what gets forwarded.
 */
package app.config;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.garmerix.jaltetor.gnss.ntrip.NtripDataListener;
import jp.co.drabefen.pppenginelib.PPPService;

import app.gnss.FrameHeader;
import app.gnss.NmeaLineBuffer;
import app.gnss.OffsetInfo;
import util.NumberParser;

public final class MadocaForwarder implements PPPService.OnNmeaMessageListener, NtripDataListener {
    /**
     * Static, so every instance forwards to the same service; while it is null, sendMadocaBytes
     * returns false without sending.
     */
    public static PPPService pppService;
    /**
     * handleFrame writes offset and stride here from each frame whose lengthLow is 2 and
     * lengthHigh is 115.
     */
    public OffsetInfo header;
    /**
     * Set once a raw frame has gone to sendRaw; until then handleFrame ignores frames whose
     * lengthLow is 2 and lengthHigh is 115.
     */
    public boolean madocaSent;
    /**
     * handleFrame forwards raw frames only while this is true; stopService clears it.
     */
    public boolean started;
    public NmeaLineBuffer textQueue;
    /**
     * Result code shared by the NMEA callback and handleFrame: onNmeaMessage sets 0 or 2, and
     * pollNextLine sets 1 when it emits a line with nextLine true.
     */
    public int lastResult;
    /**
     * header.offset of the last 2/115 frame that was sent, used to keep those sends more than 200
     * apart.
     */
    public int lastMadocaTime;

    /**
     * Passes the first len bytes of frame straight to the service as MADOCA input; returns false,
     * sending nothing, when no service is set.
     */
    @Override
    public final boolean sendMadocaBytes(byte[] frame, int len) {
        if (pppService != null) {
            String.format("MADOCA send QZSSL6 from TCP len=%d", Integer.valueOf(len));
            pppService.sendMadoca(frame, len);
            return true;
        }
        return false;
    }

    @Override
    public final String getTag() {
        return null;
    }

    /**
     * Moves the next queued line into textQueue.buffer and returns its length, or 0 when none is
     * left; once lineIndex reaches 3 every call returns 0, whatever lines.length is.
     */
    public final int pollNextLine(boolean nextLine) {
        NmeaLineBuffer textStream = this.textQueue;
        synchronized (textStream) {
            if (textStream.lines != null && textStream.lineIndex < textStream.lines.length && textStream.lineIndex < 3) {
                String[] strArr = textStream.lines;
                int i = textStream.lineIndex;
                // The newline is appended to the stored array entry itself, so buffer, extraA and
                // the returned length all include it: a 60-character sentence yields 61.
                strArr[i] = String.valueOf(strArr[i]) + "\n";
                ((Buffer) textStream.buffer).position(0);
                // Each line is written from position 0, overwriting the previous one; if the line
                // does not fit the buffer, put throws.
                textStream.buffer.put(textStream.lines[textStream.lineIndex].getBytes());
                textStream.frameType = 1;
                // extraA carries the length as a short and is read again after the lock to form
                // the return value.
                textStream.extraA = (short) textStream.lines[textStream.lineIndex].length();
                String str = textStream.lines[textStream.lineIndex];
                textStream.lineIndex++;
            } else {
                textStream.extraA = (short) 0;
            }
        }
        short length = textStream.extraA;
        // Only a non-empty line with nextLine true changes lastResult; an empty poll leaves it as
        // it was.
        if (length > 0 && nextLine) {
            this.lastResult = 1;
        }
        return length;
    }

    /**
     * Returns 2 for rejected frames and for frames that reach the raw-forwarding step, and
     * lastResult on the other paths; an invalid frame that is forwarded also reports lastResult.
     */
    public final int handleFrame(ByteBuffer buffer, FrameHeader frame) {
        // Type 4 frames of length 4007 are dropped before any other check.
        if (frame.frameType == 4 && frame.getLength() == 4007) {
            return this.lastResult;
        }
        byte msgClass = frame.lengthLow;
        // Frames with lengthLow 1 and lengthHigh 7 skip all of this and return lastResult at the
        // end.
        if (msgClass != 1 || frame.lengthHigh != 7) {
            byte[] bytes = buffer.array();
            // Letters are read at fixed offsets: bytes[1] picks the family, then bytes[3..5] for G
            // and bytes[2] for P, so "$GNGGA" gives G, G, G and class 1, and "$GPGSV" gives G, G,
            // S, V and class 16; any other first byte yields 0 and the frame continues.
            byte first = bytes[1];
            int result = 2;
            // Sentence kind from the NMEA address letters; GGA, VTG and RMC are not forwarded.
            int nmeaType;
            parse:
            {
                if (first == 'G') {
                    byte third = bytes[3];
                    if (third == 'G') {
                        byte fourth = bytes[4];
                        if (fourth == 'G') {
                            nmeaType = 1;
                        } else {
                            if (fourth == 'S') {
                                byte fifth = bytes[5];
                                if (fifth == 'A') {
                                    nmeaType = 8;
                                    break parse;
                                }
                                if (fifth == 'V') {
                                    nmeaType = 16;
                                    break parse;
                                }
                                if (fifth == 'T') {
                                    nmeaType = 32769;
                                    break parse;
                                }
                            }
                            if (fourth == 'L') {
                                nmeaType = 32;
                            } else if (fourth == 'N') {
                                nmeaType = 64;
                            } else {
                                nmeaType = 0;
                            }
                        }
                    } else if (third == 'V') {
                        nmeaType = 2;
                    } else if (third == 'R') {
                        nmeaType = 4;
                    } else if (third == 'T') {
                        nmeaType = 1048577;
                    } else if (third == 'Z') {
                        nmeaType = 32770;
                    } else {
                        nmeaType = 0;
                    }
                } else if (first == 'H') {
                    nmeaType = 128;
                } else if (first == 'P') {
                    byte second = bytes[2];
                    if (second == 'U') {
                        nmeaType = 16384;
                    } else if (second == 'S') {
                        nmeaType = 256;
                    } else if (second == 'R') {
                        nmeaType = 512;
                    } else if (second == 'D') {
                        nmeaType = 1024;
                    } else {
                        nmeaType = 0;
                    }
                } else if (first == 'R') {
                    nmeaType = 4096;
                } else {
                    nmeaType = 0;
                }
            }
            // Sentences classed 1, 2 or 4 fall through to the final return of lastResult without
            // being sent.
            if (nmeaType != 1 && nmeaType != 2 && nmeaType != 4) {
                byte protocol = frame.frameType;
                OffsetInfo header = this.header;
                // Type 4069 goes straight to MADOCA input as frame.extraA + 8 bytes from the array
                // start when a service is present, even before started is set.
                if (protocol == 4 && frame.getLength() == 4069) {
                    PPPService madocaService = MadocaForwarder.pppService;
                    if (madocaService != null) {
                        madocaService.sendMadoca(buffer.array(), frame.extraA + 8);
                    }
                    String.format("MADOCA1 send QZSSL6 from bluetooth isMadoca=%b len=%d offset=%d",
                            Boolean.valueOf((header.stride >> 10 & 1) == 1), Short.valueOf(frame.extraA),
                            Integer.valueOf(8));
                    return this.lastResult;
                }
                byte msgClass2 = frame.lengthLow;
                if (msgClass2 == 2 && frame.lengthHigh == 115) {
                    // Nothing of this kind is forwarded before the first raw frame has set
                    // madocaSent.
                    if (!madocaSent) {
                        return this.lastResult;
                    }
                    try {
                        ((Buffer) buffer).position(6);
                        // After position 6 the reads skip two bytes and a short, so offset comes
                        // from bytes 10 to 13 and stride from bytes 16 and 17, in the buffer's
                        // byte order.
                        buffer.get();
                        buffer.get();
                        buffer.getShort();
                        header.offset = buffer.getInt();
                        buffer.get();
                        buffer.get();
                        header.stride = buffer.getShort();
                        int time = header.offset;
                        // Only a time more than 200 past the last sent one goes out: with
                        // lastMadocaTime 1000, a time of 1150 is skipped, while 1201 is sent and
                        // stored; these frames carry extraA + 6 bytes.
                        if (time - this.lastMadocaTime > 200) {
                            this.lastMadocaTime = time;
                            MadocaForwarder.pppService.sendMadoca(buffer.array(), frame.extraA + 6);
                            String.format("MADOCA1 send QZSSL6 from bluetooth isMadoca=%b len=%d offset=%d",
                                    Boolean.valueOf((header.stride >> 10 & 1) == 1), Short.valueOf(frame.extraA), Integer.valueOf(6));
                            return this.lastResult;
                        }
                    } catch (Exception e) {
                        // Any exception from the reads or the send is swallowed, and the frame is
                        // reported with lastResult.
                        e.getMessage();
                    }
                    return this.lastResult;
                }
                // Invalid frames outside lengthLow 2 are rejected with 2, except type 4 frames of
                // length 4017, 4023, 4026 or 4066, which still go on to forwarding.
                if (msgClass2 != 2 && !frame.isValid()) {
                    if (frame.frameType != 4) {
                        return 2;
                    }
                    short type = frame.getLength();
                    if (type != 4017 && type != 4023 && type != 4026 && type != 4066) {
                        return 2;
                    }
                }
                if (started) {
                    PPPService service = MadocaForwarder.pppService;
                    if (service != null) {
                        byte msgId = frame.lengthHigh;
                        // Frames with lengthHigh 21 or 19, or of any type other than 4, are sent
                        // as extraA + 6 bytes; other type 4 frames are sent as extraA + 8.
                        int offset = msgId == 21 || msgId == 19 || frame.frameType != 4 ? 6 : 8;
                        service.sendRaw(buffer.array(), frame.extraA + offset);
                        // Records that raw data has reached the service, which opens the 2/115
                        // path above.
                        madocaSent = true;
                        if (!frame.isValid()) {
                            result = this.lastResult;
                        }
                    }
                }
                return result;
            }
        }
        return this.lastResult;
    }

    /**
     * Detaches the listener before stopping; clearing the static field affects every instance.
     */
    public final void stopService() {
        if (pppService != null) {
            pppService.setNmeaMessageListener(null);
            pppService.stop();
        }
        pppService = null;
        this.started = false;
    }

    /**
     * Accepts the output only when convergence is positive and a GNRMC sentence with a positive
     * fourth field appears after the start of nmeaText.
     */
    @Override
    public final void onNmeaMessage(String nmeaText) {
        double cov = pppService.getConvergence();
        String.format("MADOCA Cov=%f NMEA=%s", Double.valueOf(cov), nmeaText);
        NmeaLineBuffer radio = this.textQueue;
        if (cov > 0.0d) {
            // indexOf must be above 0, so text that begins with "GNRMC" counts as not found; a
            // leading "$" puts it at index 1.
            int offset = nmeaText.indexOf("GNRMC");
            if (offset > 0) {
                String rmc = nmeaText.substring(offset);
                String[] tok = rmc.split(",");
                // tok[3] is the RMC latitude field: for "GNRMC,123519,A,4807.038,N,..." it is
                // "4807.038", which passes.
                if (tok.length > 3 && NumberParser.parseDouble(tok[3]) > 0.0d) {
                    this.lastResult = 0;
                    // A GNMCV line with the convergence to five decimals goes first (0.0312 gives
                    // "$GNMCV,0.03120,0*12\r\n"), followed by the service's own text.
                    radio.setSentences(String.format("$GNMCV,%.5f,0*12\r\n", Double.valueOf(cov)) + nmeaText);
                    return;
                }
            }
        } else {
            // Non-positive convergence empties the queue, while a positive one without a usable
            // RMC leaves the queue as it was; both cases set lastResult to 2.
            radio.setSentences("");
        }
        this.lastResult = 2;
    }
}
