/*
 * Static wrappers, one call each, around LocationManager, Location and ProviderProperties methods
 * of API level 31. The class holds no state and cannot be instantiated.
 */
package jp.garmerix.jaltetor.gnss.ntrip;

import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;

/**
 * Location calls that exist from API 31 on; callers check Build.VERSION.SDK_INT >= 31 first.
 */
public final class LocationApi31 {
    private LocationApi31() {
    }

    /** Marks a location made from the receiver as a mock one, as pushed to the test providers. */
    public static void prepare(Location location) {
        location.setMock(true);
    }

    /** Whether this device has a gps provider (LocationManager.hasProvider, API 31). */
    public static boolean supportsTestProvider(LocationManager manager) {
        return manager.hasProvider(LocationManager.GPS_PROVIDER);
    }

    /** Properties of the network provider as this app offers it: no satellite, cell or cost. */
    public static ProviderProperties buildProviderProperties(LocationManager manager) {
        // Every requirement is off, so the provider needs no network, satellites or cell service.
        // Altitude, speed and bearing are declared supported, with low power use and fine
        // accuracy.
        return new ProviderProperties.Builder()
                .setHasNetworkRequirement(false)
                .setHasSatelliteRequirement(false)
                .setHasCellRequirement(false)
                .setHasMonetaryCost(false)
                .setHasAltitudeSupport(true)
                .setHasSpeedSupport(true)
                .setHasBearingSupport(true)
                .setPowerUsage(ProviderProperties.POWER_USAGE_LOW)
                .setAccuracy(ProviderProperties.ACCURACY_FINE)
                .build();
    }

    public static void setProviderProperties(LocationManager manager, ProviderProperties properties) {
        // Adds a test provider named "network" with the given properties.
        manager.addTestProvider("network", properties);
    }
}
