package app.gnss;

import android.os.SystemClock;

public final class TimeConverter {
    public long firstTimestamp;
    public long offsetNanos;

    /**
     * Converts a device timestamp (in milliseconds) to elapsed realtime nanoseconds.
     * Uses the first timestamp as reference; the offset is pulled back whenever
     * the result runs ahead of the elapsed realtime clock.
     */
    public final long toElapsedNanos(final long timeMillis) {
        final long firstTimestamp = this.firstTimestamp;
        final long offsetNanos = this.offsetNanos;
        final long diff = offsetNanos == 0L ? 0L : timeMillis - firstTimestamp;
        long result;
        // A zero offset marks the first call: anchor to the current elapsed realtime clock.
        if (offsetNanos == 0L) {
            result = SystemClock.elapsedRealtimeNanos();
            this.offsetNanos = result;
            this.firstTimestamp = timeMillis;
        } else {
            result = offsetNanos;
        }
        // Milliseconds scale to nanoseconds: 250 ms adds 250,000,000 ns.
        result += diff * 1000000L;

        final long rtNanos = SystemClock.elapsedRealtimeNanos();
        final long drift = result - rtNanos;
        // If the result lands after now, the offset is pulled back by the excess for later calls;
        // this call still returns the unadjusted value.
        if(Long.compareUnsigned(result, rtNanos) > 0) {
            this.offsetNanos -= drift;
        }
        return result;
    }
}
