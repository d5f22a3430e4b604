/*
 * Converts a latitude and longitude in degrees into a UTM zone, latitude band, easting and
 * northing, and leaves the results in the public fields instead of returning them. The zone comes
 * from six-degree longitude strips and the band from eight-degree latitude strips. Easting and
 * northing come from a series expansion around the zone's central meridian, and each is rounded to
 * two decimal places.
 */
package app.layers;

// We need an object (class) to return four values from one function
public final class LatLonToUtm {

    public char band;
    public int zone;
    public double easting;
    public double northing;

    public final void convertFromLatLon(double latitude, double longitude) {
        // Zones are six-degree strips starting at -180: longitude 139.7 gives floor(23.28 + 31) =
        // 54.
        zone = (int) Math.floor((longitude / 6) + 31);
        if (latitude < -72)
            band = 'C';
        else if (latitude < -64)
            band = 'D';
        else if (latitude < -56)
            band = 'E';
        else if (latitude < -48)
            band = 'F';
        else if (latitude < -40)
            band = 'G';
        else if (latitude < -32)
            band = 'H';
        else if (latitude < -24)
            band = 'J';
        else if (latitude < -16)
            band = 'K';
        else if (latitude < -8)
            band = 'L';
        else if (latitude < 0)
            band = 'M';
        else if (latitude < 8)
            band = 'N';
        else if (latitude < 16)
            band = 'P';
        else if (latitude < 24)
            band = 'Q';
        else if (latitude < 32)
            band = 'R';
        else if (latitude < 40)
            band = 'S';
        else if (latitude < 48)
            band = 'T';
        else if (latitude < 56)
            band = 'U';
        else if (latitude < 64)
            band = 'V';
        else if (latitude < 72)
            band = 'W';
        else
            band = 'X';
        // latitude and longitude in radians
        double phi = latitude * 3.141592653589793 / 180.0;
        double cosPhi = Math.cos(phi);
        double cosPhiSquared = Math.pow(cosPhi, 2.0);
        double lambda = longitude * 3.141592653589793 / 180.0;
        // longitude relative to the central meridian of the zone
        double deltaLambda = lambda - (zone * 6 - 183) * 3.141592653589793 / 180.0;
        double sinDeltaCosPhi = Math.sin(deltaLambda) * cosPhi;
        // xi is the inverse hyperbolic tangent of sinDeltaCosPhi, written as half the log of
        // (1+s)/(1-s).
        double xi = Math.log((sinDeltaCosPhi + 1.0) / (1.0 - sinDeltaCosPhi)) * 0.5;
        // 0.9996 is the UTM central scale factor, applied again to the northing term below.
        double eta = xi * 0.9996 * 6.39959362E06
                / Math.pow(cosPhiSquared * Math.pow(0.0820944379, 2.0) + 1.0, 0.5);
        double zeta = Math.pow(xi, 2.0) * (Math.pow(0.0820944379, 2.0) / 2.0);
        // Adding 500000 keeps easting positive for points west of the central meridian.
        easting = (cosPhiSquared * zeta / 3.0 + 1.0) * eta + 500000.0;
        easting = Math.round(easting * 100.0) * 0.01;
        double nu = (Math.atan(Math.tan(phi) / Math.cos(deltaLambda)) - phi) * 0.9996
                * 6.399593625E06 / Math.sqrt(cosPhiSquared * 0.006739496742 + 1.0);
        double nuCorrected = (cosPhiSquared * (Math.pow(xi, 2.0) * 0.003369748371) + 1.0) * nu;
        // meridian arc
        double twoPhi = latitude * 2.0 * 3.141592653589793 / 180.0;
        double sinTwoPhi = Math.sin(twoPhi);
        double arcJ2 = phi - (sinTwoPhi / 2.0 + phi) * 0.005054622556;
        double arcJ4Base = (sinTwoPhi / 2.0 + phi) * 3.0;
        double arcJ4 = (cosPhiSquared * sinTwoPhi + arcJ4Base) * 4.258201531e-05 / 4.0 + arcJ2;
        double arcJ6Base = (cosPhiSquared * sinTwoPhi + arcJ4Base) * 5.0 / 4.0;
        double arcJ6 = cosPhiSquared * sinTwoPhi;
        northing = (arcJ4 - (cosPhiSquared * arcJ6 + arcJ6Base) * 1.674057895e-07 / 3.0)
                * 6.3970337875500005E06 + nuCorrected;
        // bands up to M lie in the southern hemisphere
        if (band < 'N')
            northing += 1E07;
        northing = Math.round(northing * 100.0) * 0.01;
    }
}
