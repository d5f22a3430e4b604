/*
 * One scan result, keyed by address; seen is set whenever a scan reports that address.
 */
package app.bluetooth;

public final class ScannedDevice {
    public String address = "";
    public boolean seen = false;
}
