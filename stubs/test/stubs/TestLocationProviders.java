/*
 * Hooks LocationManager's test provider calls: adding a provider and setting its location run the
 * platform's own code through the Direct reflector, and the location is then also handed to the
 * shadow's simulateLocation.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AppOpsManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands for the platform's location test providers (the mock locations an app with
 * ACCESS_MOCK_LOCATION sets), which Robolectric's LocationManager shadow does not keep: an enabled
 * test provider is an enabled provider, and a location set on it goes through the platform's own
 * checks (a location without time or accuracy is refused) and is then what every app reads from
 * that provider (getLastKnownLocation, listeners). As on the platform, adding a test provider is
 * refused (SecurityException) unless the app is allowed MOCK_LOCATION (the mock location app picked in
 * the developer options; AppOpsManager's mode, allowed by default here). Use with @Config(shadows = TestLocationProviders.class).
 */
@Implements(LocationManager.class)
public class TestLocationProviders extends ShadowLocationManager {
    @RealObject LocationManager realManager;

    @Implementation
    protected void addTestProvider(String provider, android.location.provider.ProviderProperties properties, Set<String> extraAttributionTags) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        if (RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), pkg) != AppOpsManager.MODE_ALLOWED) {
            throw new SecurityException(pkg + " from uid " + Process.myUid() + " not allowed to perform MOCK_LOCATION");
        }
        reflector(Platform.class, realManager).addTestProvider(provider, properties, extraAttributionTags);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        // Enabling skips the platform call and the MOCK_LOCATION check.
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        reflector(Platform.class, realManager).setTestProviderLocation(provider, location);
        simulateLocation(provider, location);
    }

    @ForType(LocationManager.class)
    interface Platform {
        @Direct
        void addTestProvider(String provider, android.location.provider.ProviderProperties properties, Set<String> extraAttributionTags);

        @Direct
        void setTestProviderLocation(String provider, Location location);
    }
}
