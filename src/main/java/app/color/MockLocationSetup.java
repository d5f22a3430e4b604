/*
 * Feeds one location to the mock providers a session set up, and removes them again, using the
 * bits of providerMask to choose which platform test providers and whether the fused client gets
 * it. pushLocation and reset read the same mask, so only registered providers are touched. After
 * reset the mask is 0 and later pushes do nothing. Neither method reads the TCP target or
 * speed-sample fields; those are plain storage.
 */
package app.color;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;

/**
 * A small holder used in three roles (one class, as in the first commit):
 * - the mock location output of the session: the platform test providers it set up (providerMask
 *   bits 1 gps, 2 network, 4 fused) in locationManager, and the fused client in mock mode (bit 8)
 *   in locator;
 * - a TCP target {settings, host, port} (ReceiverSettings.tcpServerConfig);
 * - a ring of ground-speed samples {owner, samples, index} (GnssDataParser).
 */
public final class MockLocationSetup {
    public Object locator;
    public int providerMask;
    public Object locationManager;

    public Object settings;
    public String host;
    public int port;

    public Object owner;
    public Object samples;
    public int index;

    /**
     * Index i matches mask bit 1 << i, so the order must stay gps, network, fused. Bit 8 (the
     * fused client) lies past this table and is handled separately.
     */
    private static final String[] PROVIDERS = {"gps", "network", "fused"};

    /** Gives the location to every provider in providerMask. */
    public final void pushLocation(Location location) {
        LocationManager manager = (LocationManager) this.locationManager;
        for (int i = 0; i < PROVIDERS.length; i++) {
            // Example: mask 5 (1 + 4) pushes to the gps and fused test providers and skips
            // network. A null manager skips all three.
            if ((this.providerMask & (1 << i)) != 0 && manager != null) {
                try {
                    // A copy per provider leaves the caller's Location unchanged and keeps one
                    // provider's name from leaking into the next push.
                    Location copy = new Location(location);
                    copy.setProvider(PROVIDERS[i]);
                    // The platform rejects test locations without an elapsed-realtime stamp, so a
                    // missing one is filled from the current boot clock.
                    if (copy.getElapsedRealtimeNanos() == 0L) {
                        copy.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    }
                    manager.setTestProviderLocation(PROVIDERS[i], copy);
                } catch (Exception ignored) {
                    // the provider went away or mock locations are no longer allowed for this app
                }
            }
        }
        if ((this.providerMask & 8) != 0 && this.locator != null) {
            try {
                ((FusedLocationProviderClient) this.locator).setMockLocation(new Location(location));
            } catch (Exception ignored) {
            }
        }
    }

    /** Removes the test providers and leaves mock mode; the mask is then 0. */
    public final void reset() {
        LocationManager manager = (LocationManager) this.locationManager;
        for (int i = 0; i < PROVIDERS.length; i++) {
            if ((this.providerMask & (1 << i)) != 0 && manager != null) {
                try {
                    manager.removeTestProvider(PROVIDERS[i]);
                } catch (Exception ignored) {
                }
            }
        }
        if ((this.providerMask & 8) != 0 && this.locator != null) {
            try {
                ((FusedLocationProviderClient) this.locator).setMockMode(false);
            } catch (Exception ignored) {
            }
        }
        // Cleared even when a removal failed, so later pushes reach none of these providers.
        this.providerMask = 0;
    }
}
