package stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stands for nothing outside: the framing the receiver and caster stand-ins share, written from the
 * public specifications. UBX (u-blox: sync 0xB5 0x62, class, id, LE length, Fletcher-8 checksum),
 * NMEA 0183 (XOR checksum), SBF (Septentrio: "$@", CRC-16-CCITT over ID..end, length a multiple of
 * 4), RTCM 3 (0xD3, 10-bit length, CRC-24Q) and RTCM message 1005, plus WGS-84 geodetic to ECEF.
 */
public final class GnssCodec {
    private GnssCodec() {}

    /** A little-endian buffer for building payloads. */
    public static ByteBuffer le(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }

    /** Whole UBX frame around the payload. */
    public static byte[] ubx(int cls, int id, byte[] payload) {
        byte[] f = new byte[8 + payload.length];
        f[0] = (byte) 0xB5;
        f[1] = 0x62;
        f[2] = (byte) cls;
        f[3] = (byte) id;
        f[4] = (byte) payload.length;
        f[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 6, payload.length);
        int[] ck = fletcher(f, 2, 4 + payload.length);
        f[f.length - 2] = (byte) ck[0];
        f[f.length - 1] = (byte) ck[1];
        return f;
    }

    /** UBX checksum (CK_A, CK_B) over len bytes from off. */
    public static int[] fletcher(byte[] b, int off, int len) {
        int a = 0, c = 0;
        for (int i = off; i < off + len; i++) {
            a = (a + (b[i] & 0xFF)) & 0xFF;
            c = (c + a) & 0xFF;
        }
        return new int[] {a, c};
    }

    /** "$" + body + "*hh\r\n"; the checksum is the XOR of the body's characters. */
    public static String nmea(String body) {
        int x = 0;
        for (int i = 0; i < body.length(); i++) x ^= body.charAt(i);
        return String.format("$%s*%02X\r\n", body, x);
    }

    public static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    /** Whole SBF block: body starts with TOW and WNc; padded to a multiple of 4. */
    public static byte[] sbf(int blockNumber, int revision, byte[] body) {
        int len = (8 + body.length + 3) & ~3;
        byte[] f = new byte[len];
        f[0] = '$';
        f[1] = '@';
        int id = (blockNumber & 0x1FFF) | (revision << 13);
        f[4] = (byte) id;
        f[5] = (byte) (id >> 8);
        f[6] = (byte) len;
        f[7] = (byte) (len >> 8);
        System.arraycopy(body, 0, f, 8, body.length);
        int crc = crc16(f, 4, len - 4);
        f[2] = (byte) crc;
        f[3] = (byte) (crc >> 8);
        return f;
    }

    /** CRC-16-CCITT, polynomial 0x1021, initial value 0 (the SBF checksum). */
    public static int crc16(byte[] b, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    /** Whole RTCM 3 frame around the message. */
    public static byte[] rtcm3(byte[] message) {
        byte[] f = new byte[6 + message.length];
        f[0] = (byte) 0xD3;
        f[1] = (byte) ((message.length >> 8) & 0x03);
        f[2] = (byte) message.length;
        System.arraycopy(message, 0, f, 3, message.length);
        int crc = crc24q(f, 0, 3 + message.length);
        f[f.length - 3] = (byte) (crc >> 16);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    /** CRC-24Q, polynomial 0x1864CFB, initial value 0. */
    public static int crc24q(byte[] b, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 16;
            for (int k = 0; k < 8; k++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
            }
        }
        return crc & 0xFFFFFF;
    }

    /** Length of the RTCM 3 frame starting at off, or -1 when b does not hold it all yet. */
    public static int rtcm3Length(byte[] b, int off, int avail) {
        if (avail < 3) return -1;
        int n = 6 + (((b[off + 1] & 0x03) << 8) | (b[off + 2] & 0xFF));
        return avail < n ? -1 : n;
    }

    /** RTCM message 1005: stationary reference station ARP, GPS+GLONASS+Galileo, from lat/lon/h. */
    public static byte[] rtcm1005(int stationId, double latDeg, double lonDeg, double height) {
        double[] x = ecef(latDeg, lonDeg, height);
        Bits w = new Bits(19);
        w.put(1005, 12).put(stationId, 12).put(0, 6).put(1, 1).put(1, 1).put(1, 1).put(0, 1);
        w.put(Math.round(x[0] * 10000), 38).put(0, 1).put(0, 1);
        w.put(Math.round(x[1] * 10000), 38).put(0, 2);
        w.put(Math.round(x[2] * 10000), 38);
        return rtcm3(w.bytes);
    }

    /** Message number of an RTCM 3 frame. */
    public static int rtcmType(byte[] frame) { return ((frame[3] & 0xFF) << 4) | ((frame[4] & 0xFF) >> 4); }

    /** WGS-84 geodetic (degrees, metres above the ellipsoid) to ECEF metres. */
    public static double[] ecef(double latDeg, double lonDeg, double h) {
        double a = 6378137.0, f = 1 / 298.257223563, e2 = f * (2 - f);
        double lat = Math.toRadians(latDeg), lon = Math.toRadians(lonDeg);
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        return new double[] {
            (n + h) * Math.cos(lat) * Math.cos(lon),
            (n + h) * Math.cos(lat) * Math.sin(lon),
            (n * (1 - e2) + h) * Math.sin(lat)};
    }

    /** Big-endian bit writer (RTCM fields). */
    static final class Bits {
        final byte[] bytes;
        int pos;

        Bits(int size) {
            bytes = new byte[size];
        }

        Bits put(long v, int n) {
            for (int i = n - 1; i >= 0; i--, pos++) {
                if (((v >> i) & 1) != 0) bytes[pos >> 3] |= (byte) (0x80 >> (pos & 7));
            }
            return this;
        }
    }
}
