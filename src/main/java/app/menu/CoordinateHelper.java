/*
 * Bundles several unrelated helpers into one class: the constructor picks a type and fills four
 * untyped slots, primary, secondary, tertiary and extra, with that type's objects. Type 0 adapts a
 * framework ActionMode.Callback to the appcompat callback and caches mode and menu wrappers. Type
 * 7 forwards to a GoogleMap, and type 2 keeps a node-to-dependencies map for topologicalVisit.
 * Type 8 collects animators, type 9 formats coordinates and reads geoid heights per GeoSettings,
 * and type 4 is a cancel listener. Methods cast the slots without checking type, so each must be
 * called only on a helper built for it.
 */
package app.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.SupportActionModeWrapper;
import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.collection.SimpleArrayMap;
import androidx.constraintlayout.core.SolverVariable;
import androidx.core.internal.view.SupportMenu;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.os.CancellationSignal;
import androidx.core.util.Pools;
import androidx.core.util.Preconditions;
import androidx.emoji2.text.flatbuffer.MetadataItem;
import androidx.emoji2.text.flatbuffer.MetadataList;

import app.gnss.GnssDataParser;
import app.gpx.Waypoint;
import app.layers.GaussKrugerProjection;
import app.layers.GeoSettings;
import app.layers.GeoidGrid;
import app.layers.LatLonToUtm;
import app.ui3.MultiCallbackHandler;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;

import e.ConfigHolder;

