/*
 * Holds the one short value kept from each 8-byte sub-record.
 */
package app.gnss;

public final class SubBlock {
    public short value;
}
