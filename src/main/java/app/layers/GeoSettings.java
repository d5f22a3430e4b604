/*
 * Holds the coordinate-unit and geoid settings read from the default shared preferences, plus two
 * file paths derived from the context. loadPreferences fills every field and must run before
 * getJUnitValue. Until then latLonUnit is 0, so getJUnitValue returns 0.
 */
package app.layers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.config.TrackLogger;

public final class GeoSettings {

    public String dataDir;
    public String geoidFile;
    public int latLonUnit;
    public int jUnitNum;
    public boolean useJapanGeoid;

    /*
        Load the unit and geoid preferences
    */
    public final void loadPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The values are stored as strings, so a non-numeric value makes parseInt throw
        // NumberFormatException.
        latLonUnit = Integer.parseInt(prefs.getString("PREF_LATLON_UNIT", "0"));
        jUnitNum = Integer.parseInt(prefs.getString("PREF_JUNIT_NUM", "1"));
        useJapanGeoid = prefs.getBoolean("PREF_USE_JPN_GEOID", false);
        // pre-calculate file paths
        dataDir = GeoidGrid.getDataFilePath(context);
        String localDir = TrackLogger.getLogDirectory(context);
        // This is plain concatenation, so the log directory string must end with a separator for
        // the file to sit inside it.
        geoidFile = localDir + "jgeoid.bin";
    }

    public final int getJUnitValue() {
        if (latLonUnit == 3) {
            return jUnitNum;
        } else if (latLonUnit == 2) {
            return 100;
        } else {
            return 0;
        }
    }
}
