/*
 * Holds the fields PayloadDecoder copies out of one kind-0 position item.
 */
package app.gnss;

public final class GeoPosition {
    public byte svType;
    public byte svId;
    public double latitude;
    public double longitude;
    public double altitude;
    public int tow;
    public short week;
}
