/*
 * Plain holder of three counts with no logic; each starts at 0.
 */
package app.gnss;

/**
 * One group of four counts from the text SatListParser reads.
 */
public final class Counters {
    public int received;
    public int dropped;
    public int errors;
}
