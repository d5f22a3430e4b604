/*
 * Checks the app's projections against a Transverse Mercator series computed here. Plane-zone
 * points are projected with GRS80 and k0 0.9999 around each zone origin and compared both ways.
 * UTM points are projected with WGS84 and k0 0.9996 around each zone's central meridian, with
 * false easting and northing added and the zone and band checked. Each inverse is fed the
 * reference values, not the app's own forward output, so errors cannot cancel.
 */
package app.layers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Japan plane rectangular zones and UTM, checked against an independent Transverse Mercator
 * computation: the Redfearn series (as in the Ordnance Survey's guide to coordinate systems),
 * a different algorithm from the Krüger series and the UTM formulas the app uses.
 */
public class ProjectionTest {

    /** {northing, easting} from the false origin at (lat0, lon0), scale k0, ellipsoid a, f. */
    private static double[] redfearn(double a, double f, double k0, double lat0, double lon0, double lat, double lon) {
        // b is the semi-minor axis, n the third flattening, and e2 the first eccentricity squared.
        double b = a * (1 - f), n = (a - b) / (a + b), e2 = (a * a - b * b) / (a * a);
        double p = Math.toRadians(lat), p0 = Math.toRadians(lat0), dl = Math.toRadians(lon - lon0);
        double s = Math.sin(p), c = Math.cos(p), t = Math.tan(p);
        // nu and rho are the transverse and meridional radii of curvature, both already multiplied
        // by k0.
        double nu = a * k0 / Math.sqrt(1 - e2 * s * s);
        double rho = a * k0 * (1 - e2) * Math.pow(1 - e2 * s * s, -1.5);
        double eta2 = nu / rho - 1;
        double dp = p - p0, sp = p + p0;
        // The meridian arc from lat0 to lat, scaled by k0, makes the northing relative to the
        // origin latitude.
        double m = b * k0 * ((1 + n + 1.25 * n * n + 1.25 * n * n * n) * dp
                - (3 * n + 3 * n * n + 21.0 / 8 * n * n * n) * Math.sin(dp) * Math.cos(sp)
                + (15.0 / 8 * n * n + 15.0 / 8 * n * n * n) * Math.sin(2 * dp) * Math.cos(2 * sp)
                - 35.0 / 24 * n * n * n * Math.sin(3 * dp) * Math.cos(3 * sp));
        double ii = nu / 2 * s * c;
        double iii = nu / 24 * s * Math.pow(c, 3) * (5 - t * t + 9 * eta2);
        double iiia = nu / 720 * s * Math.pow(c, 5) * (61 - 58 * t * t + Math.pow(t, 4));
        double iv = nu * c;
        double v = nu / 6 * Math.pow(c, 3) * (nu / rho - t * t);
        double vi = nu / 120 * Math.pow(c, 5) * (5 - 18 * t * t + Math.pow(t, 4) + 14 * eta2 - 58 * t * t * eta2);
        // No false origin is added here; callers add 500000 and 1e7 for UTM.
        return new double[] {m + ii * dl * dl + iii * Math.pow(dl, 4) + iiia * Math.pow(dl, 6),
                iv * dl + v * Math.pow(dl, 3) + vi * Math.pow(dl, 5)};
    }

    private static final double GRS80_F = 1 / 298.257222101, WGS84_F = 1 / 298.257223563;

    @Test
    public void planeZoneConversionAndBack() {
        // lat, lon, zone: Tsukuba and Tokyo (IX), Sapporo (XII), Naha (XV), Fukuoka (II)
        double[][] points = {{36.10414564, 140.08783222, 9}, {35.6812, 139.7671, 9},
                {43.0621, 141.3544, 12}, {26.2124, 127.6809, 15}, {33.5902, 130.4017, 2}};
        for (double[] q : points) {
            int zone = (int) q[2];
            // Zone numbers start at 1, so zone IX uses index 8.
            double[] origin = GaussKrugerProjection.zone_origins[zone - 1];
            double[] expected = redfearn(6378137, GRS80_F, 0.9999, origin[0], origin[1], q[0], q[1]);
            double[] xy = GaussKrugerProjection.toPlane(q[0], q[1], zone);
            // The forward tolerance is 1 mm.
            assertEquals(expected[0], xy[0], 0.001);
            assertEquals(expected[1], xy[1], 0.001);
            UtmToLatLon back = GaussKrugerProjection.toGeographic(expected[0], expected[1], zone);
            // A tolerance of 1e-8 degrees is about 1 mm on the ground.
            assertEquals(q[0], back.latitude, 1e-8);
            assertEquals(q[1], back.longitude, 1e-8);
        }
        // zone IX's origin is 36N 139°50'E
        double[] o = GaussKrugerProjection.toPlane(36.0, 139.0 + 50.0 / 60.0, 9);
        assertEquals(0.0, o[0], 1e-6);
        assertEquals(0.0, o[1], 1e-6);
    }

    @Test
    public void utmRoundTrip() {
        // Tsukuba (54S), Sapporo (54T), Naha (52R), and Sydney south of the equator (56H)
        double[][] points = {{36.10414564, 140.08783222}, {43.0621, 141.3544}, {26.2124, 127.6809},
                {-33.8568, 151.2153}};
        int[] zones = {54, 54, 52, 56};
        char[] bands = {'S', 'T', 'R', 'H'};
        for (int i = 0; i < points.length; i++) {
            double[] q = points[i];
            LatLonToUtm utm = new LatLonToUtm();
            utm.convertFromLatLon(q[0], q[1]);
            assertEquals(zones[i], utm.zone);
            assertEquals(bands[i], utm.band);
            // The central meridian is zone * 6 - 183, so zone 54 gives 141 degrees east and zone
            // 56 gives 153.
            double[] ne = redfearn(6378137, WGS84_F, 0.9996, 0, zones[i] * 6 - 183, q[0], q[1]);
            // A southern point such as Sydney gets the 10,000,000 m false northing.
            double northing = q[0] < 0 ? ne[0] + 1e7 : ne[0];
            // The forward tolerance is 5 cm.
            assertEquals(ne[1] + 500000, utm.easting, 0.05);
            assertEquals(northing, utm.northing, 0.05);
            UtmToLatLon back = new UtmToLatLon();
            // The inverse receives zone and band from the forward result but the reference
            // coordinates, and 5e-7 degrees is about 5 cm.
            back.convertToLatLon(utm.zone, utm.band, ne[1] + 500000, northing);
            assertEquals(q[0], back.latitude, 5e-7);
            assertEquals(q[1], back.longitude, 5e-7);
        }
    }
}
