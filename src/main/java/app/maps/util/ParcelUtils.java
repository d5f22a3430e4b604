/*
 * Static helpers for a map and track-logging app, sharing no state except the feature caches. The
 * map-state pair keeps Parcelables in a nested "map_state" Bundle, and copyMapOptions moves
 * selected entries between option Bundles. The Parcel writers emit fields as a header int, an
 * optional length int that is filled in afterwards, and then the payload. For GPX files,
 * loadOrCreateGpx fills a caller's StringBuilder and returns the target file, the caller appends
 * its points, and writeGpxFile then closes the document and overwrites the file. The rest read
 * typed values from SharedPreferences and resolve theme easing attributes.
 */
package app.maps.util;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.preference.EditTextPreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import androidx.core.graphics.PathParser;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.google.android.material.resources.MaterialAttributes;

import util.NumberParser;
import app.config.TrackLogger;
import app.gnss.NavState;
import app.gpx.GpxDocument;
import app.preference.EditTextBindListener;

public abstract class ParcelUtils {

    /**
     * Each array holds Android attribute ids, one per entry; a position in an array identifies one
     * attribute, so inserting or reordering entries changes which index names which attribute.
     */
    public static final int[] animatorAttrs = new int[] {
            android.R.attr.name,
            android.R.attr.animation
    };

    public static final int[] vectorDrawableAttrs = new int[] {
            android.R.attr.name,
            android.R.attr.tint,
            android.R.attr.height,
            android.R.attr.width,
            android.R.attr.alpha,
            android.R.attr.autoMirrored,
            android.R.attr.tintMode,
            android.R.attr.viewportWidth,
            android.R.attr.viewportHeight
    };

    public static final int[] groupAttrs = new int[] {
            android.R.attr.name,
            android.R.attr.pivotX,
            android.R.attr.pivotY,
            android.R.attr.scaleX,
            android.R.attr.scaleY,
            android.R.attr.rotation,
            android.R.attr.translateX,
            android.R.attr.translateY
    };

    public static final int[] pathAttrs = new int[] {
            android.R.attr.name,
            android.R.attr.fillColor,
            android.R.attr.pathData,
            android.R.attr.strokeColor,
            android.R.attr.strokeWidth,
            android.R.attr.trimPathStart,
            android.R.attr.trimPathEnd,
            android.R.attr.trimPathOffset,
            android.R.attr.strokeLineCap,
            android.R.attr.strokeLineJoin,
            android.R.attr.strokeMiterLimit,
            android.R.attr.strokeAlpha,
            android.R.attr.fillAlpha,
            android.R.attr.fillType
    };

    public static final int[] clipPathAttrs = new int[] {
            android.R.attr.name,
            android.R.attr.pathData,
            android.R.attr.fillType
    };

    public static final int[] drawableAttrs = new int[] {
            android.R.attr.drawable
    };

    /**
     * The class loader is set on the outer Bundle before getBundle so the nested Bundle's
     * Parcelables can be rebuilt with this app's classes. A missing nested Bundle is created, and
     * it is written back in every case.
     */
    public static void putMapStateParcelable(Bundle bundle, String key, Parcelable value) {
        ClassLoader classLoader = ParcelUtils.class.getClassLoader();
        checkNotNull(classLoader);
        bundle.setClassLoader(classLoader);
        Bundle mapState = bundle.getBundle("map_state");
        if (mapState == null) {
            mapState = new Bundle();
        }

        mapState.setClassLoader(classLoader);
        mapState.putParcelable(key, value);
        bundle.putBundle("map_state", mapState);
    }

    /**
     * Returns null when the Bundle has no "map_state" entry or that entry lacks the key.
     */
    public static Parcelable getMapStateParcelable(Bundle bundle, String key) {
        ClassLoader classLoader = ParcelUtils.class.getClassLoader();
        checkNotNull(classLoader);
        bundle.setClassLoader(classLoader);
        Bundle mapState = bundle.getBundle("map_state");
        if (mapState == null) {
            return null;
        }
        mapState.setClassLoader(classLoader);
        return mapState.getParcelable(key);
    }

