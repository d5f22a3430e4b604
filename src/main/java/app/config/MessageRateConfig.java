package app.config;

/**
 * Message rate configuration.
 * 
 * Holds message masks and NMEA, RTCM and UBX message rates. Negative rates
 * are interval codes that are converted into counts of the base rate.
 */
public final class MessageRateConfig {

    public final ReceiverSettings receiver;

    // UBX message rates
    public byte ubxNavRate;
    public byte ubxRawRate;
    public byte ubxSfrbxRate;
    public byte ubxObsRate;
    public byte ubxEphRate;
    public byte ubxIonRate;
    public byte ubxSatRate;
    public byte ubxTimeRate;
    public byte ubxPvtRate;
    public byte ubxHpRate;
    public byte ubxAttRate;
    public byte ubxMiscRate;
    public byte ubxStatusRate;
    public boolean nmeaEnabled;
    public boolean rtcmEnabled;
    public boolean ubxEnabled;
    public boolean logEnabled;
    public boolean debugEnabled;
    public boolean autoRestart;
    public boolean msmEnabled;
    public boolean ephEnabled;
    public boolean ionoEnabled;
    public boolean timeEnabled;
    public boolean satEnabled;
    public boolean hpEnabled;
    public boolean attEnabled;
    public boolean miscEnabled;

    /**
     * The constructor does not set rateBase, so it stays 0 until assigned. rateToCount divides by
     * it, so it must be positive before a negative code is converted.
     */
    public int rateBase;
    public int msgMask;
    public int navMask;
    public int rtcmMask;
    public int nmeaMask;
    public int ubxMask;
    public int satMask;
    public int timeMask;
    public int hpMask;
    public int attMask;
    public int ionoMask;
    public int ephMask;
    public int miscMask;
    public byte gpsRate;
    public byte glonassRate;
    public byte galileoRate;
    public byte beidouRate;
    public byte qzssRate;
    public byte sbasRate;
    public byte nmeaGgaRate;
    public byte nmeaGsaRate;
    public byte nmeaGsvRate;
    public byte nmeaVtgRate;
    public byte nmeaRmcRate;
    public byte nmeaGllRate;
    public byte rtcmRate1;
    public byte rtcmRate2;
    public byte rtcmRate3;
    public byte rtcmRate4;
    public byte rtcmRate5;
    public byte rtcmRate6;
    public byte rtcmRate7;
    public boolean ratesLocked;

    /**
     * Create message rate config with receiver reference.
     * 
     * @param receiver Receiver settings context
     */
    public MessageRateConfig(ReceiverSettings receiver) {
        this.receiver = receiver;

        // Initialize message masks
        msgMask = 1;
        ionoMask = 0;
        ephMask = 0;
        miscMask = 0;
        ratesLocked = false;
        navMask = 1;
        rtcmMask = 0;
        nmeaMask = 0;
        ubxMask = 0;
        satMask = 0;
        timeMask = 0;
        hpMask = 0;
        attMask = 0;

        // Initialize per-constellation rates
        gpsRate = 1;
        glonassRate = 1;
        galileoRate = 0;
        beidouRate = 0;
        qzssRate = 1;
        sbasRate = 1;

        // NMEA message rates (negative values are interval codes, see rateToCount)
        nmeaGgaRate = 1;
        nmeaRmcRate = 1;
        nmeaGsaRate = 1;
        nmeaGsvRate = -1;
        nmeaGllRate = -1;
        nmeaVtgRate = 1;

        // RTCM message rates
        rtcmRate1 = 1;
        rtcmRate2 = 1;
        rtcmRate3 = -1;
        rtcmRate4 = -1;
        rtcmRate5 = 1;
        rtcmRate6 = 1;
        rtcmRate7 = -1;

        // UBX message rates (negative values are interval codes, see rateToCount)
        ubxNavRate = -1;
        ubxRawRate = 1;
        ubxSfrbxRate = 1;
        ubxObsRate = 1;
        ubxEphRate = -1;
        ubxIonRate = -1;
        ubxSatRate = 0;
        ubxTimeRate = -2;
        ubxPvtRate = -1;
        ubxHpRate = 0;
        ubxAttRate = 0;
        ubxMiscRate = 0;
        ubxStatusRate = -2;

        // Enable flags
        nmeaEnabled = false;
        rtcmEnabled = false;
        ubxEnabled = false;
        logEnabled = false;
        debugEnabled = false;
        autoRestart = false;
        msmEnabled = false;
        ephEnabled = false;
        ionoEnabled = false;
        timeEnabled = false;
        satEnabled = false;
        hpEnabled = false;
        attEnabled = false;
        miscEnabled = false;
    }

