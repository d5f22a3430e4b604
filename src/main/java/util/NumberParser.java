package util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Lenient text to number conversions (empty or unreadable text gives 0) and the small text/file
 * helpers that go with them.
 */
public final class NumberParser {

    private NumberParser() {
    }

    public static int parseInt(String s) {
        try {
            return Integer.parseInt(normalize(s).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double parseDouble(String s) {
        try {
            return Double.parseDouble(normalize(s).trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public static float parseFloat(String s) {
        return (float) parseDouble(s);
    }

    public static short parseShort(String s) {
        return (short) parseInt(s);
    }

    public static short parseIntOrZero(String s) {
        return parseShort(s);
    }

    public static float parseFloatOrZero(String s) {
        return parseFloat(s);
    }

    public static double parseDoubleOrZero(String s) {
        return parseDouble(s);
    }

    public static int toInt(String s) {
        return parseInt(s);
    }

    public static int toNumber(String s) {
        return parseInt(s);
    }

    public static double toDouble(String s) {
        return parseDouble(s);
    }

    /** Strict: throws NumberFormatException when the text is not a number. */
    public static double evaluate(String s) {
        return Double.parseDouble(normalize(s).trim());
    }

    /** Full-width digits, letters and signs (as a Japanese keyboard types them) become ASCII; null becomes "". */
    public static String normalize(String s) {
        return s == null ? "" : Normalizer.normalize(s, Normalizer.Form.NFKC);
    }

    /** The digits at the start of s: "54S" gives "54". */
    public static String leadingDigits(String s) {
        int i = 0;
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
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Writes text to path as UTF-8, replacing the file. */
    public static void writeText(String path, String text) throws IOException {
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

    /** One octet of a dotted IPv4 address (0 for a non-number). */
    public static int parseOctet(String s) {
        return parseInt(s) & 255;
    }

    /** This device's identifier (Settings.Secure.ANDROID_ID), "" when it cannot be read. */
    public static String getDeviceId(Context context) {
        String id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }
}
