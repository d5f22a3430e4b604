/*
 * Inverts the UTM projection: from a zone, band letter, easting and northing it computes latitude
 * and longitude in degrees and stores them in the two public fields. It first estimates a
 * footpoint latitude from the northing alone. It then corrects that estimate with the same
 * meridian-arc series form that LatLonToUtm uses. Longitude is the zone's central meridian plus an
 * angle derived from the easting offset. g and h are small algebraic helpers for the repeated
 * scaled-distance and power terms.
 */
package app.layers;

// We need an object (class) to return two values from one function
public final class UtmToLatLon {
    public double latitude;
    public double longitude;

    /** Distance x in units of the scaled radius of curvature K / sqrt(v). */
    private static double g(double v, double k, double x) {
        return x / (k / Math.sqrt(v));
    }

    /** x^p·k / d. */
    private static double h(double x, double p, double k, double d) {
        return Math.pow(x, p) * k / d;
    }

    public final void convertToLatLon(int zone, char band, double easting, double northing) {
        latitude = 0.0;
        longitude = 0.0;
        double k0;
        // bands up to M lie in the southern hemisphere: 'S' (83), otherwise 'N' (78)
        if (band > 'M') {
            k0 = 78.0;
        } else {
            k0 = 83.0;
        }
        // remove the false northing of the southern hemisphere
        if (k0 == 83.0) {
            northing = northing - 10000000.0;
        }
        double footLat = northing / 6.366197724E06 / 0.9996;
        double cosFoot = Math.cos(footLat);
        double cosFootSquared = Math.pow(cosFoot, 2.0);
        // Easting relative to the 500000 false easting, negative west of the central meridian.
        double deltaX = easting - 500000.0;
        double v = cosFootSquared * 0.006739496742 + 1.0;
        double vs = Math.sin(footLat) * 0.006739496742 * cosFoot;
        double gEast = g(v, 6.39703378755E06, deltaX);
        double hTerm = h(gEast, 2.0, 0.006739496742, 2.0);
        double xiScale = 1.0 - cosFootSquared * hTerm / 3.0;
        // g(v, k, -deltaX) equals -gEast, so this is sinh(xiScale * gEast).
        double sinhXi = (Math.exp(xiScale * gEast)
                - Math.exp(xiScale * g(v, 6.39703378755E06, -deltaX))) / 2.0;
        // meridian arc of the footpoint latitude
        double twoFoot = footLat * 2.0;
        double sinTwoFoot = Math.sin(twoFoot);
        double arcJ2 = footLat - (sinTwoFoot / 2.0 + footLat) * 0.0050546225565;
        // Both series coefficients come from the same constant c: alpha4 = c²·5/3 and alpha6 =
        // c³·35/27.
        double alpha4 = h(0.0050546225565, 2.0, 5.0, 3.0);
        double arcJ4Base = (sinTwoFoot / 2.0 + footLat) * 3.0;
        double arcJ4 = (cosFootSquared * sinTwoFoot + arcJ4Base) * alpha4 / 4.0 + arcJ2;
        double alpha6 = h(0.0050546225565, 3.0, 35.0, 27.0);
        double arcJ6Base = (cosFootSquared * sinTwoFoot + arcJ4Base) * 5.0 / 4.0;
        double arcJ6 = cosFootSquared * sinTwoFoot;
        double gNorth = g(v, 6.39703378755E06,
                northing - (arcJ4 - (cosFootSquared * arcJ6 + arcJ6Base) * alpha6 / 3.0) * 6.39703378755E06);
        double phiPrime = (1.0 - cosFootSquared * hTerm) * gNorth + footLat;
        double cosTau = Math.cos(Math.atan(sinhXi / Math.cos(phiPrime)));
        double tauTerm = Math.atan(Math.tan(phiPrime) * cosTau) - footLat;
        double correction = v - tauTerm * vs * 3.0 / 2.0;
        latitude = (tauTerm * correction + footLat) * 180.0 / 3.141592653589793;
        // Rounded to seven decimal places, so 35.123456789 becomes 35.1234568.
        latitude = Math.round(latitude * 1E07) / 1E07;
        // Adds the central meridian zone*6 - 183, for example 141 for zone 54.
        longitude = Math.atan(sinhXi / Math.cos(phiPrime)) * 180.0 / 3.141592653589793 + zone * 6 - 183.0;
        longitude = Math.round(longitude * 1E07) / 1E07;
    }
}
