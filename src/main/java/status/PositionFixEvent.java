package status;

/**
 * Statistics of the mock-location output: update frequency (Hz), whether mock output is active,
 * valid and total fix counts, the age histogram of recent fixes, and the monitoring flag.
 */
public final class PositionFixEvent {
    public float frequency;
    public boolean mockActive;
    public long validCount;
    public long totalCount;
    public int[] histogram = new int[10];
    public boolean monitoring;
}
