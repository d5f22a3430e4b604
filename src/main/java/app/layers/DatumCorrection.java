package app.layers;

/**
 * datum correction data
 */
public final class DatumCorrection {
    public int datumType;
    /** latitude correction [seconds * 100,000] */
    public double latOffset;
    /** longitude correction [seconds * 100,000] */
    public double lonOffset;
    public double heightOffset;

    /**
     * Latitude correction.
     * Formula: latitude - offset [degrees].
     */
    public final double correctLatitude(double wgs84Latitude) {
        // Offset is in seconds × 100,000. Example: 360,000,000 → 3600 s → 1 degree subtracted.
        return wgs84Latitude - this.latOffset / 100_000.0  / 3600.0;
    }

    /**
     * Longitude correction.
     * Formula: longitude - offset [degrees].
     */
    public final double correctLongitude(double wgs84Longitude) {
        // Same scaling as latitude: divide by 100,000 for seconds, then by 3600 for degrees.
        return wgs84Longitude - this.lonOffset / 100_000.0  / 3600.0;
    }

}
