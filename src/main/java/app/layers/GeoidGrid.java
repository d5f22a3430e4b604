package app.layers;

import android.content.Context;

import app.config.TrackLogger;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * file and buffer (at least 4 bytes) must be set before getGeoidHeight. Until then readValue fails
 * and returns 999.
 */
public final class GeoidGrid {
    // Geoid model version string.
    public static String version = "GSIGEO 2011 V2.2";

    // Download URL of the geoid data file.
    public static final String downloadUrl =
            new StringBuilder("https://files.example/geoid/").append("jgeoid2.2.bin").toString();

    /**
     * Delete the geoid file if its size is wrong and check if it exists in filesystem
     * @param ctx application context
     * @return true if ready
     */
    public static boolean isDataFileReady(Context ctx) {
        File f = new File(getDataFilePath(ctx));
        long filesize = f.length();
        // Expected size is 1801 × 1201 values × 4 bytes = 8,652,004. Any other size is deleted, so
        // the method returns false.
        if (filesize!=8652004L) {
            f.delete();
        }
        return f.exists();
    }

    /**
     * Get file path of the geoid data file.
     * Does not check for the existence of the file.
     *
     * @param ctx application context
     * @return path to the file
     */
    public static String getDataFilePath(Context ctx)
    {
        return TrackLogger.getLogDirectory(ctx) + "jgeoid2.2.bin";
    }

    // buffer is a 4-byte scratch array for readValue().
    // A simple 2x2 cache avoids re-reading the same grid square repeatedly.
    public RandomAccessFile file;
    public byte[] buffer;
    public int cachedLatIndex;
    public int cachedLonIndex;
    public double cachedValue00, cachedValue01, cachedValue10, cachedValue11;

    public final double getGeoidHeight(double lat, double lon)
    {
        final double h = 999;
        // Rows are 1/60 degree from 20°N and columns 1/40 degree from 120°E. Example: lat 35.5
        // gives 15·60 + 30 = 930.
        double lat_dec = lat - 20.0;
        int lat_i0 = (int) lat_dec;
        lat_i0 = lat_i0 * 60 + (int)((lat_dec - (double) lat_i0) * 60.0);

        double lon_dec = lon - 120.0;
        int lon_i0 = (int) lon_dec;
        lon_i0 = lon_i0 * 40 + (int)((lon_dec - (double) lon_i0) * 40.0);

        int lat_i1 = lat_i0 + 1;
        int lon_i1 = lon_i0 + 1;
        // The cell and its +1 neighbours must all lie inside the 1801 × 1201 grid. 999 means no
        // value.
        if (lat_i0 < 0 || lat_i1 >= 1801 || lon_i0 < 0 || lon_i1 >= 1201) {
            return h; // out of range
        }

        // The four surrounding grid points
        // e --- f
        // |  p  |
        // g --- h

        double v00, v01, v10, v11;
        synchronized (this)
        {
            // The cache key is the lower-left index only. All four corners are re-read together
            // under the lock.
            if (cachedLatIndex != lat_i0 || cachedLonIndex != lon_i0)
            {
                cachedLatIndex = lat_i0;
                cachedLonIndex = lon_i0;
                int idx_00 = cachedLatIndex * 1201 + cachedLonIndex;
                int idx_01 = cachedLatIndex * 1201 + lon_i1;
                int idx_10 = lat_i1 * 1201 + cachedLonIndex;
                int idx_11 = lat_i1 * 1201 + lon_i1;
                cachedValue00 = readValue(idx_00);
                cachedValue01 = readValue(idx_01);
                cachedValue10 = readValue(idx_10);
                cachedValue11 = readValue(idx_11);
            }
            v00 = cachedValue00;
            v01 = cachedValue01;
            v10 = cachedValue10;
            v11 = cachedValue11;
        }
        // 999 is readValue's failure value. If any corner has it, interpolation is skipped.
        if (v00==h || v01==h || v10==h || v11==h) {
            return h; // out of boundary or file error
        }

        // interpolate
        double lat_max = (double) lat_i0 / 60.0 + 20.0;
        double lon_max = (double) lon_i0 / 40.0 + 120.0;
        // Fractions within the cell, each 0..1. The four bilinear weights below sum to 1.
        double dlat = (lat - lat_max) * 60;
        double dlon = (lon - lon_max) * 40;

        // 4 grids
        double e = (1 - dlat) * (1 - dlon) * v00;
        double f = (1 - dlat) * dlon * v01;
        double g = dlat * (1 - dlon) * v10;
        double p = dlat * dlon * v11;

        return e + f + g + p;
    }


    /**
     * Read the geoid data value from jgeoid
     * Each value is a little-endian 32-bit integer scaled by 1/10000.
     * @param index index of the data
     * @return geoid height, or 999 on error
     */
    public final double readValue(int index)
    {
        final double h = 999;
        byte[] buf = buffer;
        try {
            // 4 bytes per value. The largest index, 2,163,000, gives 8,652,000, which fits in an
            // int.
            file.seek(index * 4);
            file.read(buf, 0, 4);
            // Little-endian: byte 0 is least significant. Bytes 10 27 00 00 give 0x2710 = 10000,
            // which scales to 1.0.
            int val = (buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8) & 0xFF00 | ((buf[2] & 0xFF) << 16) & 0xFF0000 | (buf[3] << 24) & 0xFF000000;
            return (double) val / 10000.0;
        } catch (Exception e) {
             return h;
        }
    }

}
