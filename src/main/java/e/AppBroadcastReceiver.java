/*
 * Routes system broadcasts either to a USB serial driver or to the GPS service, depending on the
 * kind set at construction. target is cast to the matching type on every call, so kind and target
 * must agree or onReceive throws ClassCastException.
 */
package e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.config.GpsService;
import app.stream.UsbSerialDriver;

/**
 * The app's broadcast receivers, one class switched on kind.
 * Kind 1: USB serial output (UsbSerialDriver): the permission answer and attach re-open the port,
 * detach closes it.
 * Kind 2: screen on/off for GpsService: the receiver goes to its screen-on or screen-off power
 * settings (flag 4 at once, flag 8 through the worker).
 */
public final class AppBroadcastReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public AppBroadcastReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with no action are dropped before any cast, so such an intent never touches
        // the target.
        if (action == null) {
            return;
        }
        switch (this.kind) {
            case 1: {
                UsbSerialDriver driver = (UsbSerialDriver) this.target;
                if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    driver.closePort();
                } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    driver.openPort();
                } else if (action.equals("jp.garmerix.jalteTor.USB_PERMISSION")) {
                    // A denied request leaves the port closed, and a missing extra counts as
                    // denied.
                    if (intent.getBooleanExtra("permission", false)) {
                        driver.openPort();
                    }
                }
                return;
            }
            // Every kind other than 1 is handled as the screen receiver.
            default: {
                GpsService service = (GpsService) this.target;
                boolean screenOn = action.equals("android.intent.action.SCREEN_ON");
                // Any action other than screen on or off ends here with an early return.
                if (!screenOn && !action.equals("android.intent.action.SCREEN_OFF")) {
                    return;
                }
                // When extras is null the screen change is dropped, not queued for later.
                if (service.extras != null) {
                    service.extras.updateFlags(screenOn ? 4 : 8);
                }
            }
        }
    }
}
