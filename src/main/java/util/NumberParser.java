/*
 * Converts user or file text to numbers without throwing, by normalizing full-width characters
 * with NFKC, trimming, and returning zero on failure. Most public methods are one-line aliases of
 * parseInt, parseDouble, parseDate, getFileTitle, writeText or getAppVersion, so they give the
 * same results. Only evaluate lets a parse error escape. The file, version and device-id helpers
 * are stateless and can be called in any order.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Lenient text to number conversions (empty or unreadable text gives 0) and the small text/file
 * helpers that go with them.
 */
public final class NumberParser {

    private NumberParser() {
    }

    /**
     * Null becomes "" and then 0. "１２" becomes "12" and gives 12, and " 7 " gives 7. "12.5" and
     * "3000000000" both throw inside and give 0.
     */
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(normalize(s).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity". Null and
     * unreadable text give 0.0.
     */
    public static double parseDouble(String s) {
        try {
            return Double.parseDouble(normalize(s).trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public static float parseFloat(String s) {
        // Narrows the double, so a value beyond float range becomes infinity.
        return (float) parseDouble(s);
    }

    public static short parseShort(String s) {
        // The cast keeps the low 16 bits, so "70000" gives 70000 - 65536 = 4464.
        return (short) parseInt(s);
    }

    public static short parseIntOrZero(String s) {
        // Returns a short just like parseShort, so "40000" gives -25536.
        return parseShort(s);
    }

    public static float parseFloatOrZero(String s) {
        return parseFloat(s);
    }

    public static double parseDoubleOrZero(String s) {
        return parseDouble(s);
    }

    public static int toInt(String s) {
        // This method and the one-line delegates down to parse all return exactly parseInt's
        // result.
        return parseInt(s);
    }

    public static int toNumber(String s) {
        return parseInt(s);
    }

    public static double toDouble(String s) {
        return parseDouble(s);
    }

    public static int parse(String s) {
        return parseInt(s);
    }

    /** One part of a dotted IPv4 address. */
    public static int parseOctet(String s) {
        // No range check is made: "300" gives 300 and "x" gives 0.
        return parseInt(s);
    }

    /** Strict: throws NumberFormatException when the text is not a number. */
    public static double evaluate(String s) {
        // Null normalizes to "", for which Double.parseDouble throws NumberFormatException, so
        // this method never returns zero for missing text.
        return Double.parseDouble(normalize(s).trim());
    }

    /** Full-width digits, letters and signs (as a Japanese keyboard types them) become ASCII; null becomes "". */
    public static String normalize(String s) {
        // NFKC also folds other compatibility forms, for example a circled one to "1".
        return s == null ? "" : Normalizer.normalize(s, Normalizer.Form.NFKC);
    }

    /** The digits at the start of s: "54S" gives "54". */
    public static String leadingDigits(String s) {
        int i = 0;
        // Character.isDigit also accepts non-ASCII digits. A first character that is not a digit
        // gives "", and a null s throws NullPointerException.
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return s.substring(0, i);
    }

    /** Splits at every sepChar, keeping empty parts: split(',', "a,,b") gives {"a", "", "b"}. */
    public static String[] split(int sepChar, String s) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int idx;
        // indexOf(int) takes sepChar as a code point. Unlike String.split, trailing empty parts
        // are kept: "a," gives {"a", ""}, and "" gives {""}.
        while ((idx = s.indexOf(sepChar, start)) != -1) {
            parts.add(s.substring(start, idx));
            start = idx + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    /** File name without its folder and extension: "/a/b/SemiDyna2024_1.bin" gives "SemiDyna2024_1". */
    public static String getFileTitle(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps ".hidden" whole, and only the last extension is removed, so
        // "a.tar.gz" gives "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Writes text to path as UTF-8, replacing the file. */
    public static void writeText(String path, String text) throws IOException {
        // FileOutputStream truncates an existing file. Closing the writer flushes it and also runs
        // when write throws.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            w.write(text);
        }
    }

    /** The app's versionName, "" when it cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** "2024-05-01" (the date that starts a log file name) as a Calendar; null when it is no such date. */
    public static Calendar parseDate(String s) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Non-lenient parsing rejects dates such as "2024-02-30". Parsing starts at the beginning
        // and ignores trailing text, so "2024-05-01_10" still yields May 1 at local midnight.
        format.setLenient(false);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(s));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    public static Calendar parseCalendar(String s) {
        return parseDate(s);
    }

    /** The file name a date is read from: the name without folder and extension. */
    public static String extractDateText(String path) {
        // With parseDate, "/logs/2024-05-01_10.log" gives "2024-05-01_10", which parses to May 1
        // because trailing text is ignored.
        return getFileTitle(path);
    }

    /** The path without the extension of its file name: "/a/route.sim" gives "/a/route". */
    public static String removeExtension(String path) {
        int dot = path.lastIndexOf('.');
        // Only a dot after the first character of the file name counts. "/a.b/c" stays unchanged
        // (dot 2, bound 5), and so does "/a/.cfg" (dot 3, bound 3).
        return dot > path.lastIndexOf('/') + 1 ? path.substring(0, dot) : path;
    }

    public static void writeToFile(String path, String text) throws IOException {
        writeText(path, text);
    }

    public static String getVersionString(Context context) {
        return getAppVersion(context);
    }

    /** The id the NTRIP client and server send after their agent name: the device's ANDROID_ID, "" when it cannot be read. */
    public static String getDeviceId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }
}
