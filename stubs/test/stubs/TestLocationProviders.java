package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.location.Location;
import android.location.LocationManager;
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
 * that provider (getLastKnownLocation, listeners). Use with @Config(shadows = TestLocationProviders.class).
 */
@Implements(LocationManager.class)
public class TestLocationProviders extends ShadowLocationManager {
    @RealObject LocationManager realManager;

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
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
        void setTestProviderLocation(String provider, Location location);
    }
}
