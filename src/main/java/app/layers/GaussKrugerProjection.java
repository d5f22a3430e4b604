/*
 * Converts between latitude and longitude in degrees and plane coordinates x, y of one of 19 zones
 * whose origins sit in zone_origins. toPlane and toGeographic are stateless inverses built the
 * same way: clamp the zone, get the origin's meridian arc from meridianCoefficients times one
 * fixed scale, then evaluate five- or six-term trigonometric and hyperbolic series whose
 * coefficients are nested w calls on one fixed constant. x is taken relative to the origin
 * latitude and y is zero on the zone's central meridian, so toPlane's output array can be passed
 * back as toGeographic's x and y.
 */
package app.layers;

public abstract class GaussKrugerProjection {

    // Zone origins (lat, lon) in degrees
    public static final double[][] zone_origins = {
        {33.0, 129.5}, {33.0, 131.0}, {36.0, 132.16666666666666}, {33.0, 133.5},
        {36.0, 134.33333333333334}, {36.0, 136.0}, {36.0, 137.16666666666666}, {36.0, 138.5},
        {36.0, 139.83333333333334}, {40.0, 140.83333333333334}, {44.0, 140.25}, {44.0, 142.25},
        {44.0, 144.25}, {26.0, 142.0}, {26.0, 127.5}, {26.0, 124.0},
        {26.0, 131.0}, {20.0, 136.0}, {26.0, 154.0}
    };

    /**
     * Coefficients of the meridian arc length series.
     */
    public static double[] meridianCoefficients() {
        // Leading part of A[0]; A[0] multiplies the latitude itself, while A[1] to A[5] multiply
        // sin(2k·latitude) for k = 1 to 5.
        double n = Math.pow(0.0016792203946287445, 2.0) / 4.0 + 1.0;
        double[] A = new double[6];
        A[0] = n + Math.pow(0.0016792203946287445, 4.0) / 64.0;
        A[1] = -1.5 * (0.0016792203946287445 - Math.pow(0.0016792203946287445, 3.0) / 8.0 - Math.pow(0.0016792203946287445, 5.0) / 64.0);
        A[2] = 0.9375 * (Math.pow(0.0016792203946287445, 2.0) - Math.pow(0.0016792203946287445, 4.0) / 4.0);
        A[3] = -0.7291666666666666 * (Math.pow(0.0016792203946287445, 3.0) - Math.pow(0.0016792203946287445, 5.0) * 0.3125);
        A[4] = 0.615234375 * Math.pow(0.0016792203946287445, 4.0);
        A[5] = -0.54140625 * Math.pow(0.0016792203946287445, 5.0);
        // A new array each call, so callers may keep or change it.
        return A;
    }
    
    /** Series term: a - x^p·k. */
    private static double w(double x, double p, double k, double a) {
        // Nested calls build a polynomial from its highest power down, e.g. w(c, 2.0, 2/3, b) is b
        // - (2/3)·c², which then becomes the a of the next call.
        return a - Math.pow(x, p) * k;
    }

    public static double atanh(double x) {
        // At x = 1 the second log is of zero and the result is positive infinity; beyond ±1 it is
        // NaN.
        return 0.5 * (Math.log(1.0 + x) - Math.log(1.0 - x));
    }

