package app.gnss;

import app.messages.FragmentProvider;
import java.nio.ByteBuffer;

/**
 * Navigation solution message; {@link #fillSolution} copies it into a GnssDataParser.
 */
public final class NavSolution extends FragmentProvider {

    public int iTow;
    public short week;

    public byte flags;
    public byte fixType;
    public byte navFlags;

    public double lat;
    public double lon;
    public double height;

    public float horizAcc;
    public float velNorth;
    public float velEast;
    public float vertAcc;
    public short magDecl;

    public short pdop;
    public short hdop;

    public byte extFlagsA;
    public byte extFlagsB;

    @Override
    public final void readFields(int iVersion, ByteBuffer buf) {
        iTow = buf.getInt();            // time of week (ms)
        week = buf.getShort();          // week number
        flags = buf.get();              // fix type in the low nibble
        buf.get();                      // skip

        lat = buf.getDouble();          // latitude (radians)
        lon = buf.getDouble();          // longitude (radians)
        height = buf.getDouble();       // height

        horizAcc = buf.getFloat();
        velNorth = buf.getFloat();
        velEast = buf.getFloat();
        buf.getFloat();                 // skip
        vertAcc = buf.getFloat();

        // Skip fields up to the satellite count
        buf.getDouble();                // skip
        buf.getFloat();                 // skip
        buf.get();                      // skip
        buf.get();                      // skip
        fixType = buf.get();            // satellites used
        navFlags = buf.get();
        buf.getShort();                 // skip
        magDecl = buf.getShort();
        buf.getInt();                   // skip

        buf.get();                      // skip
        buf.get();                      // skip
        buf.getShort();                 // skip
        buf.getShort();                 // skip

        pdop = buf.getShort();
        hdop = buf.getShort();

        buf.get();                      // skip
        buf.get();                      // skip

        extFlagsA = 0;
        extFlagsB = 0;

        // Two more bytes when the length is at least 90
        if (iVersion >= 90) {
            extFlagsA = buf.get();
            extFlagsB = buf.get();
        }
    }

    /**
     * Fill a GnssDataParser from this NavSolution.
     */
    public final void fillSolution(GnssDataParser d) {
        // Timing
        long epochMs = NmeaUtil.gpsToUnixMillis(week, iTow);
        d.fixTimeMillis = epochMs;
        d.elapsedNanos = d.timeConverter.toElapsedNanos(epochMs);

        // Uncertainties
        d.horizontalAccuracy = pdop * 0.01f;
        d.verticalAccuracy = hdop * 0.01f;
        d.speedAccuracy = 0.1f;

        // Position (degrees)
        d.latitude = Math.toDegrees(lat);
        d.longitude = Math.toDegrees(lon);
        d.altitude = height;
        // Ellipsoid height is height minus horizAcc.
        d.ellipsoidHeight = height - horizAcc;

        d.diffAge = magDecl * 0.01f;

        // Speed + heading
        d.speed = (float) Math.sqrt(velNorth * velNorth + velEast * velEast);
        d.bearing = vertAcc;

        // This value marks a missing heading, which is reported as 0 with 180 accuracy. Below a
        // speed of 0.1 the heading accuracy is also 180.
        if (d.bearing == -2.0E10f) {
            d.bearing = 0.0f;
            d.headingAccuracy = 180.0f;
        } else if (d.speed < 0.1) {
            d.headingAccuracy = 180.0f;
        } else {
            d.headingAccuracy = 1.0f;
        }

        // Fix flags bitmask
        byte fixBits = (byte) (flags & 0x0F);
        int mask = 0;
        // Fix value 3 gets a fixed mask, so the ">= 3" step below only applies to 4 and up.
        if (fixBits == 3) {
            mask = 460033;
        } else {
            if (fixBits >= 1) mask = 459521;
            if (fixBits >= 3) mask |= 768;
            if (fixBits >= 2) mask |= 2;
            if (fixBits == 4) mask |= 128;
            else if (fixBits == 5) mask |= 64;
        }
        // Uses the same 0.1 threshold as the heading accuracy.
        if (d.speed >= 0.1) mask |= 32;
        d.fixFlags = mask;

        // Datum
        d.datumCode = (navFlags >> 5 == 3) ? (byte) 1 : 0;

        d.satellitesUsed = fixType;
        d.hasAttitude = true;
        d.datumFlags = extFlagsA;
        d.navMode = extFlagsB;
    }

}
