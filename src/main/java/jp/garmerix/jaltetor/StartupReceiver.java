/*
 * Starts the app's service in the foreground when this receiver gets a broadcast, but only if the
 * stored PREF_START_ON_BOOT setting exists and reads as true; any exception is swallowed.
 */
package jp.garmerix.jaltetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.maps.util.ParcelUtils;

public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Context ctx = context.getApplicationContext();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            //PREF_START_ON_BOOTの値によってserviceの自動起動を切り替える
            if (sharedPref.contains("PREF_START_ON_BOOT") && ParcelUtils.getBooleanPref(sharedPref, "PREF_START_ON_BOOT", false)) {
                Intent serviceIntent = new Intent();
                // The service is found by its action string, limited to this app's own package.
                serviceIntent.setAction("DroggerGpsService");
                serviceIntent.setPackage(ctx.getPackageName());
                ctx.startForegroundService(serviceIntent);
            }
        }
        catch(Exception ex){
        }
    }
}
