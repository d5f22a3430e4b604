package jp.garmerix.jaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import app.config.CompassSensor;
import app.map.StatusPanel;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.khronos.opengles.GL10;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;
import stubs.ReceiverStandIn;

/**
 * The main screen's panels: motion (the receiver's attitude on texts, compass, level and the GL box)
 * with its DMP offset dialog, the RTK / moving-base baseline, survey-in and the trace log; the phone's
 * compass fused into the heading and the RTK tone. Each runs from the start with the receiver
 * stand-in sending what the panel shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPanelsTest {

    /**
     * A returning user (receiver picked, panels left on in an earlier session, extra settings) presses
     * Start; waits for the fix. The stand-in is the vendor's RWS receiver with its feature bits.
     */
    private static Start.Host start(String... prefs) {
        // The receiver defaults to the "f9" kind; startOn takes another kind, such as the mosaic
        // one.
        return startOn("f9", prefs);
    }

    private static Start.Host startOn(String kind, String... prefs) {
        // Any kind other than "f9" is given the "RZS.D-0001" name and the second address.
        boolean f9 = kind.equals("f9");
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("BluetoothPairedName", f9 ? "RWS.F9P-0001" : "RZS.D-0001")
            .putString("BluetoothPairedAddress", f9 ? "00:11:22:33:44:55" : "00:11:22:33:44:66");
        // Each name passed in is stored as true, both for panel visibility keys like motionVisible
        // and for feature switches like PREF_NTRIP_USE.
        for (String p : prefs) e.putBoolean(p, true);
        // commit() writes synchronously, so the preferences are in place before the activity reads
        // them at launch.
        e.commit();
        Start.Host host = new Start.Host(kind);
        host.receiver.setFeatures(0x08);
        host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        // The fixed latitude shows only once the session delivers position data, so returning
        // after it means the link and the service are running.
        await(host, R.id.txtLatitude, "35.681236000");
        return host;
    }

    /** Runs the app until view id shows want (up to 20 s). */
    private static void await(Start.Host host, int id, String want) {
        // The deadline is wall-clock time, and host.run advances the app between checks, so a
        // missing text fails after about 20 s with the last text shown.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !want.equals(text(host, id)); ) {
            host.run(100);
        }
        assertEquals(want, text(host, id));
    }

    private static String text(Start.Host host, int id) {
        // Reads the view from the host's current activity on every call, so the check always looks
        // at the activity the host has now.
        return ((TextView) host.activity.get().findViewById(id)).getText().toString();
    }

    private static boolean shown(Start.Host host, int id) {
        return host.activity.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The user flips a main-screen switch; its fade ends. */
    private static void flip(Start.Host host, int id) {
        host.activity.get().findViewById(id).performClick();
        // Idling the main looper for a simulated second ends the panel's animation, and run(1500)
        // then lets the service send the command the switch triggers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.run(1500);
    }

    /** Whether a DMP configuration with these message bits reached the receiver from its from-th on (waits 10 s). */
    private static boolean sentDmp(Start.Host host, int from, int bits) {
        // Polls in 100 ms steps for up to 10 s, scanning again each time the receiver gets more
        // frames.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; host.run(100)) {
            List<ByteBuffer> d = dmp(host);
            // Clamping from to the list size makes a start index past the end scan an empty list
            // instead of throwing; the byte at offset 0 is compared with bits as a signed value,
            // which is only right for bits below 128.
            if (d.subList(Math.min(from, d.size()), d.size()).stream().anyMatch(b -> b.get(0) == bits)) return true;
        }
        return false;
    }

    /** Payloads of the vendor's DMP configuration (UBX 06/AC) the receiver got. */
    private static List<ByteBuffer> dmp(Start.Host host) {
        List<ByteBuffer> out = new ArrayList<>();
        for (byte[] f : host.receiver.sent()) {
            // A UBX frame starts with sync byte 0xB5, with class at index 2 and id at index 3; the
            // 0xFF masks compare the unsigned value.
            if ((f[0] & 0xFF) == 0xB5 && f[2] == 0x06 && (f[3] & 0xFF) == 0xAC) {
                // The payload starts after the 6 header bytes and leaves out the 2 checksum bytes,
                // so f.length - 8 bytes remain; slice() puts payload byte 0 at position 0, and UBX
                // fields are little-endian.
                out.add(ByteBuffer.wrap(f, 6, f.length - 8).slice().order(ByteOrder.LITTLE_ENDIAN));
            }
        }
        return out;
    }

    @Test
    public void motionPanelShowsTheReceiversAttitude() {
        Start.Host host = start("motionVisible");
        host.receiver.setAttitude(123.45, 1.25, -0.5);
        // Yaw is shown with two decimals after a "Y:" prefix, so 123.45 must come out unrounded.
        await(host, R.id.txtHead, "Y:123.45");
        assertEquals("R:1.25", text(host, R.id.txtRoll));
        assertEquals("P:-0.50", text(host, R.id.txtPitch));
        MainActivity a = host.activity.get();
        StatusPanel panel = a.statusPanel;
        assertEquals(123.45f, panel.compassView.azimuth, 1e-3); // the yaw compass
        assertEquals(1.25, panel.levelView.lastRoll, 1e-5);      // the level's bubble
        assertEquals(-0.5, panel.levelView.lastPitch, 1e-5);
        // The GL box: the renderer turns its cube by yaw, roll and pitch (a recording GL10 as the surface).
        List<String> gl = new ArrayList<>();
        // A dynamic proxy stands in for the GL10 surface: it records the first argument of each
        // glRotatef call with two decimals and returns null for every other call.
        panel.attitude.onDrawFrame((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (p, m, args) -> m.getName().equals("glRotatef") ? gl.add(String.format("%.2f", (Float) args[0])) : null));
        // The cube is rotated three times, by yaw, roll and pitch in this order, with the values
        // set on the receiver.
        assertEquals(List.of("123.45", "1.25", "-0.50"), gl);
        // Switched on, the app set the receiver's DMP config (06/AC) with UBX output (message bits 8 + 1); off, 8 alone.
        // (screen and log changes send the config too, so the test looks for the switch's own frame)
        assertTrue(sentDmp(host, 0, 9));

        // The number of 06/AC frames before the flip, so only frames sent after it are examined.
        int on = dmp(host).size();
        flip(host, R.id.swMotion);
        // Switching off hides the values layout and sends a configuration whose bits are 8 only,
        // without the 1 for UBX output.
        assertTrue(!shown(host, R.id.lyMotionValue));
        assertTrue(sentDmp(host, on, 8));
        host.finish();
    }

    @Test
    public void dmpOffsetDialogStoresAndSendsTheOffsets() {
        Start.Host host = start("motionVisible");
        host.receiver.setAttitude(123.45, 1.25, -0.5);
        await(host, R.id.txtHead, "Y:123.45");
        int before = dmp(host).size();
        // A long press on the level view opens the offset dialog.
        host.activity.get().findViewById(R.id.levelView).performLongClick();
        host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.chkCompass)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.chkRoll)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.chkPitch)).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(1500);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host.app);
        // An offset is the negated current reading: yaw 123.45 becomes -123.45 and roll 1.25
        // becomes -1.25, stored as strings.
        assertEquals(-123.45, Double.parseDouble(sp.getString("PREF_COMPASS_OFFSET", "")), 1e-4);
        assertEquals(-1.25, Double.parseDouble(sp.getString("PREF_ROLL_OFFSET", "")), 1e-4);
        assertTrue(!sp.contains("PREF_PITCH_OFFSET")); // not ticked
        // The receiver got them: compass, roll, pitch offsets after the messages and the mounting matrix.
        ByteBuffer sent = dmp(host).get(dmp(host).size() - 1);
        // A new 06/AC frame must have arrived since the dialog opened; its last one carries the
        // offsets.
        assertTrue(dmp(host).size() > before);
        // The three offsets are consecutive little-endian floats at payload offsets 38, 42 and 46;
        // pitch was not ticked, so 0 goes out.
        assertEquals(-123.45f, sent.getFloat(38), 1e-3);
        assertEquals(-1.25f, sent.getFloat(42), 1e-4);
        assertEquals(0f, sent.getFloat(46), 0);
        host.finish();
    }

    @Test
    public void baselinePanelShowsTheRelativePosition() {
        Start.Host host = start("baselineVisible", "PREF_NTRIP_USE");
        // RTK fixed to a base: north, east, down, length in cm, heading in degrees.
        host.receiver.setRelPos(12.3456, -4.5, 0.25, 200.5, 0.5, 0x117);
        // The receiver's north, east and down are in metres and are shown in cm with one decimal:
        // 12.3456 m gives 1234.56, shown as 1234.6.
        await(host, R.id.txtRelPosN, "1234.6");
        assertTrue(shown(host, R.id.lyBaseLine));
        assertEquals("-450.0", text(host, R.id.txtRelPosE));
        assertEquals("25.0", text(host, R.id.txtRelPosD));
        // Length is the 3-D norm in cm: sqrt(1234.56² + 450² + 25²) is about 1314.27, shown as
        // 1314.3.
        assertEquals("1314.3", text(host, R.id.txtRelPosLen));
        assertEquals("200.5", text(host, R.id.txtRelPosHead));
        // Moving base: the second block with heading accuracy, carrier state and fixed ratio.
        host.receiver.setRelPos(1.0, 0.5, 0.0, 26.5, 0.5, 0x137);
        // The second report differs from the first only in flag bit 0x20 (0x137 against 0x117),
        // and with it the values go to the moving-base block.
        await(host, R.id.txtMbRelPosHead, "26.5");
        assertEquals("100.0", text(host, R.id.txtMbRelPosN));
        // The moving-base length is sqrt(100² + 50² + 0²) ≈ 111.80 cm, shown as 111.8.
        assertEquals("111.8", text(host, R.id.txtMbRelPosLen));
        assertEquals("0.5", text(host, R.id.txtRelPosHeadAcc));
        assertEquals("FIX / heading valid", text(host, R.id.txtRelStatus));
        assertTrue(text(host, R.id.txtRelMsg), text(host, R.id.txtRelMsg).endsWith("(100.0%)"));

        flip(host, R.id.swBaseline);
        assertTrue(!shown(host, R.id.lyBaseLine));
        // Hiding the panel writes 0 to the receiver's configuration key for that message's output.
        assertEquals(Long.valueOf(0), host.receiver.key(0x2091008EL)); // NAV-RELPOSNED output off again
        host.finish();
    }

    @Test
    public void mosaicBaselineComesFromBaseVectorGeod() {
        // The same baseline values, sent by the mosaic receiver in its own message, must give the
        // same screen as the u-blox path.
        Start.Host host = startOn("mosaic", "baselineVisible", "PREF_NTRIP_USE");
        host.receiver.setRelPos(12.3456, -4.5, 0.25, 200.5, 0.5, 0x117);
        await(host, R.id.txtRelPosN, "1234.6"); // streamed once the switch's "sso, Stream3, COM1, BaseVectorGeod" went out
        assertEquals("-450.0", text(host, R.id.txtRelPosE));
        assertEquals("1314.3", text(host, R.id.txtRelPosLen));
        assertEquals("200.5", text(host, R.id.txtRelPosHead));
        host.finish();
    }

    @Test
    public void surveyInPanelFollowsTheReceiver() {
        Start.Host host = start();
        assertTrue(!shown(host, R.id.lySvin));
        // 42 s of survey-in in progress with a mean accuracy of 0.1234 m; the panel appears only
        // while this report says it is active.
        host.receiver.setSurveyIn(42, 0.1234, false, true);
        await(host, R.id.txtSvinTime, "42");
        assertTrue(shown(host, R.id.lySvin));
        assertEquals("in-progress", text(host, R.id.txtSvinStatus));
        // 0.1234 m is 12.34 cm, shown with one decimal as 12.3.
        assertEquals("12.3", text(host, R.id.txtSvinAcc)); // mean accuracy in cm
        host.receiver.setSurveyIn(60, 0.0456, true, false);
        // A report with the active flag off turns the status to "deactive" and hides the panel
        // again.
        await(host, R.id.txtSvinStatus, "deactive");
        assertTrue(!shown(host, R.id.lySvin));
        host.finish();
    }

    @Test
    public void traceLogSwitchShowsAndHidesItsPanel() {
        Start.Host host = start();
        assertTrue(!shown(host, R.id.lyTraceLog));
        flip(host, R.id.swTraceLog);
        assertTrue(shown(host, R.id.lyTraceLog));
        flip(host, R.id.swTraceLog);
        assertTrue(!shown(host, R.id.lyTraceLog));
        host.finish();
    }

    @Test
    public void rtkToneSoundsOnEnteringAndLeavingFixed() {
        Start.Host host = start();
        // Clearing the recorded tones leaves out any sound played during start-up, so only the two
        // transitions below are counted.
        ShadowToneGenerator.reset();
        host.receiver.setFix(ReceiverStandIn.Fix.RTK_FIXED);
        await(host, R.id.txtFixtype, "3D DGNSS FIXED");
        host.receiver.setFix(ReceiverStandIn.Fix.SINGLE);
        // The tones are checked only after both transitions have reached the screen, so they run
        // in order: one entering RTK fixed, one leaving it.
        await(host, R.id.txtFixtype, "3D");
        // ToneGenerator's TONE_CDMA_ABBR_ALERT (25) into RTK fixed, TONE_CDMA_SOFT_ERROR_LITE (36) out of it.
        assertEquals(List.of(25, 36), ShadowToneGenerator.getPlayedTones().stream().map(ShadowToneGenerator.Tone::type).toList());
        host.finish();
    }

    @Test
    public void phoneCompassHoldsAndTurnsTheHeadingWhenStopped() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An uncalibrated gyroscope is registered before the host starts, so the compass can
        // register its listener at launch.
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
        shadowOf(sensors).addSensor(gyro);
        // The phone compass is on together with the course low-pass filter, and the heading comes
        // from both.
        Start.Host host = start("PREF_USE_SENSOR_COMPASS", "PREF_USE_LPF_COG");
        assertTrue(shadowOf(sensors).hasListener(CompassSensor.instance, gyro));
        await(host, R.id.txtBearing, "90.00"); // moving east: the filter settles on the receiver's course
        // With the speed at 0 the receiver's course no longer steers the heading, so the displayed
        // bearing has to stay at 90.00 for the 2 s below.
        host.receiver.setMotion(0, 200);       // stopped: the receiver's course is noise, the heading holds
        await(host, R.id.txtSpeed, "0.00");
        host.run(2000);
        assertEquals("90.00", text(host, R.id.txtBearing));
        // The phone turns a quarter to the left (a rate of 1.6534 rad/s for 1 s, the app's gain 1.9 / 2 applied): the heading follows towards 0.
        for (int i = 0; i <= 10; i++) {
            // Eleven events 100 ms apart cover 1 s at 1.6534 rad/s; with the gain of 1.9 / 2 that
            // gives 1.6534 × 0.95 ≈ 1.571 rad, about 90°, so the heading goes from 90 towards 0.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setTimestamp(1_000_000_000L + i * 100_000_000L).setValues(new float[] {0, 1.6534f, 0}).build());
        }
        // The heading moves there over time, so polling for up to 15 s until it drops to 10 or
        // below allows for that lag.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && Double.parseDouble(text(host, R.id.txtBearing)) > 10; ) {
            host.run(200);
        }
        assertTrue(text(host, R.id.txtBearing), Double.parseDouble(text(host, R.id.txtBearing)) <= 10);
        host.finish();
    }
}