    /**
     * Convert rate code to message count.
     * 
     * Negative codes stand for a fixed interval and are converted into a
     * count of rateBase periods; other values are returned unchanged.
     * 
     * @param rateCode Rate code or message count
     * @return Converted message count
     */
    public final byte rateToCount(byte rateCode) {
        // The count is the interval divided by rateBase. For example, with rateBase 250, code -1
        // gives 1000/250 = 4. From rateBase 1000 upward the count is clamped to 1.
        if (rateCode == -1) {
            return (byte) (rateBase < 1000 ? 1000 / rateBase : 1);
        }
        if (rateCode == -3) {
            return (byte) (rateBase < 2000 ? 2000 / rateBase : 1);
        }
        if (rateCode == -5) {
            return (byte) (rateBase < 5000 ? 5000 / rateBase : 1);
        }
        // Unlike the other codes, -2 has no floor: any rateBase above 10000 yields 0.
        if (rateCode == -2) {
            return (byte) (10000 / rateBase);
        }
        if (rateCode == -4) {
            // Once rateBase exceeds 500, 500/rateBase is 0 and the fallback 1 applies. For
            // example, rateBase 100 gives 5.
            return (byte) (500 / rateBase > 0 ? 500 / rateBase : 1);
        }
        if (rateCode == -6) {
            return (byte) (200 / rateBase > 0 ? 200 / rateBase : 1);
        }
        if (rateCode == -7) {
            return (byte) (rateBase < 30000 ? 30000 / rateBase : 1);
        }
        if (rateCode == -8) {
            return (byte) (rateBase < 15000 ? 15000 / rateBase : 1);
        }
        // Zero, positive counts and negative codes not listed above, such as -9, pass through
        // unchanged.
        return rateCode;
    }

    /**
     * Check if message mask bit is set.
     * 
     * @param mask Mask bit to check
     * @return true if mask bit is set in message mask
     */
    public final boolean isMaskSet(int mask) {
        // Only the low 16 bits of mask are tested. With the constructor's msgMask of 1, only bit 0
        // can match.
        return (mask & 0xFFFF & msgMask) != 0;
    }

    /**
     * Get effective GLONASS message rate.
     * 
     * Forces the 1000 code when the receiver's rate override is set; otherwise
     * an unlocked rate is at least the 500 code's count.
     * 
     * @return Effective GLONASS rate
     */
    public final byte effectiveRate() {
        // A rate of 0 means off. It is returned before the override is checked, so the override
        // never turns GLONASS back on.
        if (glonassRate == 0) {
            return 0;
        }

        if (receiver.gnssState.srvRtcmType != 0) {
            // The override forces the 1000 code for this result only; the stored field is kept.
            return rateToCount((byte) -1);
        } else if (!ratesLocked && (glonassRate & 0xFF) < 0xFF) {
            byte baseRate = rateToCount((byte) -4);
            // For example, with rateBase 100 and glonassRate 1, the result is max(1, 5) = 5.
            return (byte) Math.max(rateToCount(glonassRate), baseRate);
        }

        return rateToCount(glonassRate);
    }
}
