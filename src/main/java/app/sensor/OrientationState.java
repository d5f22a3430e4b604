/*
 * A mutable holder with no logic: the floats start at 0 and context at null until the compass code
 * fills them.
 */
package app.sensor;

import android.content.Context;

/**
 * The phone-side heading state CompassSensor keeps while it integrates the gyroscope: the last
 * angles and the time of the last sample.
 */
public final class OrientationState {
    public Context context;
    public float previousAngle;
    public float rotationAngle;
    public float azimuth;
    public float lastTimestamp;
    public float pitch;
}