    /**
     * Either Bundle being null makes this a no-op. Only keys present in from are copied, so
     * entries already in to for absent keys are kept.
     */
    public static void copyMapOptions(Bundle from, Bundle to) {
        if (from == null || to == null) return;
        // Map state.
        Parcelable stateValue = getMapStateParcelable(from, "MapOptions");
        if (stateValue != null) {
            putMapStateParcelable(to, "MapOptions", stateValue);
        }
        stateValue = getMapStateParcelable(from, "StreetViewPanoramaOptions");
        if (stateValue != null) {
            putMapStateParcelable(to, "StreetViewPanoramaOptions", stateValue);
        }
        stateValue = getMapStateParcelable(from, "camera");
        if (stateValue != null) {
            putMapStateParcelable(to, "camera", stateValue);
        }
        if (from.containsKey("position")) {
            to.putString("position", from.getString("position"));
        }

        // Wearable state.
        if (from.containsKey("com.google.android.wearable.compat.extra.LOWBIT_AMBIENT")) {
            // Pass the value of LOWBIT_AMBIENT along into the new options.
            to.putBoolean("com.google.android.wearable.compat.extra.LOWBIT_AMBIENT",
                    from.getBoolean("com.google.android.wearable.compat.extra.LOWBIT_AMBIENT", false));
        }
    }

    /**
     * A null value writes nothing at all, so the field id does not appear in the parcel.
     */
    public static void writeParcelable(Parcel parcel, int fieldId, Parcelable value, int flags) {
        if (value == null) {
            return;
        }
        int start = beginObjectHeader(parcel, fieldId);
        value.writeToParcel(parcel, flags);
        finishObjectHeader(parcel, start);
    }

    public static void writeString(Parcel parcel, int fieldId, String value) {
        if (value == null) {
            return;
        }
        int header = beginObjectHeader(parcel, fieldId);
        parcel.writeString(value);
        finishObjectHeader(parcel, header);
    }

    /**
     * Writes the element count, then per element 0 for null or a length int followed by the
     * element's bytes.
     */
    public static void writeParcelableArray(
            Parcel parcel, int fieldId, Parcelable[] array, int parcelableFlags) {
        if (array == null) {
            return;
        }
        int start = beginObjectHeader(parcel, fieldId);
        int N = array.length;
        parcel.writeInt(N);
        for (Parcelable item : array) {
            if (item == null) {
                parcel.writeInt(0);
            } else {
                // The 1 written here is a placeholder that is overwritten below with the element's
                // byte length. For example, if startPosition is 40 and endPosition is 64, the int
                // at sizePosition becomes 24 and the position returns to 64.
                int sizePosition = parcel.dataPosition();
                parcel.writeInt(1);
                int startPosition = parcel.dataPosition();
                item.writeToParcel(parcel, parcelableFlags);
                int endPosition = parcel.dataPosition();
                parcel.setDataPosition(sizePosition);
                parcel.writeInt(endPosition - startPosition);
                parcel.setDataPosition(endPosition);
            }
        }
        finishObjectHeader(parcel, start);
    }

    /**
     * Same layout as writeParcelableArray, but every element is written with flags 0. An element
     * that is not a Parcelable makes the cast throw ClassCastException.
     */
    public static void writeParcelableList(
            Parcel parcel, int fieldId, List list) {
        if (list == null) {
            return;
        }
        int start = beginObjectHeader(parcel, fieldId);
        int domainCount = list.size();
        parcel.writeInt(domainCount);
        for (int i = 0; i < domainCount; ++i) {
            Parcelable integer = (Parcelable)list.get(i);
            if (integer == null) {
                parcel.writeInt(0);
            } else {
                int sizePosition = parcel.dataPosition();
                parcel.writeInt(1);
                int startPosition = parcel.dataPosition();
                integer.writeToParcel(parcel, 0);
                int endPosition = parcel.dataPosition();
                parcel.setDataPosition(sizePosition);
                parcel.writeInt(endPosition - startPosition);
                parcel.setDataPosition(endPosition);
            }
        }
        finishObjectHeader(parcel, start);
    }
    /**
     * The header int puts 0xFFFF in the upper half and the field id in the lower half, so a
     * fieldId above 0xFFFF loses its high bits. The second int is a zero length placeholder. The
     * returned position must be passed to finishObjectHeader after the payload is written.
     */
    public static int beginObjectHeader(Parcel parcel, int fieldId) {
        parcel.writeInt(0xFFFF0000 | fieldId);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * Backpatches the length placeholder 4 bytes before start with the payload size. For example,
     * start 8 and end 20 write 12 at offset 4, then the position goes back to 20 so writing can
     * continue.
     */
    public static void finishObjectHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /**
     * Packs the payload byte count into the upper 16 bits. For example, fieldId 3 with payload 4
     * gives 0x00040003; a fieldId above 0xFFFF would overlap the payload bits.
     */
    public static void writeCompactHeader(Parcel parcel, int fieldId, int payload) {
        parcel.writeInt(fieldId | (payload << 16));
    }

    /**
     * String.valueOf turns a null message into the text "null".
     */
    public static void checkArgument(String message, boolean expr) {
        if (!expr) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    /**
     * A thread without a Looper still gets a readable message, because its name part is replaced
     * by "null current looper".
     */
    public static void checkOnLooperThread(android.os.Handler provider) {
        Looper myLooper = Looper.myLooper();
        if (myLooper != provider.getLooper()) {
            String myLooperDebugString = myLooper != null
                    ? myLooper.getThread().getName() : "null current looper";

            throw new IllegalStateException("Must be called on " +
                    provider.getLooper().getThread().getName() +
                    " thread, but got " + myLooperDebugString + ".");
        }
    }

    /**
     * Rejects both null and "".
     */
    public static void checkNotEmpty(String string) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
    }
    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
    }

