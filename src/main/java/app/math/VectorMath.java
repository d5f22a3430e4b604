/*
 * Static helpers: one converts latitude, longitude and height to Earth-centred coordinates on an
 * ellipsoid, the other shows a shared delete confirmation dialog.
 */
package app.math;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.garmerix.jaltetor.madoca.R;

/** Vector helpers for positions. */
public final class VectorMath {

    private VectorMath() {
    }

    /**
     * Geodetic latitude, longitude (degrees) and ellipsoidal height (m) in llh to ECEF X, Y, Z (m)
     * in xyz, on the GRS80 ellipsoid (WGS84 differs from it by less than 0.1 mm).
     */
    public static void geodeticToEcef(double[] llh, double[] xyz) {
        double a = 6378137.0;
        double f = 1.0 / 298.257222101;
        double e2 = f * (2.0 - f);
        double lat = Math.toRadians(llh[0]);
        double lon = Math.toRadians(llh[1]);
        double sinLat = Math.sin(lat);
        // n is the prime vertical radius of curvature. Example: lat 0, lon 0, h 0 give x =
        // 6378137, y = 0, z = 0; at latitude 90, z = n(1 - e2), about 6356752.3 m.
        double n = a / Math.sqrt(1.0 - e2 * sinLat * sinLat);
        xyz[0] = (n + llh[2]) * Math.cos(lat) * Math.cos(lon);
        xyz[1] = (n + llh[2]) * Math.cos(lat) * Math.sin(lon);
        // Each input is read before its slot is written, so llh and xyz may be the same array.
        xyz[2] = (n * (1.0 - e2) + llh[2]) * sinLat;
    }

    /** Asks before deleting: the message lists what goes; Delete runs onDelete, Cancel onCancel (either may be null). */
    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener onDelete, DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete)
                .setMessage(message)
                .setPositiveButton(R.string.delete, onDelete)
                .setNegativeButton("Cancel", onCancel)
                .show();
    }
}
