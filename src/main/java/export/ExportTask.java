/*
 * Builds a standalone HTML report from a GPX file. prepareFile loads the file into a GpxDocument,
 * derives the output name, then streams a header, the survey-document table and one table per
 * waypoint through a UTF-8 writer. The kibo flag picks the title and file suffix, and whether each
 * point gets the results table (writeRecord) or the observation table (writeField). All text goes
 * through esc, so null values become empty cells and markup characters are escaped. Numbers are
 * formatted with Locale.US, so decimal points are dots on any device.
 */
package export;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.gpx.GpxDocument;
import app.gpx.Waypoint2;
import app.layers.PositionState;
import app.maps.util.ParcelUtils;

/**
 * The HTML survey report of a waypoint (GPX) file, for viewing or sharing: the observation
 * field book ("syubo": per point, how it was observed) or the observation record book ("kibo":
 * per point, the results). Both open with the survey document of the file (the header dialog's
 * values) and list the points in file order. The report is written next to the GPX file as
 * "<name>_syubo.html" or "<name>_kibo.html".
 */
public final class ExportTask {
    public final Activity activity;
    public final boolean kibo;

    public ExportTask(Activity activity, boolean kibo) {
        this.activity = activity;
        this.kibo = kibo;
    }

    /** Writes the report for the GPX file and returns it; the GPX file is read, not changed. */
    public final File prepareFile(File gpxFile) throws Exception {
        GpxDocument doc = new GpxDocument();
        doc.loadFile(gpxFile.getPath(), false);
        String name = gpxFile.getName();
        int dot = name.lastIndexOf('.');
        // Strips only the last extension, and only when the dot is not the first character:
        // 'site.A.gpx' becomes 'site.A', while '.gpx' stays whole and gives '.gpx_kibo.html'.
        if (dot > 0) name = name.substring(0, dot);
        File out = new File(gpxFile.getParentFile(), name + (kibo ? "_kibo.html" : "_syubo.html"));
        // false truncates an existing report, so exporting again overwrites the old report instead
        // of appending to it.
        Writer w = new OutputStreamWriter(new FileOutputStream(out, false), "UTF-8");
        try {
            String title = kibo ? "GNSS observation record book" : "GNSS observation field book";
            w.write("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>\n");
            w.write("<style>table{border-collapse:collapse;margin-bottom:1em}td,th{border:1px solid #000;padding:2px 6px;text-align:left}</style>\n");
            w.write("</head><body>\n<h2>" + esc(title) + "</h2>\n<p>" + esc(gpxFile.getName()) + "</p>\n");
            writeDocument(w, doc.getSurvey());
            // Each entry is cast to Waypoint2; any exception raised here propagates after the
            // finally block closes the partly written file.
            for (int i = 0; i < doc.size(); i++) {
                Waypoint2 p = (Waypoint2) doc.get(i);
                if (kibo) {
                    writeRecord(w, p);
                } else {
                    writeField(w, p);
                }
            }
            w.write("</body></html>\n");
        } finally {
            // The writer is closed even when writing fails, which releases the file; a partial
            // report is not deleted.
            w.close();
        }
        return out;
    }

    /**
     * Null-tolerant escaping: null becomes an empty string instead of being passed to escapeXml.
     */
    static String esc(String s) {
        return s == null ? "" : ParcelUtils.escapeXml(s);
    }

    /**
     * Writes one two-column table row, with both the label and the value escaped.
     */
    static void row(Writer w, String label, String value) throws Exception {
        w.write("<tr><th>" + esc(label) + "</th><td>" + esc(value) + "</td></tr>\n");
    }

    static void writeDocument(Writer w, PositionState d) throws Exception {
        // No table is written when there is no survey document or when it is switched off.
        if (d == null || !d.enabled) return;
        w.write("<table>\n");
        row(w, "Worker", d.title);
        row(w, "Session", d.subtitle);
        row(w, "RTK type", d.type);
        row(w, "Analysis mode", d.mode);
        row(w, "Start number", Integer.toString(d.count));
        row(w, "Rover receiver name", d.unit);
        row(w, "Rover receiver", d.source);
        row(w, "Rover antenna", d.label);
        row(w, "Reference point number", d.code);
        row(w, "Reference point name", d.prefix);
        row(w, "Reference receiver name", d.suffix);
        row(w, "Reference receiver", d.tag);
        row(w, "Reference antenna", d.note);
        // A zero or negative interval or mask, and an antenna height of exactly 0.0, are shown as
        // blank cells instead of 0.
        row(w, "Interval (s)", d.accuracy > 0 ? Float.toString(d.accuracy) : "");
        row(w, "Elevation mask (deg)", d.quality > 0 ? Short.toString(d.quality) : "");
        row(w, "Antenna height (m)", d.latitude != 0.0 ? Double.toString(d.latitude) : "");
        w.write("</table>\n");
    }

    /** Field book: how the point was observed. */
    static void writeField(Writer w, Waypoint2 p) throws Exception {
        w.write("<table>\n");
        // The number and the name share one cell, separated by a space.
        row(w, "Point", p.pointNumber + " " + p.name);
        row(w, "Start", p.startTime);
        row(w, "End", p.endTime);
        row(w, "Epochs", Short.toString(p.epochs));
        row(w, "Interval (s)", Float.toString(p.epochInterval));
        row(w, "Satellites", Byte.toString(p.satellites));
        row(w, "Carrier-phase satellites", p.carrierWaveSats);
        row(w, "Signals", p.signals);
        row(w, "Elevation mask (deg)", Float.toString(p.satMinEle));
        row(w, "Fix", p.fixType + " " + p.fixMode);
        row(w, "Receiver", p.receiverName + " " + p.receiverSerial);
        row(w, "Antenna", p.antennaType + " " + p.antennaSerial);
        // Three decimals each: note 1.5, measured 1.45 and constant 0.05 give '1.500 (measured
        // 1.450, constant 0.050)'.
        row(w, "Antenna height (m)", String.format(Locale.US, "%.3f (measured %.3f, constant %.3f)",
                p.antennaHeightNote, p.antennaHeightMesure, p.antennaHeightConst));
        w.write("</table>\n");
    }

    /** Record book: the results of the point. */
    static void writeRecord(Writer w, Waypoint2 p) throws Exception {
        w.write("<table>\n");
        row(w, "Point", p.pointNumber + " " + p.name);
        // A new SimpleDateFormat is made for each row and uses the device's default time zone.
        row(w, "Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(p.time));
        // Nine decimal places of a degree resolve roughly a tenth of a millimetre on the ground.
        row(w, "Latitude (deg)", String.format(Locale.US, "%.9f", p.lat));
        row(w, "Longitude (deg)", String.format(Locale.US, "%.9f", p.lon));
        row(w, "Ellipsoidal height (m)", String.format(Locale.US, "%.3f", p.ele));
        // The geoid system name follows the value in the same cell.
        row(w, "Geoid height (m)", String.format(Locale.US, "%.3f", p.geoidHeight) + " " + p.geoidSystem);
        row(w, "Coordinate generation", p.coordGeneration);
        row(w, "Std. dev. horizontal / vertical (m)", String.format(Locale.US, "%.4f / %.4f",
                p.stddevDistanceMeter, p.stddevHeightMeter));
        row(w, "Last accuracy horizontal / vertical (m)", String.format(Locale.US, "%.4f / %.4f",
                p.lastHacc, p.lastVacc));
        row(w, "Tilt correction", p.tiltCorrection ? "on" : "off");
        w.write("</table>\n");
    }
}
