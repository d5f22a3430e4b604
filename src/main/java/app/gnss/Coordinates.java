/*
 * Converts the stored integer fields to degrees and metres with no validation, so all-zero fields
 * give 0, 0 and 0 m.
 */
package app.gnss;

/**
 * A UBX NAV-HPPOSLLH position: longitudeBase holds iTOW (ms), longitudeRaw/latitudeRaw lon/lat
 * (1e-7 deg), altitudeBase height above the ellipsoid (mm); the *Frac bytes are the high-precision
 * parts (lonHp/latHp 1e-9 deg, heightHp 0.1 mm).
 */
public final class Coordinates {
    public int longitudeBase;
    public int longitudeRaw;
    public int latitudeRaw;
    public int altitudeBase;
    public byte longitudeFrac;
    public byte latitudeFrac;
    public byte altitudeFrac;

    public final double getLatitude() {
        // Example: latitudeRaw 356812345 and latitudeFrac 67 give 35.6812345 + 0.000000067 =
        // 35.681234567 degrees. A negative Frac pulls the value down.
        return this.latitudeRaw * 1.0E-7 + this.latitudeFrac * 1.0E-9;
    }

    public final double getLongitude() {
        return this.longitudeRaw * 1.0E-7 + this.longitudeFrac * 1.0E-9;
    }

    // Metres.
    public final double getAltitude() {
        // Example: altitudeBase 12345 and altitudeFrac 7 give (12345 + 0.7) / 1000 = 12.3457 m.
        return (this.altitudeBase + this.altitudeFrac * 0.1) / 1000.0;
    }
}
