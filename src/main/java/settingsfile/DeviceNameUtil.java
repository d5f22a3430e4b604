/*
 * Writes and reads settings files by hand in the SharedPreferences XML form, and tracks which file
 * is current. saveSettingsAs serialises the PREF_ entries of the default preferences, and
 * loadSettingsFile parses the same tags back through one editor. Both set the current name, which
 * saveSettings reuses. parseXmlDefaults reads preference-screen defaults, and resetSettings clears
 * stored values.
 */
package settingsfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import androidx.preference.PreferenceManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.config.TrackLogger;
import app.maps.util.ParcelUtils;

/**
 * Settings files: the receiver/app settings (the "PREF_" keys of the default preferences) saved to
 * and loaded from "<name>.pref" files in the log directory, in the SharedPreferences XML form
 * (&lt;map&gt; with &lt;string&gt;/&lt;boolean&gt;/&lt;int&gt;/&lt;long&gt;/&lt;float&gt;/&lt;set&gt; entries). The inspection presets
 * (test_*.xml) have the same form and come from the app's assets. The name of the file last saved
 * or loaded is kept under PREF_CURRENT_PREF_NAME ("No name" when none).
 */
public final class DeviceNameUtil {
    public static final String CURRENT_KEY = "PREF_CURRENT_PREF_NAME";
    public static final String NO_NAME = "No name";
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** Collects the android:defaultValue of every keyed preference of a settings screen. */
    public static void parseXmlDefaults(XmlResourceParser parser, HashMap map) throws Exception {
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            // Every start tag is checked, so nested preferences are found too; a later tag with
            // the same key overwrites the earlier default.
            if (event == XmlPullParser.START_TAG) {
                String key = parser.getAttributeValue(ANDROID_NS, "key");
                String value = parser.getAttributeValue(ANDROID_NS, "defaultValue");
                if (key != null && value != null) {
                    // Only the literals true and false become Boolean; every other default,
                    // numbers included, is kept as a String.
                    if (value.equals("true") || value.equals("false")) {
                        map.put(key, Boolean.valueOf(value));
                    } else {
                        map.put(key, value);
                    }
                }
            }
            event = parser.next();
        }
        parser.close();
    }

    public static String getCurrentSettingsName(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // NO_NAME is returned when nothing has been saved or loaded yet.
        return pref.getString(CURRENT_KEY, NO_NAME);
    }

    public static String settingsPath(Context context, String name) {
        // The name is appended directly to the log directory string, so the name site gives that
        // directory followed by site.pref.
        return TrackLogger.getLogDirectory(context) + name + ".pref";
    }

    /**
     * Writes the settings to the current settings file. Without a current name nothing is written;
     * the result then tells the user only when asked (showError).
     */
    public static boolean saveSettings(Context context, boolean showError) {
        String name = getCurrentSettingsName(context);
        // Both NO_NAME and an empty name count as no current file and give false without touching
        // the disk.
        if (name.equals(NO_NAME) || name.equals("")) return false;
        return saveSettingsAs(context, name);
    }

    /** Writes the settings to "<name>.pref" and makes it the current settings file. */
    public static boolean saveSettingsAs(Context context, String name) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The name is committed before the file is written, so it becomes current even when the
        // write then fails.
        pref.edit().putString(CURRENT_KEY, name).commit();
        File file = new File(settingsPath(context, name));
        try {
            File dir = file.getParentFile();
            // Missing parent directories are created, and the file is opened without append, so
            // its old contents are replaced.
            if (dir != null && !dir.exists()) dir.mkdirs();
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
            out.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
            for (Map.Entry<String, ?> e : pref.getAll().entrySet()) {
                String key = e.getKey();
                // A key containing PREF_ anywhere qualifies. CURRENT_KEY is left out, so a loaded
                // file never overrides which file is current.
                if (key.indexOf("PREF_") == -1 || key.equals(CURRENT_KEY)) continue;
                Object v = e.getValue();
                String k = ParcelUtils.escapeXml(key);
                // One element is written per type. For example, an Integer 5 under PREF_X becomes
                // an int element with name PREF_X and value 5. String values and set members are
                // escaped because they are element text. Values of any other type are skipped.
                if (v instanceof String) {
                    out.write("    <string name=\"" + k + "\">" + ParcelUtils.escapeXml((String) v) + "</string>\n");
                } else if (v instanceof Boolean) {
                    out.write("    <boolean name=\"" + k + "\" value=\"" + v + "\" />\n");
                } else if (v instanceof Integer) {
                    out.write("    <int name=\"" + k + "\" value=\"" + v + "\" />\n");
                } else if (v instanceof Long) {
                    out.write("    <long name=\"" + k + "\" value=\"" + v + "\" />\n");
                } else if (v instanceof Float) {
                    out.write("    <float name=\"" + k + "\" value=\"" + v + "\" />\n");
                } else if (v instanceof Set) {
                    out.write("    <set name=\"" + k + "\">\n");
                    for (Object o : (Set) v) out.write("        <string>" + ParcelUtils.escapeXml(String.valueOf(o)) + "</string>\n");
                    out.write("    </set>\n");
                }
            }
            out.write("</map>\n");
            out.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Removes every stored setting ("PREF_" keys) but the receiver type, which the per-model
     * defaults are chosen by; the screens put their defaults back.
     */
    public static void resetSettings(SharedPreferences pref) {
        SharedPreferences.Editor edit = pref.edit();
        // Removals go to a separate editor and apply only at commit, so the key set is not changed
        // while it is iterated. Keys without PREF_, such as licence flags, stay.
        Set<String> keys = pref.getAll().keySet();
        for (String key : keys) {
            if (key.indexOf("PREF_") != -1 && !key.equals("PREF_RECEIVER_TYPE")) edit.remove(key);
        }
        edit.commit();
    }

    /** Inspection presets: the same as loadSettingsFile. */
    public static boolean load(Context context, String name, boolean fromAssets) {
        return loadSettingsFile(context, name, fromAssets);
    }

    /**
     * Loads a settings file (a path, a bare file name in the log directory as PrefListActivity
     * returns it, or an asset name when fromAssets) over the stored settings. A file loaded from
     * a path becomes the current settings file.
     */
    public static boolean loadSettingsFile(Context context, String path, boolean fromAssets) {
        // A bare name such as site.pref becomes the log directory plus site.pref; paths containing
        // a slash, and asset names, are used as given.
        if (!fromAssets && path.indexOf('/') == -1) path = TrackLogger.getLogDirectory(context) + path;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        InputStream in = null;
        try {
            in = fromAssets ? context.getAssets().open(path) : new FileInputStream(path);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, "UTF-8");
            // All values go into one editor committed at the end, so a file that fails to parse
            // part-way changes no setting.
            SharedPreferences.Editor edit = pref.edit();
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    // The map root has no name attribute and is skipped. value is absent on string
                    // and set tags, whose content is read as text instead.
                    String key = parser.getAttributeValue(null, "name");
                    String value = parser.getAttributeValue(null, "value");
                    // Only what saveSettingsAs writes; MADOCA stays off unless the licence is held.
                    if (key != null && !key.equals(CURRENT_KEY) && key.indexOf("PREF_") != -1
                            && (!key.equals("PREF_QZSS_MADOCA") || pref.getBoolean("LIC_MADOCA", false))) {
                        // A string's value is its element text, while the numeric and boolean tags
                        // parse the value attribute; a malformed number throws, and the method
                        // returns false.
                        if (tag.equals("string")) {
                            edit.putString(key, parser.nextText());
                        } else if (tag.equals("boolean")) {
                            edit.putBoolean(key, Boolean.parseBoolean(value));
                        } else if (tag.equals("int")) {
                            edit.putInt(key, Integer.parseInt(value));
                        } else if (tag.equals("long")) {
                            edit.putLong(key, Long.parseLong(value));
                        } else if (tag.equals("float")) {
                            edit.putFloat(key, Float.parseFloat(value));
                        } else if (tag.equals("set")) {
                            // nextTag walks the child string elements and returns END_TAG at the
                            // closing set tag, which ends the loop.
                            HashSet<String> set = new HashSet<String>();
                            while (parser.nextTag() == XmlPullParser.START_TAG) set.add(parser.nextText());
                            edit.putStringSet(key, set);
                        }
                    }
                }
                event = parser.next();
            }
            // Only a file on disk becomes current; asset presets leave the current name alone.
            if (!fromAssets) {
                String name = new File(path).getName();
                int dot = name.lastIndexOf('.');
                // The last extension is cut, so site.pref gives site; a name without a dot, or one
                // whose only dot is its first character, is kept whole.
                edit.putString(CURRENT_KEY, dot > 0 ? name.substring(0, dot) : name);
            }
            // The commit result is returned, so a failed write to the preferences also reports
            // false.
            return edit.commit();
        } catch (Exception ex) {
            return false;
        } finally {
            // The stream is closed on every path, parse failures included.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}
