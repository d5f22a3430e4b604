/*
 * Holds one of several unrelated callback behaviours in a single class: each constructor sets kind
 * and fills the two untyped slots, holder and payload, with the objects that one variant needs.
 * Most methods ignore kind and cast the slots straight to the types they expect, so a method may
 * only be called on an instance built by the constructor that stored those types. onComplete,
 * onApplyWindowInsets and toString switch on kind instead. The variants include a chained
 * mock-location request, inset merging for a pager's children, a cache of availability codes,
 * emoji editing helpers, and a raw-data logging dialog that fills a shared packet from saved
 * preferences.
 */
package app.ui3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.provider.FontsContractCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.emoji2.viewsintegration.EmojiEditTextHelper;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceGroup;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.RegisterListenerMethod;
import com.google.android.gms.common.api.internal.UnregisterListenerMethod;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.MainActivity;
import jp.garmerix.jaltetor.madoca.R;

/**
 * Multi-purpose callback whose behaviour is selected by {@link #kind};
 * {@link #holder} and {@link #payload} carry the state of the selected variant.
 */
public final class MultiCallbackHandler
        implements Preference.OnPreferenceClickListener,
                   OnApplyWindowInsetsListener,
                   OnCompleteListener {

    /** Selects which variant of the callbacks runs. */
    public int kind;

    /** First payload slot. */
    public Object holder;

    /** Second payload slot. */
    public Object payload;

    /**
     * Only kind is set; the second argument is not stored, so holder and payload stay null.
     */
    public MultiCallbackHandler(int kind, Object unused) {
        this.kind = kind;
    }

    /**
     * Kind 12 stores the runnable in payload and the dialog in holder.
     */
    public MultiCallbackHandler(Runnable storage, AlertDialog dialog) {
        this.kind = 12;
        this.payload = storage;
        this.holder = dialog;
    }

    /**
     * Kind 11 keeps the register method in payload and the unregister method in holder.
     */
    public MultiCallbackHandler(RegisterListenerMethod registration, UnregisterListenerMethod call) {
        this.kind = 11;
        this.payload = registration;
        this.holder = call;
    }

    /**
     * The first argument goes to holder and the second to payload, the reverse of the constructor
     * below.
     */
    public MultiCallbackHandler(Object p1, int kind, Object p2) {
        this.kind = kind;
        this.holder = p1;
        this.payload = p2;
    }

    /**
     * The first argument goes to payload and the second to holder; onComplete builds its kind-21
     * follow-up with this one, so the parent handler lands in payload and the task in holder.
     */
    public MultiCallbackHandler(Object p1, Object p2, int kind) {
        this.kind = kind;
        this.payload = p1;
        this.holder = p2;
    }

    /**
     * Kind 15 gets two empty Rects, kinds 23 and 24 leave both slots null, and every other kind
     * gets two synchronized weak-keyed maps, which notifyListeners copies under their locks and
     * onComplete's kind 9 removes sources from.
     */
    public MultiCallbackHandler(int kind) {
        this.kind = kind;
        if (kind != 15) {
            if (kind != 23) {
                if (kind != 24) {
                    this.holder = Collections.synchronizedMap(new WeakHashMap<>());
                    this.payload = Collections.synchronizedMap(new WeakHashMap<>());
                    return;
                }
                this.holder = null;
                return;
            }
            this.holder = null;
            this.payload = null;
            return;
        }
        this.holder = new Rect();
        this.payload = new Rect();
    }

    /**
     * Kind 13 rejects a null target; holder collects the "key=value" strings that addParam adds
     * and toString prints.
     */
    public MultiCallbackHandler(Object target) {
        this.kind = 13;
        Preconditions.checkNotNull(target);
        this.payload = target;
        this.holder = new ArrayList<String>();
    }

    /**
     * Kind 14 keeps a code-to-result cache in holder and the availability checker in payload for
     * resolveErrorCode.
     */
    public MultiCallbackHandler() {
        GoogleApiAvailabilityLight checker = GoogleApiAvailabilityLight.getInstance();
        this.kind = 14;
        this.holder = new SparseIntArray();
        this.payload = checker;
    }

    /**
     * Kind 25 pairs the runnable with a flag so that startGarbageCollector starts its thread at
     * most once per instance.
     */
    public MultiCallbackHandler(Runnable runnable) {
        this.kind = 25;
        this.holder = new AtomicBoolean(false);
        this.payload = runnable;
    }

    /**
     * Kind 1 throws NullPointerException at construction for a null view rather than later.
     */
    public MultiCallbackHandler(TextView view) {
        this.kind = 1;
        Objects.requireNonNull(view);
        this.holder = view;
    }

    /**
     * Kind 0 wraps the edit text in an emoji helper, which wrapKeyListener, applyAttributes and
     * createInputConnection read from payload.
     */
    public MultiCallbackHandler(EditText editText) {
        this.kind = 0;
        this.holder = editText;
        this.payload = new EmojiEditTextHelper(editText);
    }

    /**
     * Kind 2 fills parallel arrays sized by colors; positions needs at least that many entries,
     * and a null element throws on unboxing.
     */
    public MultiCallbackHandler(ArrayList colors, ArrayList positions) {
        this.kind = 2;
        int size = colors.size();
        this.holder = new int[size];
        this.payload = new float[size];
        for (int i = 0; i < size; i++) {
            ((int[]) holder)[i] = (Integer) colors.get(i);
            ((float[]) payload)[i] = (Float) positions.get(i);
        }
    }

    /**
     * Two colors are spread over positions 0 and 1, so a start and end color give colors [start,
     * end] with stops [0.0, 1.0].
     */
    public MultiCallbackHandler(int startColor, int endColor) {
        this.kind = 2;
        this.holder = new int[]{startColor, endColor};
        this.payload = new float[]{0.0F, 1.0F};
    }

    /**
     * The center color sits at 0.5, halfway between the two ends.
     */
    public MultiCallbackHandler(int startColor, int centerColor, int endColor) {
        this.kind = 2;
        this.holder = new int[]{startColor, centerColor, endColor};
        this.payload = new float[]{0.0F, 0.5F, 1.0F};
    }

    /**
     * Kind 7 keeps a scratch Rect that onApplyWindowInsets reuses on every pass for the pager's
     * merged insets.
     */
    public MultiCallbackHandler(ViewPager pager) {
        this.kind = 7;
        this.payload = pager;
        this.holder = new Rect();
    }

    /**
     * Kind 26 keeps the source and an empty linked list.
     */
    public MultiCallbackHandler(Iterable source) {
        this.kind = 26;
        this.payload = source;
        this.holder = new LinkedList<>();
    }

    /**
     * The int argument is ignored and the result is the same as the one-argument form.
     */
    public MultiCallbackHandler(Iterable source, int unused) {
        this(source);
    }

    /**
     * Kind 16 throws NullPointerException if either inset is null, before anything is stored.
     */
    public MultiCallbackHandler(Insets start, Insets end) {
        this.kind = 16;
        Objects.requireNonNull(start);
        Objects.requireNonNull(end);
        if (!(0.0F <= 0.0F)) {
            throw new IllegalArgumentException();
        }
        this.holder = start;
        this.payload = end;
    }

    /** Shows the sum of the base value and the value typed into {@code text} with three decimals. */
    public static void calculateAndShow(String base, EditText text, TextView dest) {
        // The base is parsed first and the typed text is added to it; for base "1.5" and text
        // "0.25" the sum 1.75 is shown as "1.750", with the decimal separator of the default
        // locale.
        double raw = util.NumberParser.parseDouble(base);
        double sum = util.NumberParser.parseDouble(text.getText().toString()) + raw;
        dest.setText(String.format("%.3f", sum));
    }

    /**
     * Assumes the slots were set by the constructor that built this kind; a wrong kind leads to a
     * ClassCastException here.
     */
    @Override
    public final void onComplete(Task task) {
        // Kind 9 unregisters a completion source. Kind 21 is the follow-up that the default branch
        // chains. Any other kind sends the location held in holder as the mock location.
        switch (kind) {
            // payload is a handler whose own payload map holds the completion sources, and holder
            // is the source to drop, so a later notifyListeners no longer fails it.
            case 9:
                {
                    ((Map) ((MultiCallbackHandler) payload).payload).remove((TaskCompletionSource) holder);
                    return;
                }
            // This instance was built by the default branch, so payload is the parent handler
            // whose payload is the location client, and holder is the mock-location task.
            case 21:
                {
                    FusedLocationProviderClient client = (FusedLocationProviderClient) ((MultiCallbackHandler) payload).payload;
                    // Locations are flushed first; getResult then rethrows if the mock-location
                    // task failed.
                    client.flushLocations();
                    ((Task) holder).getResult();
                    return;
                }
            default:
                {
                    // The default branch expects the client in payload and the location in holder,
                    // and a null location throws before the client is used.
                    FusedLocationProviderClient client = (FusedLocationProviderClient) payload;
                    Location location = (Location) holder;
                    if (location == null) {
                        throw new IllegalArgumentException();
                    }
                    // The follow-up listener handles the result, so the flush runs only after
                    // setMockLocation completes.
                    Task t = client.setMockLocation(location);
                    MultiCallbackHandler followUp = new MultiCallbackHandler(this, t, 21);
                    t.addOnCompleteListener(followUp);
                    return;
                }
        }
    }

    /**
     * The long-press counterpart of a marker overlay's single tap; the map's overlays now take
     * Dispatcher as their OnItemGestureListener, so nothing is posted here.
     */
    public final boolean onTrigger(int param) {
        // Returning false leaves the long press unconsumed for other listeners.
        return false;
    }

    /**
     * Appends one entry per call in call order; a null value is written as "key=null" and
     * duplicate keys are kept.
     */
    public final void addParam(String key, Object value) {
        ((List<String>) holder).add(key + "=" + value);
    }

    /**
     * getAndSet makes the check and the flag update one atomic step, so concurrent callers start
     * at most one thread.
     */
    public final void startGarbageCollector() {
        if (((AtomicBoolean) holder).getAndSet(true)) {
            return;
        }
        Thread t = new Thread((Runnable) payload);
        t.setName("GarbageCollector");
        // Priority 1 is the lowest thread priority Java allows.
        t.setPriority(1);
        t.start();
    }

    /** The stop callback of an unidentified library operation; nothing in the app registers it. */
    public final void onStop() {
    }

    /**
     * Number key listeners are returned unchanged; any other listener, null included, is handed to
     * the emoji helper to wrap.
     */
    public final KeyListener wrapKeyListener(KeyListener existing) {
        if (!(existing instanceof NumberKeyListener)) {
            return ((EmojiEditTextHelper) payload).getKeyListener(existing);
        }
        return existing;
    }

    public final void applyAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = ((EditText) holder).getContext()
                .obtainStyledAttributes(attrs, androidx.appcompat.R.styleable.AppCompatTextView, defStyleAttr, 0);
        // The TypedArray is recycled in finally, so it is returned even if reading the attribute
        // throws.
        boolean isEnabled;
        try {
            // attribute 14 defaults to enabled when absent
            int index = androidx.appcompat.R.styleable.AppCompatTextView_emojiCompatEnabled;
            isEnabled = a.hasValue(index) ? a.getBoolean(index, true) : true;
        } finally {
            a.recycle();
        }
        ((EmojiEditTextHelper) payload).setEnabled(isEnabled);
    }

    /**
     * A null inner connection yields null without reaching the emoji helper.
     */
    public final InputConnection createInputConnection(InputConnection inner, EditorInfo outAttrs) {
        EmojiEditTextHelper support = (EmojiEditTextHelper) payload;
        if (inner == null) {
            return null;
        }
        return support.onCreateInputConnection(inner, outAttrs);
    }

    /**
     * holder must be the font callback and payload the Handler whose thread delivers the result.
     */
    public final void postResult(final android.graphics.Typeface typeface, int status) {
        final FontsContractCompat.FontRequestCallback fs = (FontsContractCompat.FontRequestCallback) holder;
        // Status 0 delivers the typeface; any other status is posted with the status code to the
        // failure path.
        if (status == 0) {
            ((Handler) payload).post(() -> fs.onTypefaceRetrieved(typeface));
        } else {
            ((Handler) payload).post(new androidx.activity.KindRunnable(this, fs, status, 3));
        }
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Only kind 7 merges insets; every other kind returns what it was given.
        switch (kind) {
            case 7:
                {
                    // The pager applies the insets to itself first; if that consumes them they are
                    // returned without reaching the children.
                    WindowInsetsCompat applied = ViewCompat.onApplyWindowInsets(view, insets);
                    if (!applied.isConsumed()) {
                        Rect bounds = (Rect) holder;
                        bounds.left = applied.getSystemWindowInsetLeft();
                        bounds.top = applied.getSystemWindowInsetTop();
                        bounds.right = applied.getSystemWindowInsetRight();
                        bounds.bottom = applied.getSystemWindowInsetBottom();
                        int childCount = ((ViewPager) payload).getChildCount();
                        // Each child gets the same insets and bounds keeps the smallest value per
                        // side; a top of 24 with children returning 24 and 0 leaves a top of 0.
                        for (int i = 0; i < childCount; i++) {
                            WindowInsetsCompat childInsets = ViewCompat
                                    .dispatchApplyWindowInsets(((ViewPager) payload).getChildAt(i), applied);
                            bounds.left = Math.min(childInsets.getSystemWindowInsetLeft(), bounds.left);
                            bounds.top = Math.min(childInsets.getSystemWindowInsetTop(), bounds.top);
                            bounds.right = Math.min(childInsets.getSystemWindowInsetRight(), bounds.right);
                            bounds.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), bounds.bottom);
                        }
                        // The replaced insets report only what every child left unconsumed.
                        applied = applied.replaceSystemWindowInsets(bounds.left, bounds.top, bounds.right, bounds.bottom);
                    }
                    return applied;
                }
            default:
                {
                    // BottomSheetBehavior's own insets listener: the behavior applies the insets
                    // itself and keeps its inset flags private, so this copy leaves the view as it is.
                    // The incoming insets are returned unchanged.
                    return insets;
                }
        }
    }

    /**
     * holder must be the antenna spinner, and the antenna values array must run parallel to its
     * items so that one index picks both.
     */
    public final void onAntennaSelected(Context ctx, View root, int selectedIndex) {
        TextView calc = (TextView) root.findViewById(R.id.edtAntennaHeight);
        EditText bottom = (EditText) root.findViewById(R.id.antennaBottom);
        EditText constant = (EditText) root.findViewById(R.id.antennaConst);
        String v = (String) ((Spinner) holder).getItemAtPosition(selectedIndex);
        if (v != null) {
            // Entries containing "Other" let the user type the constant; any other entry locks the
            // field and copies the constant from the array.
            if (v.indexOf("Other") >= 0) {
                constant.setEnabled(true);
            } else {
                constant.setEnabled(false);
                constant.setText(ctx.getResources().getStringArray(
                                R.array.allAntennaValues)[selectedIndex]);
            }
        }
        // The antenna height is recalculated after each selection as the bottom value plus the
        // constant.
        calculateAndShow(bottom.getText().toString(), constant, calc);
    }

    /**
     * The packet lives in the service's static state, so it is created once here and reused and
     * overwritten on later calls.
     */
    public final void showRawDataDialog(MainActivity activity, JalteTorLocationService svc) {
        app.config.GpsService state = JalteTorLocationService.state;
        if (state.powerConfig == null) {
            app.gnss.StatePacket header = new app.gnss.StatePacket();
            // The byte buffer sizes set the longest text each field can hold: 64 bytes for the
            // block and 32 for each other field.
            header.version3 = 1;
            header.nameA = new byte[32];
            header.nameB = new byte[32];
            header.block = new byte[64];
            header.firstKey = new byte[32];
            header.secondKey = new byte[32];
            header.thirdKey = new byte[32];
            header.text = new byte[32];
            header.latitude = 0.0;
            header.longitude = 0.0;
            header.altitude = 0.0;
            header.speed = 0.0;
            header.timestamp = 0L;
            header.status = 1;
            header.tail = new byte[2];
            header.version = 2;
            header.msgClass = 112;
            header.length = 300;
            state.powerConfig = header;
        }
        app.gnss.StatePacket pkt = state.powerConfig;

        LayoutInflater li = LayoutInflater.from(activity);
        View root = li.inflate(R.layout.wp_static_dialog, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0);

        // Cancelable is set false here and true again at the builder's second setCancelable call;
        // the later call wins.
        builder.setCancelable(false);
        // This overwrites holder, and later payload, whatever the kind.
        holder = (ScrollView) root.findViewById(R.id.scroll);

        EditText edtSession = root.findViewById(R.id.edtSessionName);
        EditText edtPointNum = root.findViewById(R.id.edtPointNumber);
        EditText edtPointName = root.findViewById(R.id.edtPointName);
        EditText edtRcvSn = root.findViewById(R.id.edtReceiverSN);
        EditText edtAntSn = root.findViewById(R.id.edtAntennaSN);
        EditText edtAntHeight = root.findViewById(R.id.edtAntennaHeight);
        EditText edtAntName = root.findViewById(R.id.edtAntennaName);
        EditText edtRcvName = root.findViewById(R.id.edtReceiverName);
        Spinner spnRcvName = root.findViewById(R.id.spnReceiverName);
        Spinner spnAntName = root.findViewById(R.id.spnAntennaName);
        LinearLayout llAntSpn = root.findViewById(R.id.lyAntennaNameSpn);
        LinearLayout llAntName = root.findViewById(R.id.lyAntennaName);
        LinearLayout llRcvName = root.findViewById(R.id.lyReceiverName);
        ImageView img = root.findViewById(R.id.imgAntenna);
        Spinner spnInterval = root.findViewById(R.id.spnInterval);

        ArrayAdapter<String> spnAdapter = new ArrayAdapter<>(activity, R.layout.spinner_dropdown_item);

        Calendar cal = Calendar.getInstance();
        if (cal != null) {
            StringBuilder sb = new StringBuilder();
            // The session name is the calendar value of field 6 followed by "A".
            sb.append(Integer.toString(cal.get(6))).append("A");
            edtSession.setText(sb.toString());
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Each text field is cleared before copying so a shorter value leaves zero padding; a
        // value longer than its buffer makes arraycopy throw.
        String s = prefs.getString("RAW_HD_SESSION", "");
        byte[] dst = pkt.nameA;
        app.gnss.StatePacket.clearBytes(dst);
        byte[] src = s.getBytes();
        System.arraycopy(src, 0, dst, 0, src.length);

        // The point name goes into the 64-byte block, and the point number into nameB.
        s = prefs.getString("RAW_HD_POINTNAME", "");
        dst = pkt.block;
        app.gnss.StatePacket.clearBytes(dst);
        src = s.getBytes();
        System.arraycopy(src, 0, dst, 0, src.length);

        s = prefs.getString("RAW_HD_POINTNUM", "");
        dst = pkt.nameB;
        app.gnss.StatePacket.clearBytes(dst);
        src = s.getBytes();
        System.arraycopy(src, 0, dst, 0, src.length);

        // The receiver name goes into secondKey and the receiver serial into firstKey.
        s = prefs.getString("RAW_HD_RCVNAME", "");
        dst = pkt.secondKey;
        app.gnss.StatePacket.clearBytes(dst);
        src = s.getBytes();
        System.arraycopy(src, 0, dst, 0, src.length);

        s = prefs.getString("RAW_HD_RCVSN", "");
        dst = pkt.firstKey;
        app.gnss.StatePacket.clearBytes(dst);
        src = s.getBytes();
        System.arraycopy(src, 0, dst, 0, src.length);

        // The antenna name goes through the packet's own setter rather than a raw byte copy.
        pkt.setText(prefs.getString("RAW_HD_ANTNAME", ""));

        // The antenna serial goes into thirdKey.
        s = prefs.getString("RAW_HD_ANTSN", "");
        dst = pkt.thirdKey;
        app.gnss.StatePacket.clearBytes(dst);
        src = s.getBytes();
        System.arraycopy(src, 0, dst, 0, src.length);

        // The antenna height is kept in the latitude field and shown rounded to three decimals, so
        // 1.2345 becomes 1234.5 + 0.5, truncated to 1235, then 1.235.
        pkt.latitude = (double) prefs.getFloat("RAW_HD_ANTHEIGHT", 0.0f);
        pkt.timestamp = prefs.getLong("RAW_HD_START_TIME", 0L);
        // The interval preference is narrowed to a byte in the status field.
        pkt.status = (byte) prefs.getInt("RAW_HD_INTERVAL", 0);

        // trim removes the zero padding, since '\0' is below the space character.
        edtPointNum.setText(new String(pkt.nameB).trim());
        edtPointName.setText(new String(pkt.block).trim());
        edtRcvName.setText(new String(pkt.secondKey).trim());
        edtRcvSn.setText(new String(pkt.firstKey).trim());
        edtAntName.setText(pkt.getText());
        edtAntSn.setText(new String(pkt.thirdKey).trim());
        // rounds to three decimals
        edtAntHeight.setText(Double.toString((int) (pkt.latitude * 1000.0 + 0.5) / 1000.0));

        ArrayAdapter<String> spnIntervalAdapter = new ArrayAdapter<>(activity, R.layout.spinner_dropdown_item);
        String[] rates = {"Update Rate", "5", "10", "15", "30"};
        spnIntervalAdapter.addAll(rates);
        spnInterval.setAdapter(spnIntervalAdapter);
        // The first rate equal to the stored status is selected, so a status of 10 picks index 2;
        // with no match the spinner keeps its default.
        for (int i = 0; i < 5; i++) {
            if (util.NumberParser.parseInt(rates[i]) == pkt.status) {
                spnInterval.setSelection(i);
                break;
            }
        }

        ArrayAdapter<String> spnRcvAdapter = new ArrayAdapter<>(activity, R.layout.spinner_dropdown_item);
        String[] receivers = activity.getResources().getStringArray(R.array.receivers);
        spnRcvAdapter.addAll(receivers);
        spnRcvName.setAdapter(spnRcvAdapter);
        // There is no break, so if several receivers match, the last one is selected.
        for (int i = 0; i < receivers.length; i++) {
            if (receivers[i].equals(new String(pkt.secondKey).trim())) {
                spnRcvName.setSelection(i);
            }
        }
        // Both listeners get the same packet, so a selection changes the values that the Start
        // button later saves.
        spnRcvName.setOnItemSelectedListener(
                new app.map.AntennaSpinnerListener(activity, spnAdapter, spnAntName, pkt,
                        llAntName, llAntSpn, llRcvName, edtRcvName,
                        spnRcvAdapter, edtAntName, img));
        spnAntName.setOnItemSelectedListener(
                new app.diagnostic.ItemSelectListener(this, llAntName, pkt, edtAntName,
                        spnAdapter, img, 2));

        builder.setTitle("Raw data logging");
        builder.setView(root).setCancelable(true);
        builder.setNegativeButton("Cancel", null);
        // The save listener gets the packet, every field and the activity, so pressing Start reads
        // the edited values.
        builder.setPositiveButton("Start", new app.map.SettingsSaveListener(pkt, edtSession, edtPointNum, edtPointName,
                edtRcvName, edtRcvSn, edtAntName, edtAntSn, edtAntHeight, spnIntervalAdapter, spnInterval,
                activity));
        Dialog dialog = builder.create();
        // payload is overwritten with the dialog whatever the kind, as holder was with the scroll
        // view.
        payload = dialog;
        // The animation style is set before show so it applies when the dialog opens.
        dialog.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
        ((AlertDialog) payload).show();
    }

    public final void dispatchToHandle() {
        Objects.requireNonNull(payload);
        throw null;
    }

    /**
     * The availability result is cached per version code, with -1 from the lookup meaning no
     * cached entry.
     */
    public final int resolveErrorCode(Context context, Api.Client errorDetails) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(errorDetails);
        int errorCode = errorDetails.getMinApkVersion();
        int resolvedErrorCode = ((SparseIntArray) holder).get(errorCode, -1);
        // On a miss the keys are scanned in ascending order; if any larger code is cached as 0 the
        // result is 0, since the loop starts from 0 and breaks on that match.
        if (resolvedErrorCode == -1) {
            resolvedErrorCode = 0;
            int i = 0;
            while (true) {
                if (i >= ((SparseIntArray) holder).size()) {
                    // With no such key, -1 marks that the checker must be asked.
                    resolvedErrorCode = -1;
                    break;
                }
                int nextPresentErrorCode = ((SparseIntArray) holder).keyAt(i);
                if (nextPresentErrorCode > errorCode && ((SparseIntArray) holder).get(nextPresentErrorCode) == 0) {
                    break;
                }
                i++;
            }
            if (resolvedErrorCode == -1) {
                // For example, with {200: 0} cached, a query for 150 returns 0 without calling the
                // checker, while a query for 250 calls it and caches the answer.
                resolvedErrorCode = ((GoogleApiAvailabilityLight) payload).isGooglePlayServicesAvailable(context, errorCode);
            }
            ((SparseIntArray) holder).put(errorCode, resolvedErrorCode);
            return resolvedErrorCode;
        }
        return resolvedErrorCode;
    }

    /**
     * holder must be the preference group and payload its adapter; returning true reports the
     * click as handled.
     */
    @Override
    public final boolean onPreferenceClick(Preference pref) {
        ((PreferenceGroup) holder).setInitialExpandedChildrenCount(Integer.MAX_VALUE);
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) payload;
        // The adapter rebuilds its list on a hierarchy change (it keeps its handler private).
        adapter.onPreferenceHierarchyChange((Preference) holder);
        return true;
    }

    public final void notifyListeners(boolean includeAll, Status result) {
        HashMap<Object, Boolean> googleListeners;
        // Each map is copied under its own lock, so the loops below never iterate over the live
        // maps.
        synchronized ((Map) holder) {
            googleListeners = new HashMap<>((Map<Object, Boolean>) holder);
        }
        HashMap<TaskCompletionSource, Boolean> nonGoogleListeners;
        synchronized ((Map) payload) {
            nonGoogleListeners = new HashMap<>((Map<TaskCompletionSource, Boolean>) payload);
        }
        for (Map.Entry<Object, Boolean> entry : googleListeners.entrySet()) {
            if (includeAll || entry.getValue()) {
                java.util.Objects.requireNonNull(entry.getKey());
                throw null;
            }
        }
        // A source is failed if includeAll is set or its flag is true; each gets an ApiException
        // built from the result status.
        for (Map.Entry<TaskCompletionSource, Boolean> entry2 : nonGoogleListeners.entrySet()) {
            if (!includeAll && !entry2.getValue()) {
                continue;
            }
            // trySetException does nothing to a source that is already complete.
            entry2.getKey().trySetException(new ApiException(result));
        }
    }

    @Override
    public final String toString() {
        // Kind 4 prints the two insets as bounds, and kind 13 prints the target's class name with
        // its entries, such as "Target{a=1, b=2}".
        switch (kind) {
            case 4:
                return "Bounds{lower=" + (Insets) holder + " upper=" + (Insets) payload + "}";
            case 13:
                {
                    StringBuilder sb = new StringBuilder(100);
                    sb.append(payload.getClass().getSimpleName()).append('{');
                    List<String> ps = (List<String>) holder;
                    int n = ps.size();
                    for (int i = 0; i < n; i++) {
                        sb.append(ps.get(i));
                        // The separator is skipped after the last entry, so an empty list prints
                        // just "Name{}".
                        if (i < n - 1) sb.append(", ");
                    }
                    sb.append('}');
                    return sb.toString();
                }
            default:
                // Any other kind falls back to Object's class-name-and-hash form.
                return super.toString();
        }
    }
}
