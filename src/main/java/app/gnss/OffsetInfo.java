/*
 * Plain holder pairing an int offset with a short stride.
 */
package app.gnss;

public final class OffsetInfo {
    public int offset;
    public short stride;
}