    public static void checkNotNullWithMessage(Object reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
    }

    /**
     * Null until isWatchDevice first fills them; after that they hold the feature results for the
     * life of the process.
     */
    public static Boolean isWatchCache;
    public static Boolean isCnGoogleCache;

    public static Boolean cachedFlagOne;

    public static Boolean cachedFlagTwo;

    public static String cachedText;


    public static void writeFloatObject(Parcel parcel, int fieldId, Float value) {
        if (value == null) {
            return;
        }
        // Payload 4 is the byte size of the float that follows, so no separate length int is
        // written.
        writeCompactHeader(parcel, fieldId, 4);
        parcel.writeFloat(value);
    }

    public static void writeIBinder(Parcel parcel, int fieldId, IBinder value) {
        if (value == null) {
            return;
        }
        int start = beginObjectHeader(parcel, fieldId);
        parcel.writeStrongBinder(value);
        finishObjectHeader(parcel, start);
    }

    /**
     * True only for the form str(...). For example, input "path(M 0,0 L 1,1)" with str "path"
     * passes, while "path M 0,0" fails.
     */
    public static boolean isFunctionOf(String input, String str) {
        return input.startsWith(str.concat("(")) && input.endsWith(")");
    }

    /**
     * An empty name produces the current date in java.sql.Date's yyyy-mm-dd form followed by
     * "_way-point.gpx". Any other name is followed by "_wpt.gpx". The directory string is
     * concatenated without adding a separator.
     */
    public static String getGpxFilePath(Context context, String name) {
        if(name.equals("")) {
            Date date = new Date(System.currentTimeMillis());
            return TrackLogger.getLogDirectory(context) + date.toString() + "_way-point.gpx";
        }
        return TrackLogger.getLogDirectory(context) + name + "_wpt.gpx";

    }

