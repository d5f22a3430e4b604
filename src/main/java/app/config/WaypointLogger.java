/*
 * Averages a run of position fixes into one GPX waypoint. addSample fills samples until
 * sampleSlots fixes are in, then builds the averaged fix in averager, computes its spread with
 * computeStats and sets pending. flush writes the waypoint only when both pending and readyToWrite
 * hold. readyToWrite is raised by a non-DGPS average, by a signal with corrSource 8 seen in feed
 * or loadBuffer, by onInfo with a last position, or by addSample once the count reaches
 * targetCount. After the write, written is set and the next addSample call marks the logger
 * finished.
 */
package app.config;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.gnss.FrameHeader;
import app.gnss.GnssDataParser;
import app.gnss.NavState;
import app.gnss.SatSignal;
import app.gnss.SatelliteList;
import app.gnss.SignalList;
import app.gpx.Waypoint2;
import app.layers.GeoSettings;
import app.maps.util.ParcelUtils;
import app.menu.CoordinateHelper;

public final class WaypointLogger {
    public int waypointNumber = 0;
    public boolean waypointFixCheck = false;
    public String timeText = "";
    /**
     * Reused by computeStats, first for sums of squared deviations and then for RMS values. In the
     * end longitude holds the horizontal spread in meters and height holds the height spread.
     */
    public final Geodetic errorSums = new Geodetic();
    /**
     * latSum sums the fixes' longitudes and lonSum their latitudes. extraSum sums ellipsoidHeight
     * and heightSum sums altitude.
     */
    public double latSum;
    public boolean intervalIsEpoch = false;
    public double lonSum;
    public long lastEpochMs = 0;
    public double extraSum;
    public double heightSum;

    public final int avgSec;
    public final MessageDecoder messageDecoder;
    public int sampleSlots;

    public final float rateScale;
    public int sampleCount;
    public int targetCount;
    public String waypointName = "";
    public final Context context;

    public final Geodetic[] samples;
    public final Date date = new Date();
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    public final ReceiverSettings settings;
    public NavState lastInfo = null;
    public boolean readyToWrite = true;
    public boolean pending = false;
    public boolean written = false;
    public boolean finished = false;
    public SignalList satelliteData = new SignalList();
    public final GnssDataParser averager = new GnssDataParser();
    public SatelliteList frameBuilder;

    public WaypointLogger(Context context, ReceiverSettings settings, MessageDecoder messageDecoder) {
        this.satelliteData.keepAll = true;
        this.settings = settings;
        this.messageDecoder = messageDecoder;
        this.latSum = 0.0;
        this.lonSum = 0.0;
        this.extraSum = 0.0;
        this.heightSum = 0.0;
        this.sampleCount = 0;
        this.targetCount = 0;
        this.timeText = "";
        this.readyToWrite = false;
        this.pending = false;
        this.written = false;
        this.finished = false;
        this.frameBuilder = null;
        this.context = context;
        // Reads the averaging length in seconds, defaulting to 1. An interval preference of 1
        // means samples are taken at most one per second rather than on every measurement epoch.
        this.avgSec = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("NAVI_AVG_SEC", 1);
        this.intervalIsEpoch = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("NAVI_WAYPOINT_INTERVAL", 1) == 1;
        if (this.intervalIsEpoch) {
            this.sampleSlots = this.avgSec;
        } else {
            // Time-based mode converts seconds to epochs. measureRate 200 with avgSec 5 gives
            // 1000/200*5 = 25 slots and a rateScale of 0.2 s.
            this.sampleSlots = (int) (1000.0f / this.settings.measureRate * this.avgSec);
        }
        this.rateScale = ((float) settings.measureRate) / 1000.0f;
        // Adds 15 epochs of waiting for correction data, for example 1000/200*(5+15) = 100, or 20
        // in epoch mode. It becomes 0 when connState is enabled, so the next fix after the average
        // forces the write.
        this.targetCount = (int) (1000.0d / settings.measureRate * (this.avgSec + 15));
        if (this.intervalIsEpoch) {
            this.targetCount = this.avgSec + 15;
        }
        if (settings.connState.enabled) {
            this.targetCount = 0;
        }
        // avgSec 0 would give no slots. One slot keeps the array non-empty and the averaging
        // divisors nonzero.
        if (this.sampleSlots == 0) {
            this.sampleSlots = 1;
        }
        this.samples = new Geodetic[this.sampleSlots];
        for (int i = 0; i < this.sampleSlots; i++) {
            this.samples[i] = new Geodetic();
        }
         this.waypointName = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("NAVI_WAYPOINT_NAME", "");
         this.waypointNumber = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("NAVI_WAYPOINT_NUMBER", 0);
         this.waypointFixCheck = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("NAVI_WAYPOINT_FIX_CHECK", false);
    }

