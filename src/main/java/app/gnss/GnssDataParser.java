/*
 * Keeps the latest GNSS fix, decoded either from comma-separated sentences in parseSentence or
 * from binary frames in parseBinary. Helpers then describe the fix flags, position mode and datum,
 * and copy the fix into an Android Location. Both parse methods are synchronized because they
 * write the same fields. fixFlags packs the fix type in bits 8–15 alongside status bits.
 * utcCalendar is shared scratch for parseBinary, updateTimeOfDay and RMC handling. A GGA sentence
 * leaves its hdop in previousHdop for the next binary frame, and each parse returns this only when
 * the result should be published, otherwise null.
 */
package app.gnss;

import android.os.Build;
import android.os.Bundle;

import app.color.MockLocationSetup;

import jp.garmerix.jaltetor.gnss.ntrip.LocationApi31;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GnssDataParser extends ObserverHolder {
    /**
     * Three-slot ring of raw ground speed values; parseBinary writes one slot per fix carrying
     * position and sets speed from all three.
     */
    public final MockLocationSetup averager;
    public long elapsedNanos;
    public int satellitesUsed;
    public float speedAccuracy;
    public int satelliteCount;
    public byte datumFlags;
    public double latitude;
    public double longitude;
    public double altitude;
    public float speed;
    public float bearing;
    public float headingAccuracy = 0.0F;
    public float verticalAccuracy;
    public float horizontalAccuracy;
    public float diffAge;
    public double ellipsoidHeight;
    public long fixTimeMillis;
    /**
     * Packed fix state: bits 8–15 hold the fix type (0 no fix up to 5 time only, as the describe
     * methods name them), bit 0x1 gates reading position, 0x2 is shown as DGNSS, 0x4 PPP, 0x40
     * FLOAT, 0x80 FIXED, and 0x40000 marks a frame that carried date and time.
     */
    public int fixFlags;
    public byte navMode;
    /**
     * Seconds since UTC midnight, captured by updateTimeOfDay when the FIXED bit first appears.
     */
    public int secondsOfDay;
    public boolean hasTimeOfDay;
    /**
     * Time of day from the latest GGA sentence; strict mode compares it with localTimeMs in
     * buckets of 10.
     */
    public long fixTimeRaw;
    /**
     * Milliseconds since UTC midnight of the latest binary fix, sub-second part included.
     */
    public long localTimeMs;
    /**
     * Whether the latest parse produced a time fit to publish; parseBinary returns null while it
     * is false.
     */
    public boolean timeValid;
    public float pitch;
    public float roll;
    public float hdop;
    public float vdop;
    public float pdop;
    /**
     * Zero means no GGA value is waiting to be used.
     */
    public float previousHdop;
    public boolean hasAttitude;
    /**
     * Fallback for getDatumName when DGPS bits are set: 0 and 1 each pick a name, the default 3
     * picks neither.
     */
    public byte datumDefault;
    /**
     * Lets GGA results be returned even when times disagree or accuracy is already known, and maps
     * GGA quality 5 differently.
     */
    public boolean keepUnfixed;
    /**
     * In strict mode GGA is accepted only after a binary frame set bit 0x40000, does not rewrite
     * fixFlags or satellitesUsed, and its time must agree with the binary time.
     */
    public boolean strictMode;
    public byte datumCode;
    public final SimpleDateFormat timestampFormat;
    public final Calendar utcCalendar;
    public final Date currentDate;
    /**
     * Absolute byte offsets used by parseBinary for every frame kind other than 4, filled by
     * initFieldOffsets.
     */
    public final FieldOffsets offsets;
    /**
     * Maps fix times to elapsed-realtime nanoseconds for both RMC sentences and binary frames.
     */
    public final TimeConverter timeConverter;
    public NavSolution navSolution;
    public PositionRecord positionRecord;

    public GnssDataParser() {
        this.secondsOfDay = 0;
        this.pitch = 0.0f;
        this.roll = 0.0f;
        this.hasTimeOfDay = false;
        this.hasAttitude = false;
        // ring buffer of the last three ground speed samples
        final MockLocationSetup averager = new MockLocationSetup();
        averager.owner = this;
        averager.samples = new int[3];
        averager.index = 0;
        this.averager = averager;
        this.currentDate = new Date();
        this.offsets = new FieldOffsets();
        this.strictMode = false;
        this.timeValid = true;
        this.keepUnfixed = false;
        this.datumDefault = (byte) 3;
        this.datumCode = (byte) 0;
        final TimeConverter timeConverter = new TimeConverter();
        timeConverter.firstTimestamp = 0L;
        timeConverter.offsetNanos = 0L;
        this.timeConverter = timeConverter;
        this.navSolution = null;
        this.positionRecord = null;
        this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        this.utcCalendar = Calendar.getInstance();
        // A fixed UTC zone makes the calendar's fields read back as UTC with no local or daylight
        // offset.
        this.utcCalendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        // Must run after offsets is assigned, since it writes into that object; because it runs
        // from the constructor, an override sees subclass fields before their initializers.
        this.initFieldOffsets();
    }

    /**
     * True for four header shapes: type 2 with lengthLow 1 and lengthHigh 7 or 4, and type 4 with
     * getLength() 4007 or 4001; every other combination gives false.
     */
    public static boolean isRetryableError(final FrameHeader frameHeader) {
        final byte frameType = frameHeader.frameType;
        return (frameType == 2 && frameHeader.lengthLow == 1 && frameHeader.lengthHigh == 7) || (
                frameType == 2 && frameHeader.lengthLow == 1 && frameHeader.lengthHigh == 4) || (
                frameHeader.frameType == 4 && frameHeader.getLength() == 4007) || (
                frameHeader.frameType == 4 && frameHeader.getLength() == 4001);
    }

    /**
     * Returns a single label by priority: PPP (0x4) beats FLOAT (0x40), which beats FIXED (0x80),
     * then DGNSS (0x2, unless the fix type is 5), and only then the fix-type name from bits 8–15,
     * or "" for types above 5. For example 0x0342 gives FLOAT although its type is 3.
     */
    public static String describeFixMode(final int n) {
        final boolean b = (n & 0x2) > 0;
        final boolean b2 = (n & 0x40) > 0;
        final boolean b3 = (n & 0x80) > 0;
        final int n2 = n >> 8 & 0xFF;
        final boolean b4 = (n & 0x4) > 0;
        String s;
        if (b4) {
            s = "PPP";
        } else if (b2) {
            s = "FLOAT";
        } else if (b3) {
            s = "FIXED";
        } else if (b && (n >= 1 || n <= 4) && n2 != 5) {
            s = "DGNSS";
        } else {
            switch (n2) {
                default: {
                    s = "";
                    break;
                }
                case 0: {
                    s = "No Fix";
                    break;
                }
                case 1: {
                    s = "DR";
                    break;
                }
                case 2: {
                    s = "2D";
                    break;
                }
                case 3: {
                    s = "3D";
                    break;
                }
                case 4: {
                    s = "3DR";
                    break;
                }
                case 5: {
                    s = "Time only";
                    break;
                }
            }
        }
        return s;
    }

    /**
     * Starts from the fix-type name and appends each set status word in the order DGNSS, FLOAT,
     * FIXED, PPP; type 5 never gets DGNSS. For example 0x0342 gives "3D DGNSS FLOAT", while an
     * unknown type leaves the base empty, so any suffix starts with a space.
     */
    public static String describeFixFlags(final int n) {
        final boolean b = (n & 0x2) > 0;
        final boolean b2 = (n & 0x40) > 0;
        final boolean b3 = (n & 0x80) > 0;
        final boolean b4 = (n & 0x4) > 0;
        final int n2 = n >> 8 & 0xFF;
        String string;
        String s = string = "";
        boolean b5 = b;
        switch (n2) {
            case 0: {
                string = "No Fix";
                s = string;
                b5 = b;
                break;
            }
            case 1: {
                string = "DR";
                s = string;
                b5 = b;
                break;
            }
            case 2: {
                string = "2D";
                s = string;
                b5 = b;
                break;
            }
            case 3: {
                string = "3D";
                s = string;
                b5 = b;
                break;
            }
            case 4: {
                string = "3DR";
                s = string;
                b5 = b;
                break;
            }
            case 5: {
                string = "Time only";
                s = string;
                b5 = false;
                break;
            }
            default: {
                b5 = b;
                s = string;
                break;
            }
        }
        String string2 = s;
        if (b5 && (n2 >= 1 || n2 <= 4)) {
            string2 = s + " DGNSS";
        }
        String string3 = string2;
        if (b2) {
            string3 = string2 + " FLOAT";
        }
        String s2 = string3;
        if (b3) {
            s2 = string3 + " FIXED";
        }
        String s3 = s2;
        if (b4) {
            s3 = s2 + " PPP";
        }
        return s3;
    }

    /**
     * Null, empty and unparsable text all yield 0.0, so callers can't tell a missing field from a
     * real zero.
     */
    public static double parseDoubleOrZero(final String s) {
        double double1;
        try {
            if (s != null && !s.equals("")) {
                double1 = Double.parseDouble(s);
            } else {
                double1 = 0.0;
            }
        } catch (Exception ex) {
            double1 = 0.0;
        }
        return double1;
    }

    /**
     * Maps fix types 0, 1 and 5 to "none", 2 to "2d", 3 and 4 to "3d" and anything else to ""; bit
     * 0x2 then replaces the result with "dgps" whatever the type.
     */
    public final String getPositionMode() {
        final boolean b = (this.fixFlags & 0x2) > 0;
        final int n = this.fixFlags >> 8 & 0xFF;
        String s;
        if (n != 0 && n != 1) {
            if (n != 2) {
                if (n != 3 && n != 4) {
                    if (n != 5) {
                        s = "";
                    } else {
                        s = "none";
                    }
                } else {
                    s = "3d";
                }
            } else {
                s = "2d";
            }
        } else {
            s = "none";
        }
        String s2 = s;
        if (b) {
            s2 = "dgps";
        }
        return s2;
    }

    /**
     * Self-copy returns early. Not copied: strictMode, timeValid, localTimeMs, fixTimeRaw,
     * satelliteCount, pitch, roll, hasTimeOfDay, previousHdop and the decoded records.
     */
    public final void copyFrom(final GnssDataParser gnssDataParser) {
        if (gnssDataParser == this) {
            return;
        }
        // The target's own averager, offsets and timeConverter are final and untouched, so its
        // later speed averages and clock mapping continue from its own history.
        this.fixTimeMillis = gnssDataParser.fixTimeMillis;
        this.elapsedNanos = gnssDataParser.elapsedNanos;
        this.horizontalAccuracy = gnssDataParser.horizontalAccuracy;
        this.verticalAccuracy = gnssDataParser.verticalAccuracy;
        this.speedAccuracy = gnssDataParser.speedAccuracy;
        this.latitude = gnssDataParser.latitude;
        this.longitude = gnssDataParser.longitude;
        this.ellipsoidHeight = gnssDataParser.ellipsoidHeight;
        this.altitude = gnssDataParser.altitude;
        this.speed = gnssDataParser.speed;
        this.bearing = gnssDataParser.bearing;
        this.headingAccuracy = gnssDataParser.headingAccuracy;
        this.fixFlags = gnssDataParser.fixFlags;
        this.satellitesUsed = gnssDataParser.satellitesUsed;
        this.hdop = gnssDataParser.hdop;
        this.vdop = gnssDataParser.vdop;
        this.pdop = gnssDataParser.pdop;
        this.datumFlags = gnssDataParser.datumFlags;
        this.diffAge = gnssDataParser.diffAge;
        this.navMode = gnssDataParser.navMode;
        this.secondsOfDay = gnssDataParser.secondsOfDay;
        this.hasAttitude = gnssDataParser.hasAttitude;
        this.datumDefault = gnssDataParser.datumDefault;
        this.keepUnfixed = gnssDataParser.keepUnfixed;
        this.datumCode = gnssDataParser.datumCode;
    }

    /**
     * Rebuilds the location from scratch: reset() drops earlier values, then provider, times,
     * accuracies, position, speed and bearing come from this parser; bit 0x1 of n adds roll and
     * pitch extras.
     */
    public final void fillLocation(final ExtendedLocation extendedLocation, final int n) {
        extendedLocation.reset();
        extendedLocation.setProvider("gps");
        extendedLocation.setTime(this.fixTimeMillis);
        extendedLocation.setElapsedRealtimeNanos(this.elapsedNanos);
        if (Build.VERSION.SDK_INT >= 31) {
            LocationApi31.prepare(extendedLocation);
        }
        extendedLocation.setVerticalAccuracyMeters(this.verticalAccuracy);
        extendedLocation.setSpeedAccuracyMetersPerSecond(this.speedAccuracy);
        extendedLocation.setBearingAccuracyDegrees(this.headingAccuracy);
        extendedLocation.setAccuracy(this.horizontalAccuracy);
        extendedLocation.setLatitude(this.latitude);
        extendedLocation.setLongitude(this.longitude);
        extendedLocation.setAltitude(this.altitude);
        extendedLocation.setSpeed(this.speed);
        extendedLocation.setBearing(this.bearing);
        // An existing extras bundle is reused but cleared first, so keys from an earlier fill
        // don't carry over.
        Bundle extras = extendedLocation.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        extras.clear();
        extras.putByte("Fix mode", (byte) NmeaUtil.mapFixType(this.fixFlags));
        if ((n & 0x1) > 0) {
            extras.putFloat("Roll", this.roll);
            extras.putFloat("Pitch", this.pitch);
            String.format("Roll=%.2f Pitch=%.2f", this.roll, this.pitch);
        }
        // After a GGA this equals field 11, e.g. field 9 = 40.0 and field 11 = 36.7 give altitude
        // 76.7 and a geoidHeight of about 36.7.
        extras.putDouble("geoidHeight", this.altitude - this.ellipsoidHeight);
        extendedLocation.setExtras(extras);
    }

    /**
     * Bits 5–6 of datumFlags pick the name: 1 "The current", 2 "JGD2011_B", 3 "JGD2011_R". When
     * they are 0 and isDgps() holds, a datumDefault of 0 or 1 picks R or B, and every other case
     * falls back to "The current". E.g. datumFlags 0x40 gives (0x40 >> 5) & 3 = 2, so "JGD2011_B".
     */
    public final String getDatumName() {
        final byte datumFlags = this.datumFlags;
        String s = null;
        String s2 = null;
        if (datumFlags != 0) {
            final int n = datumFlags >> 5 & 0x3;
            if (n == 2) {
                s = "JGD2011_B";
            } else if (n == 3) {
                s = "JGD2011_R";
            } else if (n == 1) {
                s = "The current";
            } else {
                s = s2;
            }
        }
        String s3 = s;
        if (s == null && this.isDgps()) {
            final byte datumDefault = this.datumDefault;
            if (datumDefault == 0) {
                s3 = "JGD2011_R";
            } else if (datumDefault == 1) {
                s3 = "JGD2011_B";
            } else {
                s3 = s;
            }
        }
        String s4;
        if ((s4 = s3) == null) {
            s4 = "The current";
        }
        return s4;
    }

    /**
     * Needs fix type 2, 3 or 4 and a position not exactly at 0,0; a zero latitude alone still
     * counts.
     */
    public final boolean hasPosition() {
        final int n = this.fixFlags >> 8 & 0xFF;
        return n >= 2 && n <= 4 && (this.latitude != 0.0 || this.longitude != 0.0);
    }

    /**
     * The same bits describeFixMode labels FLOAT and FIXED.
     */
    public final boolean isDgps() {
        return (this.fixFlags & 0x40) > 0 || (this.fixFlags & 0x80) > 0;
    }

    /**
     * Shifting right by 5 and masking 0x4 tests bit 7 of the byte, so this is true exactly when
     * datumFlags is negative.
     */
    public final boolean hasDatumFlag() {
        return ((this.datumFlags >> 5) & 0x4) != 0;
    }

    /**
     * Splits on commas and drops the first three characters of the first field, so "$GPGGA"
     * becomes "GGA". Only an accepted GGA returns this; RMC, VTG, GSA and MCV update fields and
     * return null, and any exception, such as too few fields, is swallowed and also gives null.
     */
    public final synchronized GnssDataParser parseSentence(final String s) {
        try {
            final String[] split = s.split(",");
            final String substring = split[0].substring(3);
            if (substring.equals("GGA")) {
                // In strict mode a GGA is ignored until a binary frame has set bit 0x40000.
                if (!this.strictMode || (this.fixFlags & 0x40000) != 0x0) {
                    this.fixTimeRaw = NmeaUtil.parseTimeOfDay(split[1]);
                    this.latitude = NmeaUtil.parseCoordinate(split[2], split[3]);
                    this.longitude = NmeaUtil.parseCoordinate(split[4], split[5]);
                    // Maps GGA quality (field 6) to fix bits: 1→0x301, 2→0x303, 3→0x307, 4→0x383,
                    // 5→0x343 (0x307 with keepUnfixed), 6→0x401, others 0. Nonzero results also
                    // get 0x70000, and the result is ORed into the old flags, so no bit is cleared
                    // here and quality 0 changes nothing. E.g. quality 4 gives 0x70383: type 3
                    // with FIXED, 0x2 and 0x1, shown by describeFixFlags as "3D DGNSS FIXED".
                    if (!this.strictMode) {
                        final int n = this.fixFlags;
                        final String s2 = split[6];
                        final boolean keepUnfixed = this.keepUnfixed;
                        final int intSafe = NmeaUtil.parseIntSafe(s2);
                        int n2 = 0;
                    Label_0517:
                        {
                            if (intSafe != 0) {
                                if (intSafe != 1) {
                                    if (intSafe != 2) {
                                        if (intSafe != 3) {
                                            if (intSafe == 5 && keepUnfixed) {
                                                n2 = 775;
                                                break Label_0517;
                                            }
                                            switch (intSafe) {
                                                default: {
                                                    n2 = 0;
                                                    break Label_0517;
                                                }
                                                case 6: {
                                                    n2 = 1025;
                                                    break Label_0517;
                                                }
                                                case 5: {
                                                    n2 = 835;
                                                    break Label_0517;
                                                }
                                                case 4: {
                                                    n2 = 899;
                                                    break Label_0517;
                                                }
                                            }
                                        }
                                        n2 = 775;
                                    } else {
                                        n2 = 771;
                                    }
                                } else {
                                    n2 = 769;
                                }
                            }
                        }
                        int n3;
                        if (n2 > 0) {
                            n3 = (n2 | 0x70000);
                        } else {
                            n3 = n2;
                        }
                        this.fixFlags = (n | n3);
                    }
                    // An empty field 13 sets diffAge to -1, which stays distinct from a parsed 0.
                    if (split[13].equals("")) {
                        this.diffAge = -1.0f;
                    } else {
                        this.diffAge = (float) parseDoubleOrZero(split[13]);
                    }
                    // Heights, satellite count and hdop are read only when bit 0x1 is set, whether
                    // by this sentence or an earlier frame.
                    if ((this.fixFlags & 0x1) > 0) {
                        this.ellipsoidHeight = parseDoubleOrZero(split[9]);
                        // altitude is field 9 plus field 11.
                        this.altitude = this.ellipsoidHeight + parseDoubleOrZero(split[11]);
                        if (!this.strictMode) {
                            // An empty or unparsable field 7 gives 0 satellites.
                            int int1 = 0;
                            if (split[7] != null && !split[7].equals("")) {
                                try {
                                    int1 = Integer.parseInt(split[7]);
                                } catch (Exception ex) {
                                    int1 = 0;
                                }
                            }
                            this.satellitesUsed = int1;
                        }
                        this.hdop = (float) parseDoubleOrZero(split[8]);
                        // Saved so the next binary frame can derive vdop from it.
                        this.previousHdop = this.hdop;
                    }
                    // In non-strict mode, once MCV or a binary fix has set a nonzero
                    // horizontalAccuracy, GGA still updates fields but returns null unless
                    // keepUnfixed is set.
                    if (!this.strictMode && this.horizontalAccuracy != 0.0f && !this.keepUnfixed) {
                        return null;
                    }
                    // Adding 5 before dividing by 10 rounds to the nearest 10: 45 296 123 becomes
                    // 4 529 612, matching a fixTimeRaw of 45 296 120 but not 45 296 130. Outside
                    // strict mode the time always counts as valid.
                    final long n4 = this.localTimeMs + 5L;
                    final boolean b = !this.strictMode || n4 / 10L == this.fixTimeRaw / 10L;
                    this.timeValid = b;
                    // With keepUnfixed this is returned even on a mismatch, but secondsOfDay is
                    // only updated when the times agree.
                    if (b || this.keepUnfixed) {
                        if (this.timeValid) {
                            this.updateTimeOfDay();
                        }
                        return this;
                    }
                    return null;
                } else {
                    return null;
                }
            } else if (substring.equals("RMC")) {
                // Until a status of A is seen, fixTimeMillis takes whatever instant the shared
                // calendar last held.
                this.fixTimeMillis = this.utcCalendar.getTimeInMillis();
                if (split[2].equals("A")) {
                    this.latitude = NmeaUtil.parseCoordinate(split[3], split[4]);
                    this.longitude = NmeaUtil.parseCoordinate(split[5], split[6]);
                    // knots to m/s
                    this.speed = (float) (parseDoubleOrZero(split[7]) * 0.51444444);
                    // Below 1 m/s heading accuracy is set to the worst case of 180; above that it
                    // is 180 / (20 × speed), e.g. 2 m/s gives 4.5.
                    if (this.speed < 1.0) {
                        this.headingAccuracy = 180.0f;
                    } else {
                        this.headingAccuracy = 180.0f / (float) (this.speed * 20.0f);
                    }
                    this.fixTimeMillis = NmeaUtil.parseDateTime(this.utcCalendar, split[9], split[1]);
                    this.elapsedNanos = this.timeConverter.toElapsedNanos(this.fixTimeMillis);
                }
            } else if (substring.equals("VTG")) {
                // Field 9 equal to "N", with more than ten fields present, zeroes speed and
                // bearing.
                if (split.length > 10 && split[9].equals("N")) {
                    this.speed = 0.0f;
                    this.bearing = 0.0f;
                } else {
                    this.bearing = (float) parseDoubleOrZero(split[1]);
                    // km/h in field 7 wins over knots in field 5; e.g. 36 km/h gives 10 m/s.
                    if (split[8].equals("K")) {
                        this.speed = (float) (parseDoubleOrZero(split[7]) / 3.6);
                    } else if (split[6].equals("N")) {
                        this.speed = (float) (parseDoubleOrZero(split[5]) * 0.51444444);
                    }
                }
            } else if (substring.equals("GSA")) {
                // Fields 15–17 hold PDOP, HDOP and VDOP in that order.
                this.pdop = (float) parseDoubleOrZero(split[15]);
                this.hdop = (float) parseDoubleOrZero(split[16]);
                this.vdop = (float) parseDoubleOrZero(split[17]);
            } else if (substring.equals("MCV")) {
                // Adds 0.05 to field 1 and makes vertical accuracy 1.5 times the result, e.g. 0.95
                // gives 1.0 and 1.5; a nonzero value also makes later GGA sentences return null
                // unless keepUnfixed is set.
                this.horizontalAccuracy = (float) (parseDoubleOrZero(split[1]) + 0.05);
                this.verticalAccuracy = (float) (this.horizontalAccuracy * 1.5);
                this.hasAttitude = true;
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
        // Reached by every sentence other than GGA and by any failure.
        return null;
    }

    /**
     * n selects the frame kind: 4 reads sequentially from position 4, anything else reads at
     * absolute offsets from offsets without moving the buffer position.
     */
    public final synchronized GnssDataParser parseBinary(final ByteBuffer byteBuffer, final short n) {
        if (byteBuffer == null) {
            return null;
        }
        if (n == 4) {
            byteBuffer.position(4);
            // A 4001 record only refreshes the DOP values and returns null; any other id is
            // handled as a nav solution that fills this parser and is returned.
            if (byteBuffer.getShort() == 4001) {
                // Records are created on first use and reused for later frames.
                if (this.positionRecord == null) {
                    this.positionRecord = new PositionRecord();
                }
                this.positionRecord.readFrom(byteBuffer);
                final PositionRecord positionRecord = this.positionRecord;
                this.hdop = positionRecord.hdop;
                this.vdop = positionRecord.vdop;
                this.pdop = positionRecord.pdop;
                return null;
            }
            if (this.navSolution == null) {
                this.navSolution = new NavSolution();
            }
            this.navSolution.readFrom(byteBuffer);
            this.navSolution.fillSolution(this);
            this.timeValid = true;
            this.updateTimeOfDay();
            return this;
        } else {
            // A negative satellitesOffset skips the satellite count, leaving the previous value.
            if (this.offsets.satellitesOffset > -1) {
                this.satellitesUsed = (0xFF & byteBuffer.get(this.offsets.satellitesOffset));
            }
            this.satelliteCount = byteBuffer.getInt(this.offsets.iTowOffset);
            // Three flag bytes are packed high to low: 0x07, 0x03 and 0x81 at offsets 17, 26 and
            // 27 give 0x070381, fix type 3 with FIXED and bit 0x1 set.
            this.fixFlags = (0xFF & byteBuffer.get(this.offsets.flagsAOffset));
            this.fixFlags = (this.fixFlags << 8 | (0xFF & byteBuffer.get(this.offsets.flagsBOffset)));
            this.fixFlags = (this.fixFlags << 8 | (0xFF & byteBuffer.get(this.offsets.flagsCOffset)));
            // Stored in hundredths: 250 gives 2.5.
            this.pdop = byteBuffer.getShort(82) / 100.0f;
            // With a GGA value saved, vdop = sqrt(pdop*pdop - previous*previous), e.g. 2.5
            // and 1.5 give 2.0; clearing the saved value afterwards means it is used once.
            if (this.previousHdop > 0.0 && this.pdop > this.previousHdop) {
                this.vdop = (float) Math.sqrt(this.pdop * this.pdop - this.previousHdop * this.previousHdop);
            } else {
                this.vdop = 0.0f;
            }
            this.previousHdop = 0.0f;
            this.datumFlags = (byte) (byteBuffer.get(84) & 0xFF);
            this.navMode = (byte) (byteBuffer.get(85) & 0xFF);
            // Date, time and position are decoded only when bit 0x40000 is set; otherwise
            // fixTimeMillis takes the wall clock and the frame counts as valid.
            if ((this.fixFlags & 0x40000) > 0) {
                final byte value = byteBuffer.get(this.offsets.hourOffset);
                final byte value2 = byteBuffer.get(this.offsets.minuteOffset);
                final byte value3 = byteBuffer.get(this.offsets.secondOffset);
                // clear() is needed because set(year, month, …, second) leaves the milliseconds
                // field as it was; the -1 converts to Calendar's 0-based months.
                this.utcCalendar.clear();
                this.utcCalendar.set(byteBuffer.getShort(this.offsets.yearOffset), byteBuffer.get(this.offsets.monthOffset) - 1, byteBuffer.get(this.offsets.dayOffset), value, value2, value3);
                this.fixTimeMillis = this.utcCalendar.getTimeInMillis();
                // Signed nanoseconds are truncated to milliseconds, e.g. 123 456 789 adds 123 ms.
                final long n2 = byteBuffer.getInt(this.offsets.nanoOffset);
                this.fixTimeMillis += n2 / 1000000L;
                this.elapsedNanos = this.timeConverter.toElapsedNanos(this.fixTimeMillis);
                String.format("%.3f %.3f", this.elapsedNanos / 1.0E9, this.satelliteCount / 1000.0);
                // Milliseconds since midnight: 12:34:56 plus 123 ms gives 45 296 123.
                this.localTimeMs = (n2 / 1000000L + (value3 * 1000 + value * 3600000 + value2 * 60000));
                final long n3 = this.localTimeMs + 5L;
                this.timeValid = (!this.strictMode || this.fixTimeRaw / 10L == n3 / 10L);
                // Without bit 0x1 the flags are zeroed, so hasPosition, isDgps and the describe
                // methods see no fix, while the position fields keep their old values.
                if ((this.fixFlags & 0x1) > 0) {
                    this.horizontalAccuracy = byteBuffer.getInt(this.offsets.hAccOffset) / 1000.0f;
                    this.verticalAccuracy = byteBuffer.getInt(this.offsets.vAccOffset) / 1000.0f;
                    this.hasAttitude = true;
                    this.speedAccuracy = byteBuffer.getInt(this.offsets.speedAccOffset) / 1000.0f;
                    // Latitude and longitude come in units of 1e-7 degrees, e.g. 356 895 000 gives
                    // 35.6895; accuracies, heights and speed are divided by 1000, and heading
                    // values by 100000.
                    this.latitude = byteBuffer.getInt(this.offsets.latOffset) / 1.0E7;
                    this.longitude = byteBuffer.getInt(this.offsets.lonOffset) / 1.0E7;
                    this.ellipsoidHeight = byteBuffer.getInt(this.offsets.ellipsoidOffset) / 1000.0;
                    this.altitude = byteBuffer.getInt(this.offsets.altitudeOffset) / 1000.0;
                    // speed is the mean of the last three ground speed samples
                    final MockLocationSetup averager = this.averager;
                    ((int[]) averager.samples)[averager.index] = byteBuffer.getInt(this.offsets.groundSpeedOffset);
                    // Slots start at 0, so the first two fixes are pulled toward zero: a first
                    // sample of 3000 gives 3000 / 3 / 1000 = 1.0. The integer division by 3 drops
                    // any remainder before scaling.
                    int n4 = ((int[]) averager.samples)[0];
                    for (int i = 1; i < 3; ++i) {
                        n4 += ((int[]) averager.samples)[i];
                    }
                    if (++averager.index == 3) {
                        averager.index = 0;
                    }
                    this.speed = n4 / 3 / 1000.0f;
                    this.bearing = byteBuffer.getInt(this.offsets.headingOffset) / 100000.0f;
                    this.headingAccuracy = byteBuffer.getInt(this.offsets.headingAccOffset) / 100000.0f;
                } else {
                    this.fixFlags = 0;
                }
            } else {
                this.timeValid = true;
                this.fixTimeMillis = System.currentTimeMillis();
            }
            // Returns this only when timeValid, which strict mode ties to agreement with the last
            // GGA time.
            GnssDataParser gnssDataParser = null;
            if (this.timeValid) {
                gnssDataParser = this;
            }
            return gnssDataParser;
        }
    }

    /**
     * 4 when bit 0x80 (FIXED) is set, otherwise 3.
     */
    public final int getCoordinateDimension() {
        if ((this.fixFlags & 0x80) > 0) {
            return 4;
        }
        return 3;
    }

    /**
     * Clears only the fix bits, hasAttitude and speedAccuracy; coordinates and times keep their
     * last values.
     */
    public final void reset() {
        this.fixFlags = 0;
        this.hasAttitude = false;
        this.speedAccuracy = 0.0f;
    }

    /**
     * Offsets are absolute frame positions, with each four-byte value starting four bytes after
     * the one before it, e.g. lon 30 and lat 34; pdop, datumFlags and navMode use positions 82, 84
     * and 85 outside this table.
     */
    public void initFieldOffsets() {
        this.offsets.iTowOffset = 6;
        this.offsets.yearOffset = 10;
        this.offsets.monthOffset = 12;
        this.offsets.dayOffset = 13;
        this.offsets.hourOffset = 14;
        this.offsets.minuteOffset = 15;
        this.offsets.secondOffset = 16;
        this.offsets.flagsAOffset = 17;
        this.offsets.nanoOffset = 22;
        this.offsets.flagsBOffset = 26;
        this.offsets.flagsCOffset = 27;
        this.offsets.satellitesOffset = 29;
        this.offsets.lonOffset = 30;
        this.offsets.latOffset = 34;
        this.offsets.altitudeOffset = 38;
        this.offsets.ellipsoidOffset = 42;
        this.offsets.hAccOffset = 46;
        this.offsets.vAccOffset = 50;
        this.offsets.groundSpeedOffset = 66;
        this.offsets.speedAccOffset = 74;
        this.offsets.headingAccOffset = 78;
        this.offsets.headingOffset = 70;
    }

    /**
     * Recomputes secondsOfDay only on a transition into FIXED (bit 0x80), since hasTimeOfDay
     * remembers the previous state. Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, so
     * 12:34:56 gives 45 296. It overwrites utcCalendar, which RMC handling later reads.
     */
    public final void updateTimeOfDay() {
        final boolean b = (this.fixFlags & 0x80) > 0;
        if (!this.hasTimeOfDay && b) {
            this.utcCalendar.clear();
            this.utcCalendar.setTimeInMillis(this.fixTimeMillis);
            final int value = this.utcCalendar.get(11);
            final int value2 = this.utcCalendar.get(12);
            this.secondsOfDay = value * 3600 + value2 * 60 + this.utcCalendar.get(13);
        }
        this.hasTimeOfDay = b;
    }
}
