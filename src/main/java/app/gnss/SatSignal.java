/*
 * Holds one satellite signal record decoded by SignalList and derives display values from it.
 * signalCode turns sigCode into a short code string, bandIndex turns gnssId and sigCode into a
 * small band index, and colorFor picks a colour constant from quality. For the top quality levels,
 * colorFor also applies a flags-based check.
 */
package app.gnss;

public final class SatSignal {
    public byte gnssId;
    public byte svId;
    public byte sigId;
    public byte sigCode;
    public byte cno;
    public byte quality;
    public byte corrSource;
    public short flags;
    public boolean selected = false;

    /**
     * Quality 2, 3 and 4 each return a fixed colour, and 5 to 7 return one of two depending on
     * health. Every other quality, including negative bytes, gets the default.
     */
    public final int colorFor(boolean dongle) {
        // Health needs dongle and flags & 25 above 1, meaning bit 8 or bit 16 is set. For example,
        // flags 9 gives 9, which is true, and flags 1 gives 1, which is false.
        boolean health = dongle && (this.flags & 25) > 1;
        String.format("gnss=%d sv=%d sig=%d %s cno=%d quality=%d corrSource=%d flags=%d\r\n",
                gnssId, svId, sigId, signalCode(), cno, quality, corrSource, flags);
        switch (quality) {
            case 2: return 0xFFFF0000;
            case 3: return 0xFFFFFF00;
            case 4: return 0xFF00FFFF;
            case 5:
            case 6:
            case 7: return health ? 0xFF00FF00 : 0xFF00FFFF;
            default: return 0xFF444444;
        }
    }

    /**
     * The array is indexed by sigCode and rebuilt on every call; 0 maps to the empty string, and
     * negative codes or codes of 69 or above also give the empty string.
     */
    public final String signalCode() {
        String[] names = {
            "",                                    // 0
            "1C", "1P", "1W", "1Y", "1M", "1N", "1S", "1L", "1E",
            "1A", "1B", "1X", "1Z",                // 1–13
            "2C", "2D", "2S", "2L", "2X", "2P", "2W", "2Y", "2M", "2N", // 14–23
            "5I", "5Q", "5X",                      // 24–26
            "7I", "7Q", "7X",                      // 27–29
            "6A", "6B", "6C", "6X", "6Z", "6S", "6L", // 30–36
            "8I", "8Q", "8X",                      // 37–39
            "2I", "2Q",                            // 40–41
            "6I", "6Q",                            // 42–43
            "3I", "3Q", "3X",                      // 44–46
            "1I", "1Q",                            // 47–48
            "5A", "5B", "5C",                      // 49–51
            "9A", "9B", "9C", "9X",                // 52–55
            "1D",                                  // 56
            "5D", "5P", "5Z",                      // 57–59
            "6E",                                  // 60
            "7D", "7P", "7Z",                      // 61–63
            "8D", "8P",                            // 64–65
            "4A", "4B", "4X"                       // 66–68
        };
        return sigCode >= 0 && sigCode < names.length ? names[sigCode] : "";
    }

    /**
     * Expects the sigCode values that SignalList.parse derives; for example, gnssId 0 with sigCode
     * 17 gives 3. Any unlisted pair, and any gnssId 1 record, falls through to 0, the same index
     * as the first band.
     */
    public final byte bandIndex() {
        if (gnssId == 0) {
            if (sigCode == 1) return 0;
            if (sigCode == 17) return 3;
            if (sigCode == 16) return 4;
            if (sigCode == 24) return 6;
            if (sigCode == 25) return 7;
        } else if (gnssId == 6) {
            if (sigCode == 1) return 0;
            if (sigCode == 14) return 2;
        } else if (gnssId == 2) {
            if (sigCode == 1) return 0;
            if (sigCode == 11) return 1;
            if (sigCode == 24) return 3;
            if (sigCode == 25) return 4;
            if (sigCode == 27) return 5;
            if (sigCode == 28) return 6;
        } else if (gnssId == 5) {
            if (sigCode == 1) return 0;
            if (sigCode == 13) return 1;
            if (sigCode == 16) return 4;
            if (sigCode == 17) return 5;
            if (sigCode == 24) return 8;
            if (sigCode == 25) return 9;
        } else if (gnssId == 3) {
            if (sigCode == 47) return 0;
            if (sigCode == 40) return 1;
            if (sigCode == 27) return 2;
            if (sigCode == 28) return 3;
            if (sigCode == 61) return 3;
            if (sigCode == 57) return 8;
            if (sigCode == 58) return 7;
            if (sigCode == 42) return 9;
        }
        return 0;
    }
}
