/*
 * Decodes a station position from RTCM 3 bits and turns the ECEF point into latitude, longitude
 * and height with an iterative WGS84 conversion. It raises that point by the antenna height, then
 * corrects and projects it on demand. parseFrame, setAntennaHeight and update all call locate, so
 * geodetic and ecefWithAntenna are recomputed from ecef and antennaHeight each time.
 * toRefPosSentence reads geodetic and geoid as the last update left them.
 */
package app.gnss;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.layers.DatumCorrection;
import app.layers.GeoSettings;
import app.layers.MeshTileManager;
import app.menu.CoordinateHelper;
import app.ui3.MultiCallbackHandler;

/**
 * The reference station of the corrections, from RTCM 3 message 1005 or 1006 (RTCM 10403):
 * ecef is its antenna reference point (m), antennaHeight the height of the antenna above it
 * (1006 only), geodetic the WGS84/GRS80 latitude, longitude (degrees) and ellipsoid height of the
 * antenna, ecefWithAntenna the same point in ECEF. update() adds the datum shift, geoid height
 * and plane grid position from the map projection. host and mountPoint name the caster.
 */
public final class NavState {
    /**
     * WGS84 semi-major axis (m) and flattening. E2 = f(2 - f) is the first eccentricity squared,
     * about 0.00669438.
     */
    private static final double A = 6378137.0;
    private static final double F = 1.0 / 298.257223563;
    private static final double E2 = F * (2.0 - F);

    public final double[] ecef = new double[3];
    public final double[] ecefWithAntenna = new double[3];
    public final double[] geodetic = new double[3];
    public double antennaHeight;
    public int stationId;
    public boolean hasLastPosition;
    public boolean moved;
    public String host = "";
    public String mountPoint = "";
    public byte definedCoordinateType;
    public boolean hasGrid;
    public double gridX;
    public double gridY;
    public int jgdSystem;
    public double geoid;
    public String geoidSystem = "";

    /**
     * Decodes message 1005 (or 1006 with withHeight) from frame, which starts with the 0xD3
     * preamble or directly with the message. Other messages leave everything unchanged.
     */
    public final void parseFrame(byte[] frame, int length, boolean withHeight) {
        // 24 bits skip the preamble, reserved bits and length of a framed message. A bare 1005 or
        // 1006 message begins with the top bits of 0x3ED or 0x3EE, so its first byte is 0x3E,
        // never 0xD3.
        int base = (frame[0] & 0xFF) == 0xD3 ? 24 : 0;
        int bits = length * 8;
        // The 1005 fields end at bit 152, and the 1006 antenna height adds 16 bits. The check uses
        // the given length, not frame.length.
        if (bits < base + 152 + (withHeight ? 16 : 0)) {
            return;
        }
        int type = (int) bitsU(frame, base, 12);
        if (type != 1005 && type != 1006) {
            return;
        }
        this.stationId = (int) bitsU(frame, base + 12, 12);
        // X, Y and Z are signed 38-bit values in 0.1 mm. The indicator and reserved bits between
        // them are skipped by the fixed offsets 34, 74 and 114.
        this.ecef[0] = bitsS(frame, base + 34, 38) * 1.0E-4;
        this.ecef[1] = bitsS(frame, base + 74, 38) * 1.0E-4;
        this.ecef[2] = bitsS(frame, base + 114, 38) * 1.0E-4;
        if (type == 1006 && withHeight) {
            // For a 1006 with withHeight false, the previous antennaHeight is kept, not reset.
            this.antennaHeight = bitsU(frame, base + 152, 16) * 1.0E-4;
        }
        this.hasLastPosition = true;
        locate();
    }

    public final void setAntennaHeight(double height) {
        this.antennaHeight = height;
        locate();
    }

    // Same reference point and antenna height as other.
    public final boolean isSamePosition(NavState other) {
        // Compares only the stored ecef values and antenna height, exactly; geodetic and grid
        // fields are not compared.
        return other != null && Arrays.equals(this.ecef, other.ecef) && this.antennaHeight == other.antennaHeight;
    }

