package app.config;

/**
 * GNSS signal quality information snapshot.
 *
 * Plain data holder with public mutable fields; not thread-safe.
 */
public final class SignalInfo {
    /** Signal quality metric */
    public int quality;

    /** Number of satellite PRNs */
    public int prnCount;

    /** Number of satellites used */
    public int satsUsed;

    /** Number of satellites visible */
    public int satsVisible;

    /** Horizontal dilution of precision */
    public float hdop;

    /** Channel count */
    public int channels;
}