    /**
     * Computes per-axis RMS deviation of every slot from the average, in degrees for latitude and
     * longitude and in the altitude's unit for height. It is called once the slots are full.
     */
    public final void computeStats(GnssDataParser avg) {
        int i = 0;
        Geodetic deviation;
        while (true) {
            if (i < this.sampleSlots) {
                this.errorSums.longitude += (avg.longitude - this.samples[i].longitude) * (avg.longitude - this.samples[i].longitude);
                this.errorSums.latitude += (avg.latitude - this.samples[i].latitude) * (avg.latitude - this.samples[i].latitude);
                this.errorSums.height += (avg.altitude - this.samples[i].height) * (avg.altitude - this.samples[i].height);
                i++;
            } else {
                deviation = this.errorSums;
                deviation.longitude = Math.sqrt(deviation.longitude / ((double) this.sampleSlots));
                this.errorSums.latitude = Math.sqrt(this.errorSums.latitude / ((double) this.sampleSlots));
                this.errorSums.height = Math.sqrt(this.errorSums.height / ((double) this.sampleSlots));
                // Truncates toward zero to four decimals. For example, deviations 0.01, -0.01,
                // 0.02 and -0.02 over 4 slots give sqrt(0.001/4) = 0.015811, stored as 0.0158.
                this.errorSums.height = ((double) ((long) (this.errorSums.height * 10000.0d))) / 10000.0d;
                float[] distanceResult = new float[1];
                // Measuring from the average to a point offset by both degree RMS values turns
                // them into one horizontal distance in meters.
                Location.distanceBetween(avg.latitude, avg.longitude, this.errorSums.latitude + avg.latitude, this.errorSums.longitude + avg.longitude, distanceResult);
                this.errorSums.longitude = ((double) ((long) (distanceResult[0] * 10000.0f))) / 10000.0d;
                return;
            }
        }
    }

    /**
     * Returns -1 while still collecting or when a fix is skipped, 1 when the fix check rejects a
     * fix, 2 on any exception and 0 once the waypoint is written.
     */
    public final int addSample(GnssDataParser fix) {
        if (!this.finished) {
            try {
                // The first accepted call fixes the start time text and the epoch base. A fix
                // rejected by the fix check still rewrites these, since the count stays 0.
                if (this.sampleCount == 0) {
                    this.date.setTime(fix.fixTimeMillis);
                    this.timeText = this.timeFormat.format(this.date);
                    this.lastEpochMs = fix.fixTimeMillis;
                } else if (this.intervalIsEpoch && fix.fixTimeMillis - this.lastEpochMs < this.sampleCount * 1000) {
                    return -1;
                }
                // After averaging, calls only count toward targetCount. Reaching it writes the
                // waypoint even without correction data.
                if (this.sampleCount >= this.samples.length) {
                    this.sampleCount++;
                    if (this.sampleCount >= this.targetCount) {
                        this.readyToWrite = true;
                        flush();
                    }
                } else {
                    // With the fix check on, only fixes with bit 128 of fixFlags set are accepted.
                    if (!this.waypointFixCheck || (fix.fixFlags & 128) > 0) {
                        this.latSum += (this.samples[this.sampleCount].longitude = fix.longitude);
                        this.lonSum += (this.samples[this.sampleCount].latitude = fix.latitude);
                        this.heightSum += (this.samples[this.sampleCount].height = fix.altitude);
                        this.extraSum += fix.ellipsoidHeight;
                        this.sampleCount++;
                        if (this.sampleCount == this.sampleSlots) {
                            GnssDataParser avg = this.averager;
                            avg.copyFrom(fix);
                            // Longitude and latitude are truncated to 1e-9 degrees and both
                            // heights to three decimals.
                            avg.longitude = ((double) ((long) ((this.latSum / ((double) this.sampleCount)) * 1.0E9d))) / 1.0E9d;
                            avg.latitude = ((double) ((long) ((this.lonSum / ((double) this.sampleCount)) * 1.0E9d))) / 1.0E9d;
                            avg.ellipsoidHeight = ((double) ((long) ((this.extraSum / ((double) this.sampleCount)) * 1000.0d))) / 1000.0d;
                            avg.altitude = ((double) ((long) ((this.heightSum / ((double) this.sampleCount)) * 1000.0d))) / 1000.0d;
                            computeStats(avg);
                            // date now holds the last fix time, which flush writes as endTime.
                            this.date.setTime(fix.fixTimeMillis);
                            // A non-DGPS average can be written at once. A DGPS one waits for
                            // readyToWrite from another source.
                            if (!fix.isDgps()) {
                                this.readyToWrite = true;
                            }
                            this.pending = true;
                            flush();
                        }
                    } else {
                        return 1;
                    }
                }
            } catch (Exception ex) {
                return 2;
            }
        }
        // finished latches written. From then on the block is skipped and every call returns 0.
        this.finished = this.written;
        if (this.finished) {
            return 0;
        }
        return -1;
    }

