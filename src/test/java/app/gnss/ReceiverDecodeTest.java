/*
 * Feeds one GGA sentence and one NAV-PVT frame through a stub link and checks the fix fields
 * GnssDataParser leaves after each. decode reads one frame from the link, then hands it to the
 * parser: a frameType of 1 goes as ASCII text to parseSentence, any other type goes as the raw
 * buffer to parseBinary. Both frames update the same parser, so the second assertions also show
 * which fields NAV-PVT overwrites.
 */
package app.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import app.bluetooth.BluetoothConnection;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The receiver's bytes as the service takes them: framed by the link's readFrame, then NMEA lines
 * to GnssDataParser.parseSentence and binary frames to parseBinary. The frames are built here
 * per the UBX and NMEA 0183 specifications.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverDecodeTest {

    static byte[] navPvt() {
        ByteBuffer p = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN);
        // 216018000 ms is 2 days plus 43218000 ms, which is 12:00:18, matching the UTC time set
        // below.
        p.putInt(0, 216018000);            // iTOW
        p.putShort(4, (short) 2026);       // year
        // Month, day, hour, minute and second are 12, 15, 12, 0 and 18; the month is 1-based here
        // but 0-based in Calendar.
        p.put(6, (byte) 12).put(7, (byte) 15).put(8, (byte) 12).put(9, (byte) 0).put(10, (byte) 18);
        p.put(11, (byte) 0x07);            // valid: date, time, fully resolved
        p.putInt(16, 250000000);           // nano: +250 ms
        p.put(20, (byte) 3);               // fixType 3D
        p.put(21, (byte) 0x83);            // gnssFixOK, diffSoln, carrSoln fixed
        p.put(23, (byte) 21);              // numSV
        // Degrees are scaled by 1e-7, so 1397394650 is 139.7394650.
        p.putInt(24, 1397394650);          // lon 139.7394650
        p.putInt(28, 356585120);           // lat  35.6585120
        p.putInt(32, 76543);               // height above ellipsoid, mm
        p.putInt(36, 36123);               // hMSL, mm
        p.putInt(40, 14);                  // hAcc, mm
        p.putInt(44, 21);                  // vAcc, mm
        p.putInt(60, 1500);                // gSpeed, mm/s
        p.putShort(76, (short) 95);        // pDOP 0.95
        return ubx(1, 7, p.array());
    }

    /**
     * Unlike the link test's builder, this one sets the high length byte, so the 92-byte payload
     * is encoded correctly.
     */
    static byte[] ubx(int cls, int id, byte[] payload) {
        byte[] f = new byte[payload.length + 8];
        f[0] = (byte) 0xB5;
        f[1] = 0x62;
        f[2] = (byte) cls;
        f[3] = (byte) id;
        f[4] = (byte) payload.length;
        f[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 6, payload.length);
        int a = 0, b = 0;
        for (int i = 2; i < f.length - 2; i++) {
            a = (a + (f[i] & 0xff)) & 0xff;
            b = (b + a) & 0xff;
        }
        f[f.length - 2] = (byte) a;
        f[f.length - 1] = (byte) b;
        return f;
    }

    static String nmea(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            // The NMEA checksum is the XOR of every character between '$' and '*', written as two
            // uppercase hex digits and followed by CRLF.
            sum ^= body.charAt(i);
        }
        return String.format("$%s*%02X\r\n", body, sum);
    }

    /** The link as the service has it after connect: streams open, frames read by readFrame. */
    static BluetoothConnection link(byte[] received) {
        BluetoothConnection c = new BluetoothConnection("test") {
            @Override public int connect(int channel, boolean secure) { return 1000; }
            @Override public void disconnect() { }
            @Override public void cancel() { }
            @Override public boolean isConnected() { return true; }
            @Override public boolean isSecure() { return false; }
            @Override public String getAddress() { return "00:11:22:33:44:55"; }
        };
        c.inputStream = new ByteArrayInputStream(received);
        c.outputStream = new ByteArrayOutputStream();
        c.timeout = 200;
        return c;
    }

    static GnssDataParser decode(BluetoothConnection c, GnssDataParser parser) throws Exception {
        // Each call consumes exactly one frame, so the test must call decode once per frame in the
        // order the frames were written.
        assertEquals(true, c.readFrame(c.readBuffer, c.frameInfoBuffer) > 0);
        FrameHeader h = c.frameInfoBuffer;
        if (h.frameType == 1) {
            // For a sentence, extraA gives the number of ASCII bytes to decode from the read
            // buffer.
            return parser.parseSentence(new String(c.readBuffer.array(), 0, h.extraA, StandardCharsets.US_ASCII));
        }
        return parser.parseBinary(c.readBuffer, h.frameType);
    }

    @Test
    public void ggaAndNavPvtFromTheLinkFillTheFix() throws Exception {
        ByteArrayOutputStream rx = new ByteArrayOutputStream();
        // 3539.51072 is 35 + 39.51072/60 = 35.658512 and 13944.36790 is 139.739465. The sentence
        // has quality 4, 21 satellites, altitude 36.1 and geoid separation 40.4.
        rx.write(nmea("GNGGA,120018.00,3539.51072,N,13944.36790,E,4,21,0.55,36.1,M,40.4,M,1.0,0000")
                .getBytes(StandardCharsets.US_ASCII));
        rx.write(navPvt());
        BluetoothConnection c = link(rx.toByteArray());
        GnssDataParser parser = new GnssDataParser();

        assertSame(parser, decode(c, parser));
        assertEquals(35.658512, parser.latitude, 1e-7);
        assertEquals(139.739465, parser.longitude, 1e-7);
        assertEquals(0x383, parser.fixFlags & 0xFFFF);       // GGA quality 4: RTK fixed
        assertEquals(21, parser.satellitesUsed);
        // The altitude asserted after GGA is altitude plus geoid separation, 76.5.
        assertEquals(36.1 + 40.4, parser.altitude, 1e-9);

        assertSame(parser, decode(c, parser));
        assertEquals(2, c.frameInfoBuffer.frameType);
        // After the binary frame, lengthLow and lengthHigh hold the frame's class 1 and id 7.
        assertEquals(1, c.frameInfoBuffer.lengthLow);
        assertEquals(7, c.frameInfoBuffer.lengthHigh);
        assertEquals(35.6585120, parser.latitude, 1e-9);
        assertEquals(139.7394650, parser.longitude, 1e-9);
        // Millimetres are divided by 1000: the offset-32 value 76543 becomes altitude 76.543, and
        // the offset-36 value 36123 becomes ellipsoidHeight 36.123.
        assertEquals(76.543, parser.altitude, 1e-9);
        assertEquals(36.123, parser.ellipsoidHeight, 1e-9);
        // hAcc 14 mm gives 0.014, and pDOP 95 gives 0.95 on a scale of 0.01.
        assertEquals(0.014f, parser.horizontalAccuracy, 1e-6);
        assertEquals(21, parser.satellitesUsed);
        assertEquals(0.95f, parser.pdop, 1e-6);
        // The NAV-PVT flags replace the GGA value, and mapFixType of the result is 4.
        assertEquals(4, NmeaUtil.mapFixType(parser.fixFlags));
        Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        t.clear();
        t.set(2026, Calendar.DECEMBER, 15, 12, 0, 18);
        // The nano field adds 250 ms to the whole-second UTC time.
        assertEquals(t.getTimeInMillis() + 250, parser.fixTimeMillis);
        assertNotNull(parser.getDatumName());
    }
}