    /**
     * Krüger projection: plane coordinates of the given zone to latitude and longitude in degrees.
     */
    public static UtmToLatLon toGeographic(double x, double y, int zone) {
        // Any zone outside 1 to 19, such as 0 or 20, falls back to zone 1 with origin (33.0,
        // 129.5) instead of throwing.
        if (zone < 1 || zone > 19) zone = 1;
        double[] origin = zone_origins[zone - 1];
        double lat_origin = origin[0];
        double lon_origin = origin[1];

        double lat_origin_rad = Math.toRadians(lat_origin);
        double lon_origin_rad = Math.toRadians(lon_origin);

        // C[0] is a zero filler so that index i of the loop below matches the harmonic 2i; only
        // C[1] to C[5] are read.
        final double[] C = new double[] {
            0.0,
            w(0.0016792203946287445, 5.0, 0.158203125,
                w(0.0016792203946287445, 4.0, 0.002777777777777778,
                    Math.pow(0.0016792203946287445, 3.0) * 0.3854166666666667
                    + w(0.0016792203946287445, 2.0, 0.6666666666666666, 0.0008396101973143723))),
            Math.pow(0.0016792203946287445, 5.0) * 0.4380952380952381
                + w(0.0016792203946287445, 4.0, 0.3034722222222222,
                    Math.pow(0.0016792203946287445, 3.0) * 0.06666666666666667
                    + Math.pow(0.0016792203946287445, 2.0) * 0.020833333333333332),
            w(0.0016792203946287445, 5.0, 0.046651785714285715,
                w(0.0016792203946287445, 4.0, 0.04404761904761905,
                    Math.pow(0.0016792203946287445, 3.0) * 0.035416666666666666)),
            w(0.0016792203946287445, 5.0, 0.021825396825396824,
                Math.pow(0.0016792203946287445, 4.0) * 0.02726314484126984),
            Math.pow(0.0016792203946287445, 5.0) * 0.02841641865079365
        };

        // Seven entries, of which D[1] to D[6] feed the latitude series.
        final double[] D = new double[] {
            0.0,
            w(0.0016792203946287445, 6.0, 4.228148148148148,
                Math.pow(0.0016792203946287445, 5.0) * 0.5777777777777777
                + (Math.pow(0.0016792203946287445, 4.0) * 2.577777777777778
                + w(0.0016792203946287445, 3.0, 2.0,
                    w(0.0016792203946287445, 2.0, 0.6666666666666666, 0.003358440789257489)))),
            Math.pow(0.0016792203946287445, 6.0) * 2.458201058201058
                + (Math.pow(0.0016792203946287445, 5.0) * 8.584126984126984
                + w(0.0016792203946287445, 4.0, 5.044444444444444,
                    w(0.0016792203946287445, 3.0, 1.6,
                        Math.pow(0.0016792203946287445, 2.0) * 2.3333333333333335))),
            Math.pow(0.0016792203946287445, 6.0) * 26.03668430335097
                + w(0.0016792203946287445, 5.0, 12.019047619047619,
                    w(0.0016792203946287445, 4.0, 3.8857142857142857,
                        Math.pow(0.0016792203946287445, 3.0) * 3.7333333333333334)),
            w(0.0016792203946287445, 6.0, 28.188500881834216,
                w(0.0016792203946287445, 5.0, 9.485714285714286,
                    Math.pow(0.0016792203946287445, 4.0) * 6.792063492063492)),
            w(0.0016792203946287445, 6.0, 23.22238255571589,
                Math.pow(0.0016792203946287445, 5.0) * 13.250793650793652),
            Math.pow(0.0016792203946287445, 6.0) * 27.011268237934903
        };

        double[] B_A = meridianCoefficients();
        // Meridian arc from latitude 0 (where every term is 0) to the origin latitude, scaled by
        // the same factor used below.
        double m_lat_ori = (B_A[0] * lat_origin_rad + 
            (B_A[1] * Math.sin(2.0 * lat_origin_rad) + B_A[2] * Math.sin(4.0 * lat_origin_rad)
            + B_A[3] * Math.sin(6.0 * lat_origin_rad) + B_A[4] * Math.sin(8.0 * lat_origin_rad)
            + B_A[5] * Math.sin(10.0 * lat_origin_rad))) * 6.366807912604471E06;

        // Adding the origin arc undoes the subtraction done in toPlane; dividing by A[0] times the
        // scale turns both distances into angles in radians for the series.
        double dx = (m_lat_ori + x) / (B_A[0] * 6.366807912604471E06);
        double dy = y / (B_A[0] * 6.366807912604471E06);

        double psi = 0.0;
        double eta = 0.0;
        // Five harmonics, i = 1 to 5, matching C[1] to C[5].
        for (int i = 1; i < 6; i++) {
            double d = (double) i;
            psi += Math.cosh(2.0 * dy * d) * Math.sin(2.0 * dx * d) * C[i];
            eta += Math.sinh(2.0 * dy * d) * Math.cos(2.0 * dx * d) * C[i];
        }
        psi = dx - psi;
        eta = dy - eta;

        // xi_prime is the angle whose series below gives latitude; phai_prime is the longitude
        // offset from the central meridian, and atan keeps it within ±90 degrees.
        double xi_prime = Math.asin(Math.sin(psi) / Math.cosh(eta));
        double phai_prime = Math.atan(Math.sinh(eta) / Math.cos(psi));

        double lat = 0.0;
        // Six harmonics using D[1] to D[6].
        for (int i = 1; i < 7; i++) {
            lat += Math.sin(2.0 * xi_prime * i) * D[i];
        }
        lat = Math.toDegrees(lat + xi_prime);
        
        // Offset added to the zone's central meridian, then converted to degrees.
        double lon = lon_origin_rad + phai_prime;
        lon = Math.toDegrees(lon);

        // A new result object each call, holding degrees.
        UtmToLatLon res = new UtmToLatLon();
        res.latitude = lat;
        res.longitude = lon;
        return res;
    }

