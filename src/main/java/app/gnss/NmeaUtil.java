/*
 * Converts NMEA 0183 text fields to numbers and GPS week time to Unix time, and builds the reverse
 * forms for outgoing sentences. The parse helpers give times of day, epoch milliseconds and signed
 * degrees. mapFixType folds receiver fix flags into a GGA quality code. patchSpeedSentence
 * rewrites one field of an RMC or VTG line in place and recomputes its checksum. Every method is
 * static and keeps no state; parseDateTime works only through the Calendar its caller passes in.
 */
package app.gnss;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

/**
 * NMEA 0183 field helpers and GPS time conversions.
 */
public final class NmeaUtil {
    // 1980-01-06T00:00:00Z, the GPS time origin.
    public static final long gpsEpochMillis = 315964800000L;
    public static final long gpsEpochNanos = gpsEpochMillis * 1000000L;
    public static final long nanosPerWeek = 604800L * 1000000000L;
    // GPS time runs ahead of UTC by the leap seconds since 1980 (18 since 2017-01-01).
    public static final int leapSeconds = 18;

    private NmeaUtil() {
    }

    // Integer value of a field; empty or malformed gives 0.
    public static int parseIntSafe(String s) {
        try {
            // Any exception, including a null field or text like "12.5", gives 0, so a real 0 and
            // a missing value look the same.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // "hhmmss.ss" to milliseconds of the day; empty gives 0.
    public static long parseTimeOfDay(String s) {
        if (s == null || s.length() < 6) {
            return 0L;
        }
        int h = Integer.parseInt(s.substring(0, 2));
        int m = Integer.parseInt(s.substring(2, 4));
        double sec = Double.parseDouble(s.substring(4));
        // Example "123456.78": 12 h is 43200000, 34 min is 2040000 and 56.78 s rounds to 56780, so
        // the result is 45296780 ms.
        return h * 3600000L + m * 60000L + Math.round(sec * 1000.0);
    }

    // "ddmm.mmmm" (or "dddmm.mmmm") and hemisphere to signed degrees; empty gives 0.
    public static double parseCoordinate(String value, String hemisphere) {
        if (value == null || value.isEmpty()) {
            return 0.0;
        }
        double v = Double.parseDouble(value);
        // Dividing by 100 and flooring splits degrees from minutes for both two and three degree
        // digits. Example "4916.45": deg 49, then 16.45 min / 60 = 0.27417, so 49.27417, and with
        // "W" it becomes -49.27417.
        double deg = Math.floor(v / 100.0);
        double result = deg + (v - deg * 100.0) / 60.0;
        if ("S".equals(hemisphere) || "W".equals(hemisphere)) {
            result = -result;
        }
        return result;
    }

    // RMC date "ddmmyy" and time "hhmmss.ss" (UTC) to epoch milliseconds, through utc.
    public static long parseDateTime(Calendar utc, String date, String time) {
        long ms = parseTimeOfDay(time);
        // clear() drops fields left from an earlier use, milliseconds included, so only this date
        // counts and the time of day is added as plain ms. Two-digit years map to 2000-2099, and
        // the month is lowered by one because Calendar months start at 0.
        utc.clear();
        utc.set(2000 + Integer.parseInt(date.substring(4, 6)), Integer.parseInt(date.substring(2, 4)) - 1,
                Integer.parseInt(date.substring(0, 2)), 0, 0, 0);
        return utc.getTimeInMillis() + ms;
    }

    /**
     * GGA quality from fix flags (fix type << 8 | NAV-PVT flags): 0 none, 1 GNSS, 2 DGNSS,
     * 4 RTK fixed, 5 RTK float, 6 dead reckoning.
     */
    public static int mapFixType(int fixFlags) {
        // Bits 8-15 hold the fix type and bits 0-7 the flags; the no-fix cases are tested first,
        // then the RTK bits, which outrank dead reckoning and DGNSS. Example 0x0383: type 3, bit 0
        // set, 0x80 set, so 4; 0x0303 gives 2, 0x0301 gives 1 and 0x0101 gives 6.
        int fixType = fixFlags >> 8 & 0xFF;
        if ((fixFlags & 0x01) == 0 || fixType == 0 || fixType == 5) {
            return 0;
        }
        if ((fixFlags & 0x80) != 0) {
            return 4;
        }
        if ((fixFlags & 0x40) != 0) {
            return 5;
        }
        if (fixType == 1 || fixType == 4) {
            return 6;
        }
        if ((fixFlags & 0x02) != 0) {
            return 2;
        }
        return 1;
    }

    // GPS week and time of week (ms) to UTC epoch milliseconds.
    public static long gpsToUnixMillis(int week, long towMs) {
        // Example: week 0 and towMs 0 give gpsEpochMillis - 18000. The long factor widens week, so
        // large weeks cannot overflow an int.
        return gpsEpochMillis + week * 604800000L + towMs - leapSeconds * 1000L;
    }

    // Degrees to the NMEA ddmm.mmmm number (unsigned).
    public static double toDegreesMinutes(double degrees) {
        double a = Math.abs(degrees);
        double d = Math.floor(a);
        return d * 100.0 + (a - d) * 60.0;
    }

    /**
     * Puts heading (degrees true) into the course-over-ground field of an RMC or VTG line in
     * payload and rewrites the line with a new checksum; frame.extraA follows the new length.
     */
    public static void patchSpeedSentence(FrameHeader frame, ByteBuffer payload, float heading) {
        String line = new String(payload.array(), 0, frame.extraA, StandardCharsets.US_ASCII);
        int star = line.indexOf('*');
        if (line.length() < 7 || star < 0) {
            return;
        }
        String type = line.substring(3, 6);
        int courseField;
        if (type.equals("RMC")) {
            // With "$GPRMC" as field 0, RMC's course is field 8, after time, status, latitude,
            // N/S, longitude, E/W and speed; in VTG, field 1 is the true course.
            courseField = 8;
        } else if (type.equals("VTG")) {
            courseField = 1;
        } else {
            return;
        }
        // The -1 limit keeps trailing empty fields, so the join puts back exactly as many commas
        // as the line had.
        String[] f = line.substring(0, star).split(",", -1);
        if (courseField >= f.length) {
            return;
        }
        f[courseField] = String.format(Locale.US, "%.1f", heading);
        String body = String.join(",", f);
        int sum = 0;
        // The checksum XORs the characters between '$' and '*'. Index 0 is skipped, and body
        // already stops before the star.
        for (int i = 1; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        byte[] out = String.format(Locale.US, "%s*%02X\r\n", body, sum).getBytes(StandardCharsets.US_ASCII);
        if (out.length > payload.capacity()) {
            return;
        }
        System.arraycopy(out, 0, payload.array(), 0, out.length);
        frame.extraA = (short) out.length;
    }
}
