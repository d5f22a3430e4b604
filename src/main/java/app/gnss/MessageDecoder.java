/*
 * Turns a stream of binary GNSS messages into text lines on the configured output and XML
 * waypoints for time-marked positions. decode picks a handler by the class and id bytes. LLH fixes
 * update prev and the interval between fixes. TM2 marks arriving while the shutter state is on are
 * stored as fractions of that interval. The next LLH interpolates a position for each stored mark
 * between the two fixes. PVT messages refresh the shared pvt record that this interpolation
 * reuses. All this state persists across calls, so messages must arrive in order.
 */
package app.gnss;

import app.gpx.Waypoint2;
import app.menu.CoordinateHelper;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MessageDecoder {

    public final TotalTimeTm2 tm2;
    public final Coordinates prev;
    public final Coordinates current;
    public final GnssDataParser pvt;
    public final RunningSum timeAverage;
    /**
     * Fraction of the LLH interval at which each pending mark fell; processTm2 fills it and
     * processLlh consumes it.
     */
    public final double[] adjustments;
    public final Date dateBuffer;
    public final SimpleDateFormat dateFormat;
    public final DecoderContext config;

    // Offset of each pending mark from the last LLH base, parallel to adjustments.
    private final double[] markOffsets = new double[10];

    /**
     * Length of the latest LLH interval, replaced by the running average when it strays more than
     * 5% from it. It stays zero until a second LLH, which keeps processTm2 ignoring marks.
     */
    public int scaleSamples;
    /**
     * Number of pending marks held in adjustments and markOffsets.
     */
    public int adjustIndex;
    /**
     * Running count of interpolated points, used as each waypoint's name and number.
     */
    public int adjustCount;
    public int sequence;

    /**
     * Toggled by successive marks; marks are stored only while it is on.
     */
    public boolean shutterOn;
    public double lastTime;
    public double trueHeight;

    public MessageDecoder(DecoderContext ctx) {
        this.adjustments = new double[10];
        this.config = ctx;
        this.tm2 = new TotalTimeTm2();
        this.prev = new Coordinates();
        this.current = new Coordinates();
        this.pvt = new GnssDataParser();
        this.dateBuffer = new Date();
        this.timeAverage = new RunningSum();
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        this.timeAverage.sum = 0L;
        this.timeAverage.count = 0;
        this.scaleSamples = 0;
        this.shutterOn = false;
        this.adjustIndex = 0;
        this.adjustCount = 0;
        this.lastTime = 0.0;
        this.trueHeight = 0.0;
        this.sequence = 0;
    }

    public final void decode(ByteBuffer buffer, StringBuilder xmlBuilder) {
        String resultString;
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 2 and 3 select the handler; any other pair is dropped without output.
        buffer.position(2);
        byte type = buffer.get();
        byte subType = buffer.get();

        // TM2 time mark message
        if (type == 13 && subType == 3) {
            resultString = processTm2(buffer);
            if (resultString == null) {
                return;
            }
        } else if (type == 1 && subType == 20) {
            resultString = processLlh(buffer, xmlBuilder);
        } else {
            // PVT message
            if (type != 1 || subType != 7) {
                return;
            }
            resultString = processPvt(buffer);
        }

        try {
            // An empty result writes nothing; a write failure is only printed, so decoding carries
            // on.
            if (!resultString.equals("")) {
                byte[] data = resultString.getBytes();
                this.config.output.write(data, 0, data.length);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Returns null when the message is ignored
    private String processTm2(ByteBuffer buffer) {
        // A stored LLH base and a measured interval are both needed to turn a mark into a
        // fraction.
        if (prev.longitudeBase <= 0 || this.scaleSamples <= 0) {
            return null;
        }

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();
        buffer.position(6);
        buffer.get();
        tm2.type = buffer.get();
        buffer.getShort();
        buffer.getShort();
        buffer.getShort();
        tm2.svId = buffer.getInt();
        tm2.snr = buffer.getInt();
        tm2.elevation = buffer.getInt();
        tm2.azimuth = buffer.getInt();
        buffer.getInt();

        String str;
        double timeDiff;
        boolean isNewPulse;

        // Bit 0x04 takes the mark value from the later pair of ints; otherwise bit 0x80 takes it
        // from the first pair, and with neither bit set the mark is ignored. trueHeight becomes
        // the mark value minus the last LLH base.
        if ((tm2.type & 4) > 0) {
            this.trueHeight = tm2.elevation + (tm2.azimuth / 1000000.0) - prev.longitudeBase;
        } else {
            if ((tm2.type & 0x80) <= 0) {
                return null;
            }
            this.trueHeight = tm2.svId + (tm2.snr / 1000000.0) - prev.longitudeBase;
        }

        sequence++;

        double perMs = tm2.elevation + (tm2.azimuth / 1e6);
        timeDiff = perMs - this.lastTime;

        // The gap to the previous mark sets the state: 800 to 1300 after an ON mark turns it off,
        // above 2000 turns it on, and anything else flips it. E.g. marks at 10000, 11000 and 15000
        // give ON, off, ON.
        if (this.shutterOn && timeDiff > 800.0 && timeDiff < 1300.0) {
            isNewPulse = false;
        } else if (timeDiff > 2000.0 || sequence == 0) {
            isNewPulse = true;
        } else {
            isNewPulse = !this.shutterOn;
        }
        this.shutterOn = isNewPulse;
        this.lastTime = perMs;

        str = String.format("TM2, %.3f, %d shutter=%s\n",
                ((prev.longitudeBase + this.trueHeight) / 1000.0),
                sequence, this.shutterOn ? "ON" : "");

        // An off mark discards all pending marks.
        if (!this.shutterOn) {
            this.adjustIndex = 0;
            return str;
        }

        if ((tm2.type & 0x10) > 0) {
            // Adds 18000 to the offset when bit 0x10 is set; the line above was already formatted,
            // so only the stored offset includes it.
            this.trueHeight -= -18000.0;
        }

        // Example: base 1000, scaleSamples 200 and a mark at 1050 give offset 50 and fraction
        // 0.25.
        this.adjustments[this.adjustIndex] = this.trueHeight / (double) this.scaleSamples;
        this.markOffsets[this.adjustIndex] = this.trueHeight;
        this.adjustIndex = this.adjustIndex + 1;

        // Capped so writes stay inside the ten-slot arrays; further marks before the next LLH
        // overwrite slot 9.
        if (this.adjustIndex == 10) {
            this.adjustIndex = 9;
        }

        return str;
    }

    private String processLlh(ByteBuffer buffer, StringBuilder xmlBuilder) {
        final Object[] formatArgs;
        String texto;

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();
        buffer.position(6);
        buffer.get();
        buffer.getShort();
        buffer.get();
        // Fields start at offset 10, after four skipped bytes.
        current.longitudeBase = buffer.getInt();
        current.longitudeRaw = buffer.getInt();
        current.latitudeRaw = buffer.getInt();
        current.altitudeBase = buffer.getInt();
        buffer.getInt();
        current.longitudeFrac = buffer.get();
        current.latitudeFrac = buffer.get();
        current.altitudeFrac = buffer.get();
        buffer.get();
        buffer.getInt();
        buffer.getInt();

        formatArgs = new Object[5];
        formatArgs[0] = ((double) current.longitudeBase) / 1000.0;
        formatArgs[1] = sequence;
        formatArgs[2] = current.getLatitude();
        formatArgs[3] = current.getLongitude();
        formatArgs[4] = current.getAltitude();
        texto = String.format("LLH, %.3f, %d, %.9f %.9f %.4f\n", formatArgs);

        // The first LLH only seeds prev; nothing is interpolated or measured.
        if (prev.longitudeBase > 0) {
            if (this.adjustIndex > 0) {
                // Pending marks are emitted only when the PVT value in satelliteCount lies within
                // one interval of this fix; either way they are cleared below.
                if (Math.abs(pvt.satelliteCount - this.current.longitudeBase) < this.scaleSamples) {
                    for (int j = 0; j < this.adjustIndex; j++) {
                        adjustCount++;

                        pvt.datumFlags = 0;

                        // Linear interpolation from prev toward current: fraction 0.25 from
                        // latitude 10.0 to 10.4 gives 10.1.
                        double latDiff = (this.current.getLatitude() - this.prev.getLatitude()) * this.adjustments[j];
                        pvt.latitude = this.prev.getLatitude() + latDiff;
                        double lonDiff = (this.current.getLongitude() - this.prev.getLongitude()) * this.adjustments[j];
                        pvt.longitude = this.prev.getLongitude() + lonDiff;

                        double altDiff = (this.current.getAltitude() - this.prev.getAltitude()) * this.adjustments[j];
                        pvt.altitude = this.prev.getAltitude() + altDiff;

                        Object[] args = new Object[6];
                        pvt.currentDate.setTime(pvt.fixTimeMillis);
                        // Formatted before fixTimeMillis is replaced, so the TIME ADUST line shows
                        // the old time, then the mark time.
                        args[0] = pvt.timestampFormat.format(pvt.currentDate).toString();

                        double temp = this.prev.longitudeBase + this.markOffsets[j];
                        // Mark time is the previous LLH base plus the stored offset, converted
                        // with the configured GPS week; the cast drops any fraction.
                        pvt.fixTimeMillis = NmeaUtil.gpsToUnixMillis(config.gpsWeek, (long) temp);

                        StringBuilder timeBuilder = new StringBuilder(texto);
                        pvt.currentDate.setTime(pvt.fixTimeMillis);
                        args[1] = pvt.timestampFormat.format(pvt.currentDate).toString();

                        args[2] = sequence;
                        args[3] = pvt.latitude;
                        args[4] = pvt.longitude;
                        args[5] = pvt.altitude;

                        texto = timeBuilder.append(String.format("TIME ADUST, %s to %s, %d, %.9f, %.9f, %.4f\n",
                                args)).toString();

                        pvt.datumDefault = 2;

                        // Interpolation checks
                        if (this.config.hook != null) {
                            this.config.hook.prepareLookup(null, pvt);
                        }

                        boolean processed = false;
                        if (pvt.hasDatumFlag()) {
                            processed = true;
                        } else if (this.config.listener != null) {
                            processed = this.config.listener.applyGeoidCorrection(pvt);
                        }

                        // Signed byte range when handled, unsigned otherwise
                        if (processed) {
                            pvt.datumFlags = (byte) ((int) pvt.datumFlags);
                        } else {
                            pvt.datumFlags &= 0xFF;
                        }

                        Date lastCoupleDate = this.dateBuffer;
                        lastCoupleDate.setTime(pvt.fixTimeMillis);
                        String smdTempString = this.dateFormat.format(lastCoupleDate);

                        StringBuilder smdBuilder = new StringBuilder(texto);
                        pvt.currentDate.setTime(pvt.fixTimeMillis);
                        String lastTs = pvt.timestampFormat.format(pvt.currentDate).toString();
                        Object[] lastTsArgs = new Object[]{
                                lastTs,
                                sequence,
                                pvt.latitude,
                                pvt.longitude,
                                pvt.altitude
                        };
                        texto = smdBuilder.append(String.format("SMD ADUST, %s, %d, %.9f, %.9f, %.4f\n", lastTsArgs)).toString();

                        // Each mark becomes a waypoint with start and end at the mark time and
                        // zero spread, appended to the caller's builder.
                        Waypoint2 point = new Waypoint2();
                        CoordinateHelper alistener = this.config.listener;
                        String name = Integer.toString(this.adjustCount);
                        int compno = this.adjustCount;
                        point.loadFromRecord(pvt, alistener);

                        point.name = name;
                        point.pointNumber = compno;
                        point.comment = "Raw-data lat=" + pvt.latitude + " lon=" + pvt.longitude +
                                " ellipsoidHeight=" + pvt.altitude + " Measurement_time_sec=0";
                        point.startTime = smdTempString;
                        point.endTime = smdTempString;
                        point.epochs = 1;
                        point.epochInterval = 0.0f;
                        point.stddevDistanceMeter = 0.0;
                        point.stddevHeightMeter = 0.0;
                        point.antennaHeightNote = 0.0f;
                        point.secondsOfDay = pvt.secondsOfDay;
                        point.baseStation = null;

                        xmlBuilder.append(point.toXml(""));
                    }
                }
                this.adjustIndex = 0;
            }

            // The new interval joins the sum before averaging. E.g. three intervals of 200, then
            // 260, average 215; 260/215 ≈ 1.21 lies outside 0.95 to 1.05, so scaleSamples becomes
            // 215.
            this.scaleSamples = this.current.longitudeBase - this.prev.longitudeBase;
            RunningSum summary = this.timeAverage;
            summary.sum = summary.sum + this.scaleSamples;
            RunningSum summary2 = this.timeAverage;
            summary2.count = summary2.count + 1;

            int averageInt = (int) (this.timeAverage.sum / this.timeAverage.count);
            double div = averageInt;

            // Avoids dividing by a zero or negative average.
            if (div > 0) {
                double ratio = this.scaleSamples / div;
                if (Math.abs(ratio) > 1.05d || Math.abs(ratio) < 0.95d) {
                    this.scaleSamples = (int) (this.timeAverage.sum / this.timeAverage.count);
                }
            }
        }

        // prev takes this fix so the next LLH interpolates from it and later marks are measured
        // from its base.
        if (current != prev) {
            prev.longitudeBase = current.longitudeBase;
            prev.longitudeRaw = current.longitudeRaw;
            prev.latitudeRaw = current.latitudeRaw;
            prev.altitudeBase = current.altitudeBase;
            prev.longitudeFrac = current.longitudeFrac;
            prev.latitudeFrac = current.latitudeFrac;
            prev.altitudeFrac = current.altitudeFrac;
        }

        return texto;
    }

    private String processPvt(ByteBuffer buffer) {
        // Refreshes the shared pvt record that processLlh later reads and overwrites.
        pvt.parseBinary(buffer, (short) 2);
        return String.format("PVT, %.3f, %d, %.9f %.9f %.4f %s\n",
                ((double) pvt.satelliteCount) / 1000.0,
                sequence,
                pvt.latitude, pvt.longitude, pvt.altitude, pvt.getDatumName());
    }
}