import util.NumberParser;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class CoordinateHelper implements androidx.appcompat.view.ActionMode.Callback, CancellationSignal.OnCancelListener {

    /**
     * Only clear2 branches on this field; every other method assumes the layout of its own type.
     */
    public final int type;

    // The meaning of these slots depends on the type chosen by the constructor.
    public Object primary;
    public Object secondary;
    public Object tertiary;
    public Object extra;

    /**
     * Type 7 wraps a GoogleMap. Both maps are created before the null check, so a null map
     * fails with them already allocated.
     */
    public CoordinateHelper(GoogleMap googleMap) {
        this.type = 7;
        this.secondary = new HashMap();
        this.tertiary = new HashMap();
        if (googleMap == null) {
            throw new NullPointerException("null reference");
        }
        this.primary = googleMap;
    }

    public CoordinateHelper(Waypoint waypoint) {
        this.type = 10;
        extra = waypoint;
        primary = "";
        secondary = "";
        tertiary = "";
    }

    /**
     * Types 2, 6, 8 and 9 get their own layouts; any other number gets three pools of 256 and a
     * 32-element SolverVariable array.
     */
    public CoordinateHelper(int type) {
        this.type = type;
        switch (type) {
            // Type 2: extra maps each node to its dependency list, which topologicalVisit walks
            // and clear2 returns to the pool of at most 10 lists.
            case 2:
                primary = new Pools.SimplePool(10);
                extra = new SimpleArrayMap();
                tertiary = new ArrayList();
                secondary = new HashSet();
                return;
            // default is listed before cases 6, 8 and 9, but a switch matches by value, so those
            // numbers still reach their own branches.
            default:
                primary = new Pools.SimplePool(256);
                secondary = new Pools.SimplePool(256);
                tertiary = new Pools.SimplePool(256);
                extra = new SolverVariable[32];
                return;
            case 6:
                primary = new ArrayMap();
                secondary = new SparseArray();
                tertiary = new LongSparseArray();
                extra = new ArrayMap();
                return;
            case 8:
                tertiary = new ArrayList();
                primary = null;
                secondary = null;
                extra = new AnimatorListenerAdapter() { };
                return;
            // Type 9: secondary is the single result object that computeCoordinates rewrites;
            // primary and tertiary stay null until computeCoordinates or initGeoid fill them.
            case 9:
                primary = null;
                secondary = new MultiCallbackHandler(20, null);
                tertiary = null;
                extra = new GeoSettings();
                return;
        }
    }

    public CoordinateHelper(ConfigHolder configHolder, String[] names, HashMap map) {
        this.type = 11;
        primary = configHolder;
        secondary = map;
        tertiary = null;
        extra = names;
    }

    public CoordinateHelper(Typeface typeface, MetadataList metadataList) {
        this.type = 3;
        extra = typeface;
        primary = metadataList;
        // The emoji lookup tree is the library's own (MetadataRepo); it is not built here.
        tertiary = null;
        // Two chars per item, because Character.toChars writes one char for a Basic Multilingual
        // Plane code point and a surrogate pair otherwise. Example: three items give 6 chars; an
        // item 1 starting with U+1F600 fills indexes 2 and 3.
        secondary = new char[((MetadataList) primary).listLength() * 2];
        int count = ((MetadataList) primary).listLength();
        for (int i = 0; i < count; i++) {
            MetadataItem metadata = ((MetadataList) primary).list(i);
            Character.toChars(metadata.codepoints(0), (char[]) secondary, i * 2);
            int maxLength = metadata.codepointsLength();
            Preconditions.checkArgument(maxLength > 0, "invalid metadata codepoint length");
        }
    }

    /**
     * Type 0: primary receives every event, secondary is the context for new wrappers, tertiary
     * lists the SupportActionModeWrapper objects, and extra maps support menus to their
     * MenuWrapperICS.
     */
    public CoordinateHelper(Context context, ActionMode.Callback callback) {
        this.type = 0;
        secondary = context;
        primary = callback;
        tertiary = new ArrayList();
        extra = new SimpleArrayMap();
    }

    /** Type 4: onCancel clears the view's animation, ends its transition and runs completeEffect. */
    public CoordinateHelper(View view, ViewGroup viewGroup, Runnable completeEffect, Object operation) {
        this.type = 4;
        extra = operation;
        primary = view;
        secondary = viewGroup;
        tertiary = completeEffect;
    }

    // Converts a packed DDDMMSS.s value to decimal degrees.
    public static double dmsToDegrees(double value) {
        // Casts and integer division truncate toward zero. Example: 1353045.5 gives dmsInt
        // 1350000, remainder 30 minutes, minutes 1800 seconds, secondsMinutes 486000 and lastField
        // 45.5; 487845.5 seconds divided by 3600 is about 135.512639. A negative input negates
        // every field, so the result is simply negated.
        int degrees = (int) value;
        int dmsInt = degrees / 10000 * 10000;
        int remainder = (degrees - dmsInt) / 100;
        double res = degrees / 10000;
        double minutes = (double) (remainder * 60);
        double seconds = value - (double) dmsInt;
        double secondsMinutes = (double) ((int)res * 3600);
        double lastField = seconds - (double) (remainder * 100);
        double totalSeconds = secondsMinutes + ((double) minutes) + lastField;
        return totalSeconds / 3600.0;
    }

    public static short parseNumber(String s) {
        // The degree and UTM labels from formatCoordinate, and any text containing Minutes, give
        // 0.
        if (s.indexOf("Degree") != -1 ||
                s.indexOf("Minutes") != -1 ||
                s.indexOf("UTM") != -1) {
            return 0;
        }
        int len = s.length();
        int start = -1;
        // Takes the first run of ASCII digits. Example: "JPN12" sets start to 3 and meets no later
        // non-digit, so len stays 5 and "12" is parsed; "A3-4" stops at the dash and parses "3". A
        // minus sign is never included, and a string with no digit returns 0.
        for (int i = 0; i < s.length(); i++) {
            if (start == -1 && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                start = i;
            } else if (start != -1 && (s.charAt(i) < '0' || s.charAt(i) > '9')) {
                len = i;
                break;
            }
        }
        return start != -1 ? NumberParser.parseShort(s.substring(start, len)) : (short) 0;
    }

    // Converts decimal degrees to a packed DDDMMSS.s value.
    public static double degreesToDms(double value) {
        int degrees = (int) value;
        double remainder = (value - degrees) * 60.0;
        // The bias away from zero keeps a remainder that binary rounding leaves just under a whole
        // minute from truncating to the minute below.
        if (value < 0.0) {
            remainder += 0 - 1.0E-10;
        } else {
            remainder += 1.0E-10;
        }
        int minutes = (int) remainder;
        // Example: 135.5126388889 gives remainder about 30.758333, so 30 minutes and about 45.5
        // seconds, packed as 1350000 + 3000 + 45.5 = 1353045.5, which dmsToDegrees turns back.
        return (degrees * 10000) + (minutes * 100) + ((remainder - (double) minutes) * 60.0);
    }

    public static String toDmsString(double value) {
        // The sign comes from value itself, so -0.5 still prints a minus although its degree part
        // is 0.
        int degrees = (int) value;
        double minutes = (value - degrees) * 60.0;
        if (value < 0.0)
            minutes += (0 - 1E-10);
        else
            minutes += 1E-10;
        int minutesInt = (int) minutes;
        double seconds = (minutes - minutesInt) * 60.0;
        int secondsInt = (int) seconds;
        double diff = seconds - secondsInt;
        String sign = "";
        if (value < 0.0) {
            sign = "-";
        }
        // substring(1) drops the leading digit so the four-place fraction follows the whole
        // seconds. Example: 35.6895 gives 35, 41 and 22 with fraction "0.2000", printed as
        // 35°41’22.2000”.
        String fraction = String.format("%.4f", Math.abs(diff));
        Object[] args = new Object[5];
        args[0] = sign;
        int absValue = Math.abs(degrees);
        args[1] = absValue;
        absValue = Math.abs(minutesInt);
        args[2] = absValue;
        absValue = Math.abs(secondsInt);
        args[3] = absValue;
        args[4] = fraction.substring(1);
        return String.format("%s%01d°%02d’%02d%s”", args);
    }

    /**
     * Any i other than 0, 1 and 2 yields JPN with zone i2, which parseNumber reads back as a
     * number.
     */
    public static String formatCoordinate(String str, int i, int i2) {
        switch (i) {
            case 0:
                return "Degree";
            case 1:
                return "DMS";
            case 2:
                return "UTM" + str;
            default:
                return String.format("JPN%d", Integer.valueOf(i2));
        }
    }

    /**
     * The appcompat mode maps to its cached wrapper, but each click builds a new
     * MenuItemWrapperICS, and the item must be a SupportMenuItem for the cast to succeed.
     */
    @Override
    public final boolean onActionItemClicked(androidx.appcompat.view.ActionMode actionMode, MenuItem menuItem) {
        ActionMode.Callback callback = (ActionMode.Callback) primary;
        return callback.onActionItemClicked(getActionModeWrapper(actionMode), new MenuItemWrapperICS((Context) secondary, (SupportMenuItem) menuItem));
    }

    /**
     * Prepare and create share the cached MenuWrapperICS, so the framework callback sees the same
     * Menu object in both.
     */
    @Override
    public final boolean onPrepareActionMode(androidx.appcompat.view.ActionMode actionMode, Menu menuModel) {
        ActionMode.Callback callback = (ActionMode.Callback) primary;
        return callback.onPrepareActionMode(getActionModeWrapper(actionMode), getMenuWrapper(menuModel));
    }

    @Override
    public final void onDestroyActionMode(androidx.appcompat.view.ActionMode actionMode) {
        ActionMode.Callback callback = (ActionMode.Callback) primary;
        callback.onDestroyActionMode(getActionModeWrapper(actionMode));
    }

    @Override
    public final boolean onCreateActionMode(androidx.appcompat.view.ActionMode actionMode, Menu menuModel) {
        ActionMode.Callback callback = (ActionMode.Callback) primary;
        return callback.onCreateActionMode(getActionModeWrapper(actionMode), getMenuWrapper(menuModel));
    }

    @Override
    public final void onCancel() {
        ((View) primary).clearAnimation();
        ((ViewGroup) secondary).endViewTransition((View) primary);
        ((Runnable) tertiary).run();
    }

    public final void addAnimator(int[] states, ValueAnimator valueAnimator) {
        Pair<int[], ValueAnimator> stateAnimator = new Pair<>(states, valueAnimator);
        valueAnimator.addListener((Animator.AnimatorListener)extra);
        ((ArrayList) tertiary).add(stateAnimator);
    }

    /**
     * Example: ellipsoid height 100.0 and geoid height 36.7 give a height above the geoid of 63.3.
     * The parser keeps the ellipsoidal height in altitude and the height above the geoid in
     * ellipsoidHeight. With no grid, or the 999.0 marker, this returns false and changes nothing.
     */
    public final boolean applyGeoidCorrection(GnssDataParser fix) {
        double geoidHeight;
        // 999.0 means that no geoid height is available.
        if (((GeoidGrid) tertiary) == null || (geoidHeight = ((GeoidGrid) tertiary).getGeoidHeight(fix.latitude, fix.longitude)) == 999.0) {
            return false;
        }
        fix.ellipsoidHeight = fix.altitude - geoidHeight;
        return true;
    }

    /**
     * Type 2 clears each list and returns it to the pool, then empties the map. Every other type
     * clears the map.
     */
    public final void clear2() {
        switch (type) {
            case 2:
                // Each list is emptied before release, so a reused list starts empty.
                // SimplePool.release keeps at most 10 lists and drops the rest; the map is cleared
                // only after the loop.
                int size = ((SimpleArrayMap) extra).size();
                for (int i = 0; i < size; i++) {
                    ArrayList arrayList = (ArrayList) ((SimpleArrayMap) extra).valueAt(i);
                    if (arrayList != null) {
                        arrayList.clear();
                        ((Pools.SimplePool) primary).release(arrayList);
                    }
                }
                ((SimpleArrayMap) extra).clear();
                return;
            default:
                ((GoogleMap) primary).clear();
        }
    }

    /**
     * Depth-first post-order visit: arrayList collects finished nodes and hashSet holds the
     * current path. Example: with A depending on B and B on C, visiting A appends C, B, then A; if
     * C also depended on A, meeting A while it is still in hashSet throws.
     */
    public final void topologicalVisit(Object obj, ArrayList arrayList, HashSet hashSet) {
        if (arrayList.contains(obj)) {
            return;
        }
        if (hashSet.contains(obj)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        hashSet.add(obj);
        ArrayList arrayList2 = (ArrayList) ((SimpleArrayMap) extra).getOrDefault(obj, null);
        if (arrayList2 != null) {
            int size = arrayList2.size();
            for (int i = 0; i < size; i++) {
                topologicalVisit(arrayList2.get(i), arrayList, hashSet);
            }
        }
        // Removing the node once its dependencies are done lets a node reached along two paths
        // pass: the second visit finds it in arrayList and returns early.
        hashSet.remove(obj);
        arrayList.add(obj);
    }

    /**
     * Matching is by identity against the tag, so one mode keeps the same wrapper through create,
     * prepare, click and destroy; a miss creates, tags and caches a new wrapper.
     */
    public final SupportActionModeWrapper getActionModeWrapper(androidx.appcompat.view.ActionMode actionMode) {
        int size = ((ArrayList) tertiary).size();
        for (int i = 0; i < size; i++) {
            SupportActionModeWrapper actionModeWrapper = (SupportActionModeWrapper) ((ArrayList) tertiary).get(i);
            if (actionModeWrapper != null && actionModeWrapper.getTag() == actionMode) {
                return actionModeWrapper;
            }
        }
        SupportActionModeWrapper actionModeWrapper2 = new SupportActionModeWrapper((Context) secondary, actionMode);
        actionModeWrapper2.setTag(actionMode);
        ((ArrayList) tertiary).add(actionModeWrapper2);
        return actionModeWrapper2;
    }

    public final CameraPosition getCameraPosition() {
        return ((GoogleMap) primary).getCameraPosition();
    }

    public final MultiCallbackHandler computeCoordinates(double lat, double lon) {
        double[] dArrToPlane = null;
        // Unit 0 gives nine-place degrees, 1 DMS strings, 2 UTM easting and northing to three
        // places, and 3 plane coordinates for zone jUnitNum; any other unit leaves the previous
        // strings in place.
        switch (((GeoSettings)extra).latLonUnit) {
            case 0:
                Object[] latObj = new Object[1];
                latObj[0] = lat;
                ((MultiCallbackHandler) secondary).payload = String.format("%.9f", latObj);
                Object[] lonObj = new Object[1];
                lonObj[0] = lon;
                ((MultiCallbackHandler) secondary).holder = String.format("%.9f", lonObj);
                break;
            case 1:
                ((MultiCallbackHandler) secondary).payload = toDmsString(lat);
                ((MultiCallbackHandler) secondary).holder = toDmsString(lon);
                break;
            case 2:
                if (((LatLonToUtm) primary) == null) {
                    Object latLonToUtm2 = new LatLonToUtm();
                    primary = latLonToUtm2;
                }
                ((LatLonToUtm) primary).convertFromLatLon(lat, lon);
                Object[] eastObj = new Object[1];
                eastObj[0] = ((LatLonToUtm) primary).easting;
                ((MultiCallbackHandler) secondary).payload = String.format("%.3f", eastObj);
                Object[] northObj = new Object[1];
                northObj[0] = ((LatLonToUtm) primary).northing;
                ((MultiCallbackHandler) secondary).holder = String.format("%.3f", northObj);
                break;
            case 3:
                dArrToPlane = GaussKrugerProjection.toPlane(lat, lon, ((GeoSettings)extra).jUnitNum);
                break;
        }
        // Only unit 3 sets dArrToPlane: its first value goes to payload and its second to holder.
        if (dArrToPlane != null) {
            double d1 = dArrToPlane[0];
            ((MultiCallbackHandler) secondary).payload = String.format("%.4f", d1);
            double d2 = dArrToPlane[1];
            ((MultiCallbackHandler) secondary).holder = String.format("%.4f", d2);
        }
        // The same handler is returned on each call, so the next call overwrites its strings.
        // Example: unit 0 with latitude 35.6895 sets payload to "35.689500000".
        return (MultiCallbackHandler) secondary;
    }

    /**
     * Gives 0.0 with no grid; otherwise the grid value is returned as is, including 999.0, which
     * applyGeoidCorrection treats as no data.
     */
    public final double getGeoidHeight(double d, double d4) {

        GeoidGrid geoidGrid = (GeoidGrid) tertiary;
        boolean condition = geoidGrid != null && true;
        double height = 0.0;
        if (condition) {
            height = ((GeoidGrid)tertiary).getGeoidHeight(d, d4);
        }
        return height;
    }

    /**
     * One MenuWrapperICS per support menu, created on first use and kept in extra.
     */
    public final Menu getMenuWrapper(Menu menuModel) {
        Menu menu = (Menu) ((SimpleArrayMap) extra).getOrDefault(menuModel, null);
        if (menu == null) {
            menu = new MenuWrapperICS((Context) secondary, (SupportMenu) menuModel);
            ((SimpleArrayMap) extra).put(menuModel, menu);
        }
        return menu;
    }

    /**
     * The map's UI settings.
     */
    public final UiSettings getUiSettings() {
        return ((GoogleMap) primary).getUiSettings();
    }

    /**
     * Moves the camera by the update.
     */
    public final void setLocationSource(CameraUpdate cameraUpdate) {
        ((GoogleMap) primary).moveCamera(cameraUpdate);
    }

    public final void initGeoid() {
        // Reset first, so with useJapanGeoid off there is no grid: applyGeoidCorrection returns
        // false and getGeoidHeight returns 0.0.
        this.tertiary = null;
        if (((GeoSettings)extra).useJapanGeoid) {
            GeoidGrid geoidGrid = new GeoidGrid();
            geoidGrid.buffer = new byte[4];
            geoidGrid.cachedLatIndex = 0;
            geoidGrid.cachedLonIndex = 0;
            this.tertiary = geoidGrid;
        }
        if (this.tertiary != null) {
            try {
                ((GeoidGrid) tertiary).file = new RandomAccessFile(((GeoSettings)extra).dataDir, "r");
            } catch (FileNotFoundException notFound) {
                // Fall back to the alternate geoid file.
                try {
                    ((GeoidGrid) tertiary).file = new RandomAccessFile(((GeoSettings)extra).geoidFile, "r");
                    // version is static and shared by every GeoidGrid; it is set only when the
                    // fallback file opens.
                    GeoidGrid.version = "GSIGEO 2011 V2.1";
                } catch (FileNotFoundException retryException) {
                    retryException.printStackTrace();
                }
            }
        }
    }

    public final void setMapType(int mapType) {
        ((GoogleMap) primary).setMapType(mapType);
    }

    /**
     * A null listener clears the map-click listener.
     */
    public final void setOnCameraChangeListener(GoogleMap.OnMapClickListener trackSource) {
        ((GoogleMap) primary).setOnMapClickListener(trackSource);
    }

    /**
     * Same for the map long-click listener.
     */
    public final void setOnMarkerClickListener(GoogleMap.OnMapLongClickListener trackSink) {
        ((GoogleMap) primary).setOnMapLongClickListener(trackSink);
    }
}