    /**
     * Shifts the antenna position to the current datum for time t (when datum knows the place),
     * then takes the geoid height and the plane grid position from projection.
     */
    public final void update(CoordinateHelper projection, MeshTileManager datum, long t) {
        // Runs locate first so the correction uses the current ecef and antennaHeight. With a null
        // projection that is all update does, and geoid and grid keep their old values.
        locate();
        if (projection == null) {
            return;
        }
        double lat = this.geodetic[0];
        double lon = this.geodetic[1];
        DatumCorrection shift = new DatumCorrection();
        // The datum shift changes only the local lat and lon used below; geodetic keeps the
        // uncorrected values.
        if (datum != null && datum.lookupPoint(lat, lon, t, shift)) {
            lat = shift.correctLatitude(lat);
            lon = shift.correctLongitude(lon);
        }
        this.geoid = projection.getGeoidHeight(lat, lon);
        MultiCallbackHandler grid = projection.computeCoordinates(lat, lon);
        // A null grid leaves gridX, gridY, jgdSystem and hasGrid as they were, so hasGrid stays
        // true once set.
        if (grid != null) {
            // The projection returns the plane coordinates as strings in payload and holder; they
            // are parsed here.
            this.gridX = Double.parseDouble((String) grid.payload);
            this.gridY = Double.parseDouble((String) grid.holder);
            // Records the settings value the grid was computed with.
            this.jgdSystem = ((GeoSettings) projection.extra).getJUnitValue();
            this.hasGrid = true;
        }
    }

    /**
     * The station as an NMEA GGA sentence with quality 7 (a fixed, entered position), for
     * devices that take the reference position from the output stream.
     */
    public final String toRefPosSentence() {
        // Time of building the sentence in UTC, not the time of the station data.
        SimpleDateFormat time = new SimpleDateFormat("HHmmss.SS", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        double lat = this.geodetic[0];
        double lon = this.geodetic[1];
        // Widths 13 and 14 with 8 decimals leave 4 and 5 zero-padded digits before the point for a
        // non-negative value. The altitude column is ellipsoid height minus geoid, and stationId
        // fills the 4-digit last field. If update never ran, geoid is 0 and the altitude equals
        // the ellipsoid height.
        String body = String.format(Locale.US, "GPGGA,%s,%013.8f,%s,%014.8f,%s,7,00,,%.4f,M,%.4f,M,,%04d",
                time.format(new Date()), NmeaUtil.toDegreesMinutes(lat), lat >= 0 ? "N" : "S",
                NmeaUtil.toDegreesMinutes(lon), lon >= 0 ? "E" : "W", this.geodetic[2] - this.geoid, this.geoid,
                this.stationId);
        // NMEA checksum: XOR of every character between '$' and '*', printed as two uppercase hex
        // digits.
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return String.format("$%s*%02X\r\n", body, sum);
    }

    // geodetic and ecefWithAntenna from ecef and antennaHeight.
    private void locate() {
        double x = this.ecef[0];
        double y = this.ecef[1];
        double z = this.ecef[2];
        double p = Math.sqrt(x * x + y * y);
        // Starts from the latitude for h = 0, then refines. Each pass takes the prime vertical
        // radius N and height h from the latest latitude. The ten passes are fixed, with no
        // convergence test.
        double lat = Math.atan2(z, p * (1.0 - E2));
        double h = 0.0;
        for (int i = 0; i < 10; i++) {
            double sin = Math.sin(lat);
            double n = A / Math.sqrt(1.0 - E2 * sin * sin);
            h = p / Math.cos(lat) - n;
            lat = Math.atan2(z, p * (1.0 - E2 * n / (n + h)));
        }
        this.geodetic[0] = Math.toDegrees(lat);
        this.geodetic[1] = Math.toDegrees(Math.atan2(y, x));
        // The antenna height is added along the ellipsoid normal, and ecefWithAntenna is that
        // raised point converted back. Example: ecef (A, 0, 0) gives latitude 0, longitude 0 and h
        // 0, so geodetic height = antennaHeight and ecefWithAntenna = (A + antennaHeight, 0, 0).
        this.geodetic[2] = h + this.antennaHeight;
        double sin = Math.sin(lat);
        double cos = Math.cos(lat);
        double n = A / Math.sqrt(1.0 - E2 * sin * sin);
        double lon = Math.atan2(y, x);
        double hh = this.geodetic[2];
        this.ecefWithAntenna[0] = (n + hh) * cos * Math.cos(lon);
        this.ecefWithAntenna[1] = (n + hh) * cos * Math.sin(lon);
        this.ecefWithAntenna[2] = (n * (1.0 - E2) + hh) * sin;
    }

    private static long bitsU(byte[] b, int pos, int len) {
        long v = 0;
        for (int i = pos; i < pos + len; i++) {
            // Reads bits most significant first across bytes, bit 0 being the top bit of b[0].
            // Example: bytes 0x3E, 0xD0 with pos 0 and len 12 give 0x3ED = 1005. len must stay
            // below 64.
            v = (v << 1) | ((b[i >> 3] >> (7 - (i & 7))) & 1);
        }
        return v;
    }

    private static long bitsS(byte[] b, int pos, int len) {
        long v = bitsU(b, pos, len);
        // Two's complement sign extension: a value with bit len-1 set has 2^len taken off.
        // Example: len 4 and bits 1110 = 14 give 14 - 16 = -2.
        return (v & (1L << (len - 1))) != 0 ? v - (1L << len) : v;
    }
}
