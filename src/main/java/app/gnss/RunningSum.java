package app.gnss;

// Small helper class for averaging
public final class RunningSum {
    /**
     * A long sum keeps many added intervals from overflowing. count must be positive before
     * dividing.
     */
    public long sum;
    public int count;
}