    /**
     * Krüger projection (reversed): latitude and longitude in degrees to plane coordinates of the given zone.
     */
    public static double[] toPlane(double lat, double lon, int zone) {
        // Same fallback to zone 1 as toGeographic, so both directions agree on the origin.
        if (zone < 1 || zone > 19) zone = 1;
        double[] origin = zone_origins[zone - 1];
        double lat_origin = origin[0];
        double lon_origin = origin[1];

        double lat_rad = Math.toRadians(lat);
        double lon_rad = Math.toRadians(lon);
        double lat_origin_rad = Math.toRadians(lat_origin);
        double lon_origin_rad = Math.toRadians(lon_origin);

        // Forward-series coefficients, distinct from toGeographic's C; again C[0] is unused
        // filler.
        final double[] C = new double[] {
            0.0,
            w(0.0016792203946287445, 5.0, 0.4409722222222222,
                Math.pow(0.0016792203946287445, 4.0) * 0.22777777777777777
                + (Math.pow(0.0016792203946287445, 3.0) * 0.3125
                + w(0.0016792203946287445, 2.0, 0.6666666666666666, 0.0008396101973143723))),
            Math.pow(0.0016792203946287445, 5.0) * 0.44603174603174606
                + (Math.pow(0.0016792203946287445, 4.0) * 0.38680555555555557
                + w(0.0016792203946287445, 3.0, 0.6,
                    Math.pow(0.0016792203946287445, 2.0) * 0.2708333333333333)),
            Math.pow(0.0016792203946287445, 5.0) * 0.5603050595238095
                + w(0.0016792203946287445, 4.0, 0.7357142857142858,
                    Math.pow(0.0016792203946287445, 3.0) * 0.25416666666666665),
            w(0.0016792203946287445, 5.0, 1.0654761904761905,
                Math.pow(0.0016792203946287445, 4.0) * 0.30729786706349205),
            Math.pow(0.0016792203946287445, 5.0) * 0.4306671626984127
        };

        final double[] C_A = meridianCoefficients();

        // Same origin arc as in toGeographic, subtracted from x at the end.
        double m_lat_ori = (C_A[0] * lat_origin_rad + 
            (C_A[1] * Math.sin(2.0 * lat_origin_rad) + C_A[2] * Math.sin(4.0 * lat_origin_rad)
            + C_A[3] * Math.sin(6.0 * lat_origin_rad) + C_A[4] * Math.sin(8.0 * lat_origin_rad)
            + C_A[5] * Math.sin(10.0 * lat_origin_rad))) * 6.366807912604471E06;

        // Longitude offset from the central meridian; when lon equals the origin longitude it is
        // 0, so sin_l and eta_prime are 0, every sinh term is 0 and y comes out 0.
        double l = lon_rad - lon_origin_rad;
        double cos_l = Math.cos(l);
        double sin_l = Math.sin(l);
        // Derived only from the fixed constant; the denominator is 1 plus that constant.
        double es = 2 * Math.sqrt(0.0016792203946287445) / 1.0016792203946288;

        // atanh(sin lat) is infinite at ±90 degrees, so t is infinite at the poles.
        double ga = atanh(Math.sin(lat_rad));
        double t = Math.sinh(ga - es * atanh(es * Math.sin(lat_rad)));
        
        double sqrt_t2_1 = Math.sqrt(t * t + 1.0);

        // Plane angles from t and the longitude offset, the inputs to the five-harmonic series
        // below.
        double xi_prime = Math.atan(t / cos_l);
        double eta_prime = atanh(sin_l / sqrt_t2_1);

        double x = 0.0;
        double y = 0.0;

        for (int i = 1; i < 6; i++) {
            x += Math.cosh(2.0 * eta_prime * i) * Math.sin(2.0 * xi_prime * i) * C[i];
            y += Math.sinh(2.0 * eta_prime * i) * Math.cos(2.0 * xi_prime * i) * C[i];
        }

        // Leading terms of the series.
        x += xi_prime;
        y += eta_prime;

        // Same factor A[0] times the scale that toGeographic divides by.
        x *= C_A[0] * 6.366807912604471E06;

        y *= C_A[0] * 6.366807912604471E06;

        // Makes x relative to the origin latitude rather than latitude 0.
        x -= m_lat_ori;

        // Order {x, y} matches toGeographic's arguments.
        return new double[]{x, y};
    }
}