    public static File loadOrCreateGpx(Context context, StringBuilder sb, NavState navState) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isCheckBasePos = sharedPreferences.getBoolean("WP_IS_CHECK_BASEPOS", false);
        // The target is always the empty-name (dated) path, and it is returned whatever branch
        // runs below.
        File file2 = new File(getGpxFilePath(context, ""));
        boolean fileExists = file2.exists();
        // Positions are compared only when the file exists and the WP_IS_CHECK_BASEPOS preference
        // is true. A load or comparison failure leaves flag false, so the file is archived just as
        // when the positions differ.
        if (fileExists && isCheckBasePos) {
            GpxDocument temporaryDocument = new GpxDocument();
            boolean flag = false;
            try {
                temporaryDocument.loadFile(file2.getPath(), false);
                if (temporaryDocument.samePositions(navState)) {
                    flag = true;
                }
            } catch (Exception e) {

            }
            if (!flag) {
                // Archive the existing file under a timestamped name and start a new one.
                Calendar calendar = Calendar.getInstance();
                // Calendar field 1 is YEAR, 2 is the zero-based MONTH (hence + 1) and 5 is
                // DAY_OF_MONTH.
                String format = String.format("%04d/%02d/%02d", calendar.get(1), calendar.get(2) + 1, calendar.get(5));
                Calendar calendar2 = Calendar.getInstance();
                // Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, giving
                // "yyyy/MM/dd_HH:mm:ss".
                String format2 = String.format("%s_%02d:%02d:%02d", format, calendar2.get(11), calendar2.get(12), calendar2.get(13));
                // The slashes and colons are replaced with dashes so the timestamp forms a single
                // file-name part.
                File file3 = new File(getGpxFilePath(context, format2.replace(":", "-").replace("/", "-")));
                file2.renameTo(file3);
                fileExists = false;
            }
        }
        if (fileExists) {
            // Copy the existing content without its closing tag so more points can be appended.
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(file2));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    } else if (!readLine.equals("</gpx>")) {
                        sb.append(readLine);
                        sb.append("\r\n");
                    }
                }
                bufferedReader.close();
            } catch (IOException e) {

            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // A new document starts with the XML declaration and the header from
        // GpxDocument.gpxHeader, so writeGpxFile's closing tag completes it.
        if (!fileExists) {
            sb.append("<?xml version='1.0' encoding='utf-8' ?>\n");
            sb.append(GpxDocument.gpxHeader(context, "gpx"));
        }
        return file2;
    }





    /**
     * Each set entry is read as hex after NumberParser.normalize, and only entries with bit 15 set
     * contribute their low 15 bits. For example, "8005" decodes to 0x8005 and adds 5. A malformed
     * entry throws NumberFormatException.
     */
    public static int getFlagBitsPref(SharedPreferences prefs, String key) {
        int flags = 0;
        if (prefs.contains(key)) {
            int val;
            Set<String> flagIds = prefs.getStringSet(key, null);
            if (flagIds != null && flagIds.size() > 0) {
                for (String id : flagIds) {
                    val = Integer.decode("0x" + NumberParser.normalize(id).trim());
                    if ((val & 32768) > 0) {
                        flags |= 32767 & val;
                    }
                }
            }
        }
        return flags;
    }

    /**
     * Type 16 is TypedValue.TYPE_INT_DEC, so only a resolved decimal-integer attribute is used;
     * anything else returns i2.
     */
    public static int getThemeInt(Context context, int i, int i2) {
        TypedValue attributeData = MaterialAttributes.resolve(context, i);
        return (attributeData == null || attributeData.type != 16) ? i2 : attributeData.data;
    }

    /**
     * Float.parseFloat trims surrounding whitespace, so "0.2, 0" style lists parse. Values outside
     * 0 to 1 inclusive, such as 1.2, throw.
     */
    public static float parseControlPoint(String[] strArr, int index) {
        float parseFloat = Float.parseFloat(strArr[index]);
        if (parseFloat < 0.0f || parseFloat > 1.0f) {
            throw new IllegalArgumentException("Motion easing control point value must be between 0 and 1; instead got: " + parseFloat);
        }
        return parseFloat;
    }

    public static String escapeXml(String value) {
        // & is replaced first so the ampersands of the entities added afterwards are not escaped
        // again. For example, "a<b&c" becomes "a&lt;b&amp;c"; quotes pass through unchanged.
        return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    public static String getFirstElementText(Element element, String name) {
        NodeList elementsByTagName = element.getElementsByTagName(name);
        // Takes the first matching descendant in document order, or "" when there is none.
        return (elementsByTagName != null && elementsByTagName.getLength() >= 1) ? elementsByTagName.item(0).getTextContent() : "";
    }

    /**
     * The value is stored as a string. An absent key returns def, but a present value that fails
     * to parse returns 0, not def: "abc" gives 0.
     */
    public static int getIntPref(SharedPreferences prefs, String key, int def) {
        int val;
        if (prefs.contains(key)) {
            String defaultValue = "0";
            try {
                defaultValue = Integer.toString(def);
            } catch (Exception temp) {

            }
            String valueStr = prefs.getString(key, defaultValue);
            try {
                val = Integer.parseInt(valueStr);
            } catch (Exception temp) {
                val = 0;
            }
        } else {
            val = def;
        }
        return val;
    }

    /**
     * Any failure, including a non-string stored value or unparsable text, yields 0.0, which is
     * also the result for an absent key.
     */
    public static double getDoublePref(SharedPreferences prefs, String key) {
        double val = 0.0d;
        try {
            if (prefs.contains(key)) {
                String defaultValue = "0";
                try {
                    defaultValue = Double.toString(0.0d);
                } catch (Exception temp) {

                }
                val = Double.parseDouble(prefs.getString(key, defaultValue));
            }
        } catch (Exception temp) {

        }
        return val;
    }

    /**
     * Appends the closing tag to the caller's builder, so calling this twice with the same builder
     * writes the tag twice. The file is overwritten, not appended to, and write errors are
     * swallowed.
     */
    public static void writeGpxFile(File file, StringBuilder sb) {
        FileWriter fileWriter = null;
        try {
            sb.append("</gpx>\r\n");
            fileWriter = new FileWriter(file, false);
            fileWriter.write(sb.toString());
        } catch (IOException e) {

        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {

                }
            }
        }

    }

    public static boolean getBooleanPref(SharedPreferences prefs, String key, boolean def) {
        return prefs.contains(key) ? prefs.getBoolean(key, def) : def;
    }

    public static String getStringPref(SharedPreferences prefs, String key, String def) {
        return prefs.contains(key) ? prefs.getString(key, def) : def;
    }

    /**
     * Entries with bit 15 set are skipped. Values above 0xFFFF go to the upper half of the result,
     * the rest to the lower half. For example, "10003" and "0004" give (3 << 16) | 4 = 0x30004.
     */
    public static int getPackedIntSetPref(SharedPreferences prefs, String key) {
        int flags = 0;
        int showFlags = 0;
        if (prefs.contains(key)) {
            Set<String> flagIds = prefs.getStringSet(key, null);
            if (flagIds != null && flagIds.size() > 0) {
                for (String id : flagIds) {
                    int val = Integer.decode("0x" + NumberParser.normalize(id).trim());
                    if ((val & 32768) > 0) {
                        continue;
                    }
                    if (val > 65535) {
                        showFlags |= val & 65535;
                    } else {
                        flags |= val & 65535;
                    }
                }
            }
        }
        return flags | (showFlags << 16);
    }

    public static boolean isWatchDevice(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Feature lookups are cached in static fields for the life of the process. The result is
        // true only on a watch with the "cn.google" feature and an API level of at least 30.
        if (isWatchCache == null) {
            isWatchCache = packageManager.hasSystemFeature("android.hardware.type.watch");
        }
        isWatchCache.booleanValue();
        if (isCnGoogleCache == null) {
            isCnGoogleCache = context.getPackageManager().hasSystemFeature("cn.google");
        }
        return isWatchCache && isCnGoogleCache && Build.VERSION.SDK_INT >= 30;
    }

    public static TimeInterpolator resolveMotionEasing(Context context, int attrResId, Interpolator defaultInterpolator) {
        TypedValue easingValue = new TypedValue();
        // An attribute that is not in the theme falls back to defaultInterpolator rather than
        // throwing.
        if (!context.getTheme().resolveAttribute(attrResId, easingValue, true)) {
            return defaultInterpolator;
        }
        String easingType;
        // Type 3 is TypedValue.TYPE_STRING. Other string values, which are not in either function
        // form, are loaded below as an interpolator resource through resourceId.
        if (easingValue.type == 3) {
            easingType = String.valueOf(easingValue.string);
            if (isFunctionOf(easingType, "cubic-bezier") || isFunctionOf(easingType, "path")) {
                if (isFunctionOf(easingType, "cubic-bezier")) {
                    // Strips "cubic-bezier(" and the closing ")" before splitting. For example,
                    // "cubic-bezier(0.2,0,0,1)" yields four points, each checked to lie within 0
                    // to 1.
                    String[] bezierControlPoints = easingType.substring("cubic-bezier".length() + 1, easingType.length() - 1).split(",");
                    if (bezierControlPoints.length == 4) {
                        return PathInterpolatorCompat.create(parseControlPoint(bezierControlPoints, 0), parseControlPoint(bezierControlPoints, 1), parseControlPoint(bezierControlPoints, 2), parseControlPoint(bezierControlPoints, 3));
                    }
                    throw new IllegalArgumentException("Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: " + bezierControlPoints.length);
                } else if (isFunctionOf(easingType, "path")) {
                    // The text inside "path(...)" is parsed as SVG-style path data.
                    return PathInterpolatorCompat.create(PathParser.createPathFromPathData(easingType.substring("path".length() + 1, easingType.length() - 1)));
                } else {
                    throw new IllegalArgumentException("Invalid motion easing type: ".concat(easingType));
                }
            }
            return AnimationUtils.loadInterpolator(context, easingValue.resourceId);
        }
        // Any non-string attribute type ends here and throws.
        easingType = "Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes.";
        throw new IllegalArgumentException(easingType);
    }

    /**
     * Each applyEditorStyle method installs a new EditTextBindListener built with its own numeric
     * code and a null second argument.
     */
    public static void applyEditorStyle21(EditTextPreference editTextPreference) {
        editTextPreference.setOnBindEditTextListener(new EditTextBindListener(21, null));
    }

    public static void applyEditorStyle22(EditTextPreference editTextPreference) {
        editTextPreference.setOnBindEditTextListener(new EditTextBindListener(22, null));
    }

    public static void applyEditorStyle24(EditTextPreference editTextPreference) {
        editTextPreference.setOnBindEditTextListener(new EditTextBindListener(24, null));
    }
}
