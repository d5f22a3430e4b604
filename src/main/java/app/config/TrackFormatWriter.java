/*
 * Formats track data in a layout chosen by type: 0 writes CSV rows, 1 writes GPX, and any other
 * value writes nothing through these methods, leaving raw NMEA text to the base logger. The base
 * class calls writeHeader once per file and writeEntry for each kept fix. Both read optionMask
 * bits that start sets: 1 speed, 2 bearing, 4 fix and precision data, 8 speed and bearing
 * accuracy. Subclasses change GPX output through gpxHeader, writeCourseAndSpeed and
 * writeExtensions.
 */
package app.config;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.gnss.GnssDataParser;

public class TrackFormatWriter extends TrackLogger {
    /**
     * Output layout; the base class also reads it to choose the file extension and the GPX footer.
     */
    public final int type;

    public String gpxHeader() {
        return "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\" creator=\"Example Tracker for Android\" version=\"1.0\">\r\n";
    }

    @Override
    public final boolean open() {
        // Type 2 resets the interval to 1 before opening, replacing the value that start copied,
        // so writeNmea keeps every epoch.
        switch (type) {
            case 2:
                this.pointInterval = 1;
                return super.open();
            default:
                return super.open();
        }
    }

    @Override
    public final void writeHeader(StringBuilder sb) {
        // CSV column names must stay in the same order, and under the same option bits, as the
        // values in writeEntry.
        switch (this.type) {
            case 0:
                sb.append("time,");
                sb.append("latitude,");
                sb.append("longitude,");
                sb.append("altitude,");
                sb.append("geoidheight,");
                if ((this.optionMask & 1) == 1) {
                    sb.append("speed,");
                }
                if ((this.optionMask & 2) == 2) {
                    sb.append("bearing,");
                }
                if ((this.optionMask & 4) == 4) {
                    sb.append("fix,");
                    sb.append("usedSatellite,");
                    sb.append("horizontalAcc,");
                    sb.append("verticalAcc,");
                    sb.append("hdop,");
                    sb.append("vdop,");
                    sb.append("pdop,");
                }
                if ((this.optionMask & 8) == 8) {
                    sb.append("speedAcc,");
                    sb.append("bearingAcc,");
                }
                // Drops the trailing comma, which the five fixed columns guarantee is there.
                sb.delete(sb.length() - 1, sb.length());
                sb.append("\r\n");
                return;
            case 1:
                // Opens trk and trkseg, which finish and the rotation in writeRotating later
                // close.
                sb.append("<?xml version='1.0' encoding='utf-8' ?>\n");
                sb.append(gpxHeader());
                sb.append("<trk>\r\n");
                sb.append("\t<name>");
                // The track name is the full file path.
                sb.append(this.currentPath);
                sb.append("</name>\r\n");
                sb.append("<trkseg>\r\n");
                return;
            default:
                return;
        }
    }

