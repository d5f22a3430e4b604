package jp.garmerix.jaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.TestLocationProviders;

/** Other apps read the receiver's fix from the location test providers; the service starts on boot when set. */
@RunWith(RobolectricTestRunner.class)
public class MockLocationTest {

    @Test
    @Config(shadows = TestLocationProviders.class)
    public void theFixReachesTheGpsTestProvider() {
        Application app = RuntimeEnvironment.getApplication();
        // The settings page's multi-select stores the chosen providers as a string set ("1" = gps).
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putStringSet("PREF_USEED_MOCK_PROVIDER", Collections.singleton("1")).commit();
        Start.Host host = new Start.Host("f9");
        host.receiver.setPosition(34.702485, 135.495951, 60.0);
        host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        // Another app asks the platform for the last gps position.
        LocationManager other = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location seen = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && ((seen = other.getLastKnownLocation("gps")) == null || Math.abs(seen.getLatitude() - 34.702485) > 1e-7); ) {
            host.run(100);
        }
        assertNotNull(seen);
        assertEquals(34.702485, seen.getLatitude(), 1e-7);
        assertEquals(135.495951, seen.getLongitude(), 1e-7);
        assertEquals(0.8f, seen.getAccuracy(), 1e-3f);
        host.pressStart(); // Stop
        host.run(500);
        host.finish();
    }

    @Test
    public void bootStartsTheServiceOnlyWhenTheSettingIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new StartupReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_START_ON_BOOT", true).commit();
        new StartupReceiver().onReceive(app, boot);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals("DroggerGpsService", started.getAction());
        assertEquals(app.getPackageName(), started.getPackage());
    }
}
