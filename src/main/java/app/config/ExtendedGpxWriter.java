/*
 * Writes GPX 1.1 output that moves course and speed out of the standard point elements and into an
 * extensions block under the o namespace.
 */
package app.config;

import android.content.Context;

import app.gnss.GnssDataParser;

public final class ExtendedGpxWriter extends app.config.TrackFormatWriter {
    @Override
    public final void writeExtensions(GnssDataParser gnssDataParser, StringBuilder sb) {
        // The block is written only when bit 2 or bit 1 is set, and fix mode (bit 4) appears only
        // inside such a block.
        if ((this.optionMask & 2) == 2 || (this.optionMask & 1) == 1) {
            sb.append("\t<extensions>\r\n");
            if ((this.optionMask & 2) == 2) {
                sb.append("\t\t<o:course>");
                sb.append(gnssDataParser.bearing);
                sb.append("</o:course>\r\n");
            }
            if ((this.optionMask & 1) == 1) {
                sb.append("\t\t<o:speed>");
                sb.append(gnssDataParser.speed);
                sb.append("</o:speed>\r\n");
            }
            if ((this.optionMask & 4) == 4) {
                sb.append("\t\t<o:fixMode>");
                sb.append(GnssDataParser.describeFixMode(gnssDataParser.fixFlags));
                sb.append("</o:fixMode>\r\n");
            }
            sb.append("\t</extensions>\r\n");
        }
    }

    /**
     * Left empty so that course and speed appear only inside the extensions.
     */
    @Override
    public final void writeCourseAndSpeed(GnssDataParser gnssDataParser, StringBuilder sb) {
    }

    @Override
    public final String gpxHeader() {
        // The root element also declares the o prefix that the extension elements use.
        return "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:o=\"http://tracks.example/trackGPX/1/0\" creator=\"Example Tracker for Android\" version=\"1.1\">";
    }

    public ExtendedGpxWriter(Context context, int i) {
        super(context, i);
    }
}
