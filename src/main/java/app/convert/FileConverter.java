/*
 * Loads the GPX file and projects every waypoint to plane X/Y, using the zone number read from
 * preferences. It writes one A01 record per point between a G00/Z00/A00 header and an A99 trailer,
 * each line ending in CRLF. The .sim file goes into the GPX file's own directory and replaces any
 * file of that name.
 */
package app.convert;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;

import app.gpx.GpxDocument;
import app.gpx.Waypoint2;
import app.layers.GaussKrugerProjection;

/**
 * Makes a SIMA (.sim) copy of a GPX waypoint file for sharing: each waypoint becomes a point record
 * A01,number,name,X,Y,H in the Japan plane rectangular zone of the settings (PREF_JUNIT_NUM,
 * X north and Y east in metres), written in Shift_JIS into the app's cache directory.
 */
public final class FileConverter {
    public final Context context;

    public FileConverter(Context context) {
        this.context = context;
    }

    public final File convert(File gpxFile) throws java.io.IOException, java.text.ParseException, javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException {
        GpxDocument doc = new GpxDocument();
        doc.loadFile(gpxFile.getPath(), false);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Zone 1 is the fallback when the preference is unset; the value is stored as a string,
        // hence the parse.
        int zone = util.NumberParser.parseInt(pref.getString("PREF_JUNIT_NUM", "1"));
        String name = gpxFile.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot: "route.gpx" gives "route", while ".gpx" stays whole and
        // becomes ".gpx.sim".
        if (dot > 0) name = name.substring(0, dot);
        File out = new File(gpxFile.getParentFile(), name + ".sim");
        // Opened for overwrite, not append; every record is encoded as Shift_JIS.
        Writer w = new OutputStreamWriter(new FileOutputStream(out, false), "Shift_JIS");
        try {
            w.write("G00,01," + name + ",\r\n");
            w.write("Z00,\u5ea7\u6a19\uff83\uff9e\uff70\uff80,\r\n");
            w.write("A00,\r\n");
            for (int i = 0; i < doc.size(); i++) {
                Waypoint2 p = (Waypoint2) doc.get(i);
                double[] xy = GaussKrugerProjection.toPlane(p.lat, p.lon, zone);
                // Waypoints without a number take their 1-based position: the third waypoint with
                // pointNumber 0 gets 3.
                int number = p.pointNumber != 0 ? p.pointNumber : i + 1;
                // Locale.US fixes '.' as the decimal mark; three decimals keep millimetres for X,
                // Y and elevation.
                w.write(String.format(Locale.US, "A01,%d,%s,%.3f,%.3f,%.3f,\r\n", number, p.name, xy[0], xy[1], p.ele));
            }
            w.write("A99,\r\n");
        } finally {
            // Closing in finally releases the file even when a projection or write fails, but the
            // partly written file stays on disk.
            w.close();
        }
        return out;
    }
}
