/*
 * Turns a rotation-rate sensor into a device heading and blends it with the GNSS course to give a
 * steadier bearing. onSensorChanged integrates the second axis of each type-16 event into the
 * shared OrientationState angle, holding a lock on that state. applyFix snapshots the angle,
 * converts it to an azimuth in degrees, runs the fix's bearing through the HeadingFilter and
 * writes the result back into the parser. release saves the filter's last output under
 * DMP_LAST_HEAD, which applyFix reads as a starting heading while it has no compass offset.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import app.gnss.GnssDataParser;
import app.sensor.OrientationState;

public final class CompassSensor implements SensorEventListener {
    public static app.config.CompassSensor instance;
    public SensorManager sensorManager;
    public OrientationState orientation;
    public int refCount;
    public Context context;
    /**
     * Either flag sends applyFix down the filter path; speedGating also picks the source course by
     * smoothed speed, and smoothingEnabled blends the output toward the last bearing.
     */
    public boolean speedGating;
    public boolean smoothingEnabled;
    public app.config.HeadingFilter headingFilter;
    private long lastEventTimestamp;

    public final void applyFix(GnssDataParser gnssDataParser) {
        OrientationState orientationState = this.orientation;
        synchronized (orientationState) {
            // Copied under the lock that onSensorChanged takes, so the rest of the method works
            // from one consistent angle.
            orientationState.previousAngle = orientationState.rotationAngle;
        }
        boolean landscape = orientationState.context.getResources().getConfiguration().orientation == 2;
        double zero = 0.0;
        Math.toDegrees(zero);
        Math.toDegrees(zero);
        // Degrees plus 360 (450 in landscape, a 90-degree turn), then modulo 360; e.g. -0.5 rad is
        // about -28.65 degrees, which gives 331.35 in portrait and 61.35 in landscape.
        orientationState.azimuth = ((float) (Math.toDegrees(orientationState.previousAngle) + (landscape ? 450 : 360))) % 360.0f;
        float bearing = gnssDataParser.bearing;
        HeadingFilter headingFilter = this.headingFilter;
        float azimuth = this.orientation.azimuth;
        int previousCounter = headingFilter.sampleCounter++;
        if (bearing < 0.0f) {
            bearing += 360.0f;
        }
        double course = bearing;
        // Output blend weight: 0.2 with the default window of 5, and speed gating can halve it
        // twice to 0.05.
        double weight = 1.0 / headingFilter.sampleWindow;
        // Without a valid heading accuracy the course counts as fully uncertain (180 degrees)
        float headingAccuracy = (gnssDataParser.fixFlags & 0x300) == 0x300 ? gnssDataParser.headingAccuracy : 180.0f;
        // This overwrites the post-increment above: the counter grows by 2 from its old value only
        // when a real accuracy is present and verticalAccuracy is not above 0.7; otherwise it
        // resets to 0.
        headingFilter.sampleCounter = headingAccuracy != 180.0f && !(gnssDataParser.verticalAccuracy > 0.7) ? previousCounter + 2 : 0;
        CompassSensor sensor = headingFilter.sensor;
        if (!sensor.smoothingEnabled && !sensor.speedGating) {
            gnssDataParser.bearing = bearing;
        } else {
            double compassHeading = azimuth;
            float courseAccuracy = gnssDataParser.headingAccuracy;
            double speed = gnssDataParser.speed;
            // Exponential smoothing with weight 0.2 on the new speed; e.g. an old value of 1.0 and
            // a speed of 2.0 give 1.2.
            headingFilter.smoothedSpeed = speed * 0.2 + headingFilter.smoothedSpeed * 0.8;
            int[] history = headingFilter.history;
            HeadingState headingState = headingFilter.state;
            double targetCourse;
            int gain;
            if (!(speed < 0.09) && !(courseAccuracy > 100.0f)) {
                if (courseAccuracy < 70.0f) {
                    // The course is checked against the filtered heading once an offset exists,
                    // and against the compass before that; e.g. heading 10 and course 200 give
                    // 170, so below speed 1.4 the target becomes 20.
                    double difference = HeadingFilter.normalize360((headingFilter.hasOffset ? headingFilter.filteredHeading : compassHeading) - course);
                    // Slow movement against the device heading: treat the course as reversed
                    boolean reversed = difference > 90.0 && difference < 270.0 && speed < 1.4;
                    headingFilter.inTurn = reversed;
                    if (reversed) {
                        targetCourse = HeadingFilter.normalize180(course - 180.0);
                    } else {
                        targetCourse = course;
                    }
                } else {
                    targetCourse = course;
                }
                // In this branch the stored rate is applied to the offset but not remeasured.
                headingFilter.offset += headingState.headingRate;
                int min = 361;
                int max = 0;
                // Spread of recent corrected headings, taken from ring slots 1 to 9; a small
                // spread means the compass has held steady.
                for (int index = 1; index < 10; index++) {
                    int value = history[index];
                    if (value > max) {
                        max = value;
                    }
                    if (value < min) {
                        min = value;
                    }
                }
                int spread = max - min;
                // The offset is learned only when the course is not reversed, the compass is
                // steady and the course accuracy is tight; before the first offset the speed must
                // also exceed 0.2.
                if (!headingFilter.inTurn && (headingFilter.hasOffset
                        ? courseAccuracy < 5.0f && spread < 5 || courseAccuracy < 20.0f && spread < 1
                        : courseAccuracy < 5.0f && spread < 5 && speed > 0.2)) {
                    double offsetTarget = compassHeading - targetCourse;
                    double offset = headingFilter.offset;
                    // Moves the offset halfway along the shortest arc; e.g. compass 100, target 90
                    // and offset 0 give 5, then 7.5 on the next identical fix.
                    headingFilter.offset = HeadingFilter.normalize180(offsetTarget - offset) * 0.5 + offset;
                    headingFilter.hasOffset = true;
                }
                // Tracking gain in tenths: speed 0.1 gives 7, 0.2 gives 8, 0.3 gives 9, and 0.36
                // or more gives 10, a full jump.
                gain = speed < 0.18 ? 7 : speed < 0.27 ? 8 : speed < 0.36 ? 9 : 10;
            } else {
                if (!headingFilter.hasOffset) {
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(sensor.context);
                    double offsetTarget = compassHeading - (defaultSharedPreferences.contains("DMP_LAST_HEAD")
                            ? defaultSharedPreferences.getFloat("DMP_LAST_HEAD", (float) sensor.headingFilter.lastOutput) : 0.0f);
                    double offset = headingFilter.offset;
                    headingFilter.offset = HeadingFilter.normalize180(offsetTarget - offset) * 0.5 + offset;
                } else {
                    double lastHeading = headingState.lastHeading;
                    // A lastHeading of exactly 0 counts as unset, so the first stationary fix only
                    // records the heading.
                    if (lastHeading != 0.0) {
                        double rate = headingState.headingRate;
                        headingState.headingRate = HeadingFilter.normalize180((compassHeading - lastHeading - rate) * 0.8 + rate);
                    }
                    double currentRate = headingState.headingRate;
                    // A rate beyond one degree per fix is reset to zero instead of being added to
                    // the offset.
                    if (currentRate > 1.0 || currentRate < -1.0) {
                        headingState.headingRate = 0.0;
                    }
                    headingState.lastHeading = compassHeading;
                    headingFilter.offset += headingState.headingRate;
                }
                gain = 10;
                targetCourse = course;
            }
            double corrected = compassHeading - headingFilter.offset;
            // Pre-increment modulo 10 turns historyIndex into a ring position; values are
            // truncated to whole degrees.
            history[++headingFilter.historyIndex % 10] = (int) HeadingFilter.normalize360(corrected);
            double accum = headingFilter.headingAccum;
            double step = HeadingFilter.normalize180(targetCourse - accum);
            double gainValue = gain;
            // headingAccum and filteredHeading each move gain/10 of the shortest arc toward their
            // target; e.g. accum 0, target 20 and gain 8 give 16.
            headingFilter.headingAccum = step * gainValue / 10.0 + accum;
            double filtered = headingFilter.filteredHeading;
            double filteredHeading = headingFilter.filteredHeading = HeadingFilter.normalize360(HeadingFilter.normalize180(corrected - filtered) * gainValue / 10.0 + filtered);
            gnssDataParser.navMode |= 1;
            if (sensor.speedGating) {
                double smoothedSpeed = headingFilter.smoothedSpeed;
                // Below about 2.78 the weight halves. The accumulated course is used only above
                // about 1.39 with a heading accuracy under 5; otherwise the weight halves again
                // and the compass-based heading is used.
                if (smoothedSpeed < 2.777777671813965) {
                    weight *= 0.5;
                }
                if (smoothedSpeed > 1.3888880014419556 && gnssDataParser.headingAccuracy < 5.0f) {
                    course = headingFilter.headingAccum;
                } else {
                    weight *= 0.5;
                    course = HeadingFilter.normalize180(filteredHeading);
                }
            }
            if (sensor.smoothingEnabled) {
                double lastOutput = headingFilter.lastOutput;
                // Blends along the shortest arc; e.g. last output 350, course 10 and weight 0.2
                // give 354.
                gnssDataParser.bearing = (float) (HeadingFilter.normalize180(course - lastOutput) * weight + lastOutput);
            } else {
                gnssDataParser.bearing = (float) course;
            }
            headingFilter.lastOutput = (float) HeadingFilter.normalize360(gnssDataParser.bearing);
            gnssDataParser.bearing = (float) headingFilter.lastOutput;
        }
        float finalAzimuth = this.orientation.azimuth;
    }

    /**
     * Only the call that brings the count to zero or below unregisters the listener, and it clamps
     * the count to 0; commit writes synchronously, so the heading is saved before the method
     * returns.
     */
    public final synchronized void release() {
        int i = this.refCount - 1;
        this.refCount = i;
        if (i <= 0) {
            this.sensorManager.unregisterListener(this);
            this.refCount = 0;
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
            edit.putFloat("DMP_LAST_HEAD", (float) this.headingFilter.lastOutput);
            edit.commit();
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int n) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == 16) {
            OrientationState state2 = this.orientation;
            float lastTimestamp = state2.lastTimestamp;
            float delta = 0.0f;
            // The first event has no stored timestamp, so it only records the time and adds no
            // rotation.
            if (lastTimestamp != 0.0f) {
                float seconds = (event.timestamp - this.lastEventTimestamp) * 1.0E-9f;
                float[] fArr = event.values;
                float f3 = fArr[0];
                float f4 = fArr[1];
                float f5 = fArr[2];
                // Angle step equals the value times elapsed seconds times 0.95; e.g. 0.2 over 10
                // ms gives 0.0019.
                delta = f4 * seconds / 2.0f * 1.9f;
            }
            state2.lastTimestamp = event.timestamp;
            this.lastEventTimestamp = event.timestamp;
            synchronized (state2) {
                state2.rotationAngle -= delta;
                Math.toDegrees(state2.rotationAngle);
            }
        }
    }
}
