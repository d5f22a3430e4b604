/*
 * Splits a typed code into five int fields by fixed digit positions. parse is the only method that
 * changes the fields, and each call starts again from -1.
 */
package licensecode;

/**
 * A licence code as typed in the licence dialog: up to 22 digits, read as five fields,
 * first part (6 digits), second part (6), third part (4), licence index (4) and check value (2).
 * A code of another length or with a non-digit leaves every field at -1, which no check accepts.
 * The caller checks the check value against the other four fields; the licence itself is
 * checked by the licence server for the licence index.
 */
public class LicenseCode {
    public static final int LENGTH = 22;

    public final int format;
    public int firstPart = -1;
    public int secondPart = -1;
    public int thirdPart = -1;
    public int licenseIndex = -1;
    public int checksum = -1;

    public LicenseCode(int format) {
        this.format = format;
    }

    public void parse(String text) {
        // Fields are reset first, so a rejected code never keeps the previous code's values.
        firstPart = secondPart = thirdPart = licenseIndex = checksum = -1;
        if (text == null) {
            return;
        }
        // Surrounding spaces are dropped before the length test, and any length but exactly 22
        // returns with all fields at -1.
        String code = text.trim();
        if (code.length() != LENGTH) {
            return;
        }
        // Checking every character first means the parseInt calls below cannot throw, and six
        // digits at most always fit an int.
        for (int i = 0; i < code.length(); i++) {
            if (code.charAt(i) < '0' || code.charAt(i) > '9') {
                return;
            }
        }
        // Example: 1234567890123456789012 gives 123456, 789012, 3456, 7890 and 12; leading zeros
        // vanish, so a field of 000001 yields 1.
        firstPart = Integer.parseInt(code.substring(0, 6));
        secondPart = Integer.parseInt(code.substring(6, 12));
        thirdPart = Integer.parseInt(code.substring(12, 16));
        licenseIndex = Integer.parseInt(code.substring(16, 20));
        checksum = Integer.parseInt(code.substring(20, 22));
    }
}
