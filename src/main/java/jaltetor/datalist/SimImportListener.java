/*
 * Reads the dialog's spinners and zone text, scans the SIMA stream line by line for A01 records,
 * converts each X/Y pair to latitude and longitude by the chosen coordinate type, and collects the
 * results as waypoints in a new GpxDocument. The document is handed to writeText in one piece only
 * after every line has been read; then the fragment's list is refreshed. Any failure, such as an
 * unparsable number, ends the import with an error toast, and before writeText is reached nothing
 * is written.
 */
package jaltetor.datalist;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.gpx.GpxDocument;
import app.gpx.Waypoint2;
import app.layers.GaussKrugerProjection;
import app.layers.UtmToLatLon;

/**
 * OK of the SIMA import dialog: the point records (A01,number,name,X,Y,H) of the SIMA stream
 * become the waypoints of a new GPX waypoint file. The coordinate type says how X and Y read:
 * 0 latitude/longitude in degrees, 1 DMS (dddmmss.ssss), 2 UTM northing/easting of the typed zone
 * (northern hemisphere), 3 on Japan plane rectangular zone (type - 2), X north and Y east in
 * metres. The generation and height type are recorded on each point. SIMA files are Shift_JIS.
 */
public final class SimImportListener implements DialogInterface.OnClickListener {
    public final DataListFragment fragment;
    public final Spinner coordType;
    public final EditText zone;
    public final Spinner generation;
    public final Spinner eleType;
    public final File file;
    public final InputStream in;

    public SimImportListener(DataListFragment fragment, Spinner coordType, EditText zone, Spinner generation,
                             Spinner eleType, File file, InputStream in) {
        this.fragment = fragment;
        this.coordType = coordType;
        this.zone = zone;
        this.generation = generation;
        this.eleType = eleType;
        this.file = file;
        this.in = in;
    }

    /** dddmmss.ssss to degrees: 1394530.5 is 139 deg 45 min 30.5 s. */
    static double dmsToDegrees(double dms) {
        // The sign is taken off and put back at the end, so negative values split the same way as
        // positive ones.
        double sign = dms < 0 ? -1.0 : 1.0;
        dms = Math.abs(dms);
        // Trace of 1394530.5: deg is 139, min is 4530.5 / 100 truncated to 45, and sec is 30.5,
        // giving 139 + 0.75 + 0.0084722 = 139.7584722.
        int deg = (int) (dms / 10000.0);
        int min = (int) ((dms - deg * 10000.0) / 100.0);
        double sec = dms - deg * 10000.0 - min * 100.0;
        return sign * (deg + min / 60.0 + sec / 3600.0);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int type = coordType.getSelectedItemPosition();
        // Parsed on every import, but only used by type 2.
        int utmZone = util.NumberParser.parseInt(zone.getText().toString());
        String gen = generation.getSelectedItem() != null ? generation.getSelectedItem().toString() : "";
        String height = eleType.getSelectedItem() != null ? eleType.getSelectedItem().toString() : "";
        GpxDocument doc = new GpxDocument();
        int count = 0;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "Shift_JIS"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit -1 keeps trailing empty fields, so "A01,1,P1,10,20," still has six
                // fields and an empty height.
                String[] f = line.split(",", -1);
                if (f.length < 6 || !f[0].trim().equals("A01")) continue;
                double x = Double.parseDouble(f[3].trim());
                double y = Double.parseDouble(f[4].trim());
                // An empty height becomes 0.0; any other unparsable number throws and aborts the
                // whole import.
                double h = f[5].trim().equals("") ? 0.0 : Double.parseDouble(f[5].trim());
                double lat;
                double lon;
                if (type == 0) {
                    lat = x;
                    lon = y;
                } else if (type == 1) {
                    lat = dmsToDegrees(x);
                    lon = dmsToDegrees(y);
                } else if (type == 2) {
                    UtmToLatLon ll = new UtmToLatLon();
                    // Y goes in as easting and X as northing, both in metres; the hemisphere is
                    // always north.
                    ll.convertToLatLon(utmZone, 'N', y, x);
                    lat = ll.latitude;
                    lon = ll.longitude;
                } else {
                    // Type 3 is plane zone 1, type 4 is zone 2, and so on.
                    UtmToLatLon ll = GaussKrugerProjection.toGeographic(x, y, type - 2);
                    lat = ll.latitude;
                    lon = ll.longitude;
                }
                Waypoint2 wp = new Waypoint2();
                wp.pointNumber = util.NumberParser.parseInt(f[1].trim());
                wp.name = f[2].trim();
                wp.lat = lat;
                wp.lon = lon;
                wp.ele = h;
                // The generation and height type chosen in the dialog are the same for every point
                // in the file.
                wp.coordGeneration = gen;
                wp.comment = height;
                doc.add(wp);
                count++;
            }
            // Closing the reader also closes the stream it wraps.
            reader.close();
            util.NumberParser.writeText(file.getPath(), doc.toXml(fragment.activity)); // a whole document, as the waypoint editor saves it
            Toast.makeText(fragment.activity, String.format("SIMA import: %d points\n%s", count, file.getName()), Toast.LENGTH_SHORT).show();
            fragment.refreshList();
        } catch (Exception e) {
            Toast.makeText(fragment.activity, "SIMA import error\n" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
