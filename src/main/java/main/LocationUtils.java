/*
 * Reports whether the GPS location provider is enabled in the given LocationManager.
 */
package main;

import android.location.LocationManager;

/**
 * Location provider checks.
 */
public final class LocationUtils {

    public static boolean isGpsEnabled(LocationManager locationManager) {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