    /**
     * Creates the SatelliteList on the first call and points satelliteData at its view. A
     * corrSource 8 signal only raises readyToWrite; the write happens on the next flush call.
     */
    public final void feed(ByteBuffer buffer, FrameHeader frame, boolean tag, boolean source) {
        if (frameBuilder == null) {
            frameBuilder = new SatelliteList();
            satelliteData = frameBuilder.satView;
        }
        frameBuilder.parse(buffer, frame, tag, source);
        int i = 0;
        while (i < satelliteData.signals.size()) {
            if (((SatSignal) satelliteData.signals.get(i)).corrSource != 8) {
                i++;
            } else {
                readyToWrite = true;
                return;
            }
        }
    }

    /**
     * Keeps info only while readyToWrite is still false and info has a last position. That info is
     * later passed to the GPX loader and stored as baseStation.
     */
    public final void onInfo(NavState info) {
        if (!readyToWrite && info != null && info.hasLastPosition) {
            lastInfo = info;
            readyToWrite = true;
        }
        flush();
    }

    /**
     * Parses into whatever satelliteData currently is: the constructor's list before feed first
     * runs, and the builder's view afterwards.
     */
    public final void loadBuffer(ByteBuffer buffer) {
        satelliteData.parse(buffer);
        satelliteData.signalLabels();
        satelliteData.summary();
        int i = 0;
        while (i < satelliteData.signals.size()) {
            if (((SatSignal) satelliteData.signals.get(i)).corrSource != 8) {
                i++;
            } else {
                readyToWrite = true;
                return;
            }
        }
    }

    public final void flush() {
        // Clearing pending first means each average is written once.
        if (pending && readyToWrite) {
            if (frameBuilder != null) {
                satelliteData = frameBuilder.satView;
            }
            pending = false;
            StringBuilder stringBuilder = new StringBuilder();
            // The waypoint's XML is appended to this builder and the result is written to the
            // returned file. lastInfo is null here when no onInfo position was kept.
            File file = ParcelUtils.loadOrCreateGpx(context, stringBuilder, lastInfo);
            Waypoint2 waypoint = new Waypoint2();
            CoordinateHelper coordinateHelper = new CoordinateHelper(9);
            ((GeoSettings) coordinateHelper.extra).loadPreferences(context);
            coordinateHelper.initGeoid();
            waypoint.loadFromRecord(averager, coordinateHelper);
            waypoint.name = waypointName;
            waypoint.pointNumber = waypointNumber;
            waypoint.comment = "Raw-data lat=" + averager.latitude + " lon=" + averager.longitude + " ellipsoidHeight=" + averager.altitude + " Measurement_time_sec=" + avgSec;
            waypoint.startTime = timeText;
            waypoint.endTime = timeFormat.format(date);
            // Records the slot count, not the number of calls counted toward targetCount.
            waypoint.epochs = (short) sampleSlots;
            if (intervalIsEpoch) {
                // Epoch mode records a 1 s interval; otherwise it records the measurement period
                // in seconds.
                waypoint.epochInterval = 1.0f;
            } else {
                waypoint.epochInterval = rateScale;
            }
            // Holds the values left by computeStats: horizontal spread in meters and height RMS.
            waypoint.stddevDistanceMeter = errorSums.longitude;
            waypoint.stddevHeightMeter = errorSums.height;
            if (settings != null) {
                waypoint.satMinEle = settings.minElevation;
                // Bit 2 of the averaged navMode marks tilt correction.
                waypoint.tiltCorrection = (averager.navMode & 2) != 0;
                waypoint.tiltAntHeight = settings.antHeight;
                if (messageDecoder != null) {
                    StringBuilder append = new StringBuilder().append(settings.pairedDeviceName).append(" ");
                    // Keeps the 8 characters starting at "HPG". If fewer remain, keeps the rest.
                    int indexOf = messageDecoder.nameList.entries.indexOf("HPG");
                    String substring = indexOf != -1 ? messageDecoder.nameList.entries.substring(indexOf, Math.min(indexOf + 8, messageDecoder.nameList.entries.length())) : "";
                    waypoint.receiverName = append.append(substring).toString();
                }
            }
            // Each antenna preference defaults to 0 or to an empty type.
            waypoint.antennaHeightNote = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getFloat("NAVI_WAYPOINT_ANT_HEIGHT", 0);
            waypoint.antennaHeightConst = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getFloat("NAVI_WAYPOINT_ANT_CONST", 0);
            waypoint.antennaHeightMesure = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getFloat("NAVI_WAYPOINT_ANT_MESURE", 0);
            waypoint.antennaType = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("NAVI_WAYPOINT_ANT_TYPE", "");
            if (satelliteData != null) {
                // A summary of one character or less is stored as an empty string.
                if (satelliteData.summary().length() > 1) {
                    waypoint.carrierWaveSats = satelliteData.summary();
                } else {
                    waypoint.carrierWaveSats = "";
                }
                waypoint.signals = satelliteData.signalLabels();
            }
            waypoint.secondsOfDay = averager.secondsOfDay;
            waypoint.baseStation = lastInfo;
            ParcelUtils.writeGpxFile(file, stringBuilder.append(waypoint.toXml("")));
            // Set only after the file is written; the next addSample call turns it into finished.
            written = true;
        }
    }
}