    @Override
    public final void writeEntry(GnssDataParser gnssDataParser, StringBuilder sb) {
        DateFormat dateFormat = this.timeFormat;
        Date date2 = this.date;
        switch (this.type) {
            case 0:
                // The one Date object is reused for every row; only its time is set.
                date2.setTime(gnssDataParser.fixTimeMillis);
                sb.append(dateFormat.format(date2).toString());
                sb.append(",");
                sb.append(String.format(Locale.US, "%.9f", Double.valueOf(gnssDataParser.latitude)));
                sb.append(",");
                sb.append(String.format(Locale.US, "%.9f", Double.valueOf(gnssDataParser.longitude)));
                sb.append(",");
                // The altitude column gets ellipsoidHeight, and the geoidheight column gets
                // altitude minus ellipsoidHeight; e.g. 120.5 minus 72.3 gives 48.2000.
                double d = gnssDataParser.ellipsoidHeight;
                sb.append(String.format(Locale.US, "%.4f", Double.valueOf(d)));
                sb.append(",");
                double d2 = gnssDataParser.altitude;
                double d3 = gnssDataParser.ellipsoidHeight;
                sb.append(String.format(Locale.US, "%.4f", Double.valueOf(d2 - d3)));
                sb.append(",");
                if ((this.optionMask & 1) == 1) {
                    sb.append(gnssDataParser.speed);
                    sb.append(",");
                }
                if ((this.optionMask & 2) == 2) {
                    sb.append(gnssDataParser.bearing);
                    sb.append(",");
                }
                // Fix flags are written as text from describeFixFlags, while the GPX fix element
                // uses getPositionMode instead.
                if ((this.optionMask & 4) == 4) {
                    int i = gnssDataParser.fixFlags;
                    sb.append(GnssDataParser.describeFixFlags(i));
                    sb.append(",");
                    sb.append(gnssDataParser.satellitesUsed);
                    sb.append(",");
                    sb.append(gnssDataParser.horizontalAccuracy);
                    sb.append(",");
                    sb.append(gnssDataParser.verticalAccuracy);
                    sb.append(",");
                    sb.append(gnssDataParser.hdop);
                    sb.append(",");
                    sb.append(gnssDataParser.vdop);
                    sb.append(",");
                    sb.append(gnssDataParser.pdop);
                    sb.append(",");
                }
                if ((this.optionMask & 8) == 8) {
                    sb.append(gnssDataParser.speedAccuracy);
                    sb.append(",");
                    sb.append(gnssDataParser.headingAccuracy);
                    sb.append(",");
                }
                sb.delete(sb.length() - 1, sb.length());
                sb.append("\r\n");
                return;
            case 1:
                boolean z = (this.optionMask & 4) == 4;
                // A fix without a position produces no GPX text, and logPoint still writes the
                // empty string.
                if (gnssDataParser.hasPosition()) {
                    sb.append("<trkpt lat=\"");
                    sb.append(String.format(Locale.US, "%.9f", Double.valueOf(gnssDataParser.latitude)));
                    sb.append("\" lon=\"");
                    sb.append(String.format(Locale.US, "%.9f", Double.valueOf(gnssDataParser.longitude)));
                    sb.append("\">\r\n");
                    sb.append("\t<ele>");
                    double d4 = gnssDataParser.ellipsoidHeight;
                    sb.append(String.format(Locale.US, "%.4f", Double.valueOf(d4)));
                    sb.append("</ele>\r\n");
                    date2.setTime(gnssDataParser.fixTimeMillis);
                    sb.append("\t<time>");
                    sb.append(dateFormat.format(date2).toString());
                    sb.append("</time>\r\n");
                    // Subclass hook; by default it writes course and speed elements according to
                    // bits 2 and 1.
                    writeCourseAndSpeed(gnssDataParser, sb);
                    sb.append("\t<geoidheight>");
                    double d5 = gnssDataParser.altitude;
                    double d6 = gnssDataParser.ellipsoidHeight;
                    sb.append(String.format(Locale.US, "%.4f", Double.valueOf(d5 - d6)));
                    sb.append("</geoidheight>\r\n");
                    if (z) {
                        sb.append("\t<fix>");
                        sb.append(gnssDataParser.getPositionMode());
                        sb.append("</fix>\r\n");
                        sb.append("\t<sat>");
                        sb.append(gnssDataParser.satellitesUsed);
                        sb.append("</sat>\r\n");
                        sb.append("\t<hdop>");
                        sb.append(gnssDataParser.hdop);
                        sb.append("</hdop>\r\n");
                        sb.append("\t<vdop>");
                        sb.append(gnssDataParser.vdop);
                        sb.append("</vdop>\r\n");
                        sb.append("\t<pdop>");
                        sb.append(gnssDataParser.pdop);
                        sb.append("</pdop>\r\n");
                    }
                    // Subclass hook, empty here; it is called just before the point is closed.
                    writeExtensions(gnssDataParser, sb);
                    sb.append("</trkpt>\r\n");
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void writeExtensions(GnssDataParser gnssDataParser, StringBuilder sb) {
    }

    public void writeCourseAndSpeed(GnssDataParser gnssDataParser, StringBuilder sb) {
        if ((this.optionMask & 2) == 2) {
            sb.append("\t<course>");
            sb.append(gnssDataParser.bearing);
            sb.append("</course>\r\n");
        }
        if ((this.optionMask & 1) == 1) {
            sb.append("\t<speed>");
            sb.append(gnssDataParser.speed);
            sb.append("</speed>\r\n");
        }
    }

    /**
     * Settings start at zero or empty, and start fills them in before open.
     */
    public TrackFormatWriter(Context context2, int i) {
        this.type = i;
        this.fileStream = null;
        this.writer = null;
        this.buffer = new StringBuilder();
        this.pointInterval = 1;
        this.pointCounter = 0;
        this.maxFileMb = 0;
        this.cleanupLimitMb = 0;
        this.minSpeed = 0.0f;
        this.currentPath = "";
        this.optionMask = 0;
        this.state = 0;
        this.lastError = "";
        this.date = new Date();
        // Timestamps use ASCII digits whatever the device's locale, and include the zone offset.
        this.timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        this.closing = false;
        // Pre-sizes the buffer; every user calls setLength(0) before appending, so this padding
        // never reaches a file.
        this.buffer.setLength(1024);
        this.context = context2;
    }
}
