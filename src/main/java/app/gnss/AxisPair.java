/*
 * Two signed byte values, major and minor, with no behaviour of their own.
 */
package app.gnss;

public final class AxisPair {
    public byte major;
    public byte minor;
}
