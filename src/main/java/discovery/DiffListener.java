/*
 * Plain mutable record of one run's discovery flags and tick marks; it has no logic, and the poll
 * code reads and writes the fields directly.
 */
package discovery;

/**
 * Bluetooth discovery and timing state of one inspection run. running: a run is in progress;
 * discovering: discovery is on and the target has not been found yet; pendingIndex: the tick at
 * which the receiver's Bluetooth initialisation started (-1: none pending); pendingCount: the tick
 * of the last fix message (-1: none yet). The poll tick compares these with the current tick.
 */
public final class DiffListener {
    public final int kind;
    public boolean running;
    public boolean discovering;
    /**
     * Both tick fields start at -1, the value that means none, rather than 0, which could be a
     * real tick.
     */
    public int pendingIndex = -1;
    public int pendingCount = -1;

    public DiffListener(int kind) {
        this.kind = kind;
    }
}
