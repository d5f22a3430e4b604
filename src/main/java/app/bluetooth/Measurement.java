/*
 * Plain holder of three byte flags plus a point index and count, with no behaviour of its own.
 */
package app.bluetooth;

public final class Measurement {
    public byte flagA;
    public byte flagB;
    public byte flagC;
    public int pointIndex;
    public int pointCount;
}
