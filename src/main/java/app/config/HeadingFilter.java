/*
 * Holds the per-sensor state of the heading blend that CompassSensor.applyFix runs, along with
 * angle-wrapping helpers.
 */
package app.config;

public final class HeadingFilter {
    public final CompassSensor sensor;
    public double lastOutput;
    public final app.config.HeadingState state = new app.config.HeadingState(this);
    public int sampleCounter = 0;
    public int sampleWindow = 5;
    public double smoothedSpeed;
    public boolean hasOffset = false;
    public boolean inTurn;
    public double offset = 0.0;
    public double filteredHeading = 0.0;
    public double headingAccum = 0.0;
    /**
     * Ring of the last ten corrected headings in whole degrees, indexed by historyIndex modulo 10.
     */
    public final int[] history = new int[10];
    public int historyIndex = 0;

    public HeadingFilter(CompassSensor compassSensor) {
        this.sensor = compassSensor;
    }

    /**
     * Wraps into 0..360 with both ends kept; e.g. -30 gives 330 and 725 gives 5.
     */
    public static double normalize360(double d) {
        while (d < 0.0) {
            d += 360.0;
        }
        while (d > 360.0) {
            d -= 360.0;
        }
        return d;
    }

    /**
     * Wraps into -180..180, the signed shortest arc; e.g. 190 gives -170.
     */
    public static double normalize180(double d) {
        while (d < -180.0) {
            d += 360.0;
        }
        while (d > 180.0) {
            d -= 360.0;
        }
        return d;
    }
}
