/*
 * Plain public fields that the service fills and the panel reads. Only recordBytes updates
 * counters itself, and only while started.
 */
package status;

import app.gnss.ObserverHolder;

/**
 * Statistics of the position output for the status panel (StatusObserver kind 1) and the
 * diagnostic screen: position rate (Hz), whether mock output is active, the link's two frame
 * counters, a ring of input-buffer fill samples, and the monitoring flag.
 */
public final class PositionFixEvent extends ObserverHolder {
    /** positions per second, published once per second */
    public float rate;
    /** mock-location providers are set up */
    public boolean mockActive;
    /** the receiver was already configured at start-up (monitoring mode: settings left alone) */
    public boolean pending;
    /** the link's counters as copied on each position (shown as timeBase/timeTick and percent) */
    public long timeBase;
    public long timeTick;
    /** seconds the link has delivered data (timeTick - timeBase), as the log buttons require */
    public long elapsedSec;
    /** buffered input bytes per position, scaled by rate; ten-slot ring written at histIndex */
    public int[] histogram = new int[10];
    public int histIndex;
    /** sensor fusion (compass) is applied to positions */
    public boolean active;
    /** statistics are kept only while the service is started */
    public boolean enabled;
    /** frames and bytes the session has read while started */
    public long frameCount;
    public long byteCount;

    /** Counts one frame of length bytes read from the receiver; nothing while not started. */
    public final void recordBytes(int length, boolean started) {
        // Frames read while not started are not counted. Example: recordBytes(120, true) twice,
        // then recordBytes(50, false), leaves frameCount 2 and byteCount 240.
        if (started) {
            this.frameCount++;
            this.byteCount += length;
        }
    }
}
