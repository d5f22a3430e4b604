package a4;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for the USB serial driver library the app was built with (a modified FTDriver, which
 * no Maven repository serves): thrown by b_2.a(baud) when the app lacks permission for the
 * device a; the caller asks the user and opens again on the permission broadcast.
 */
public final class a_2 extends Exception {
    public final UsbDevice a;

    public a_2(UsbDevice device) {
        super("USB permission required");
        this.a = device;
    }
}
