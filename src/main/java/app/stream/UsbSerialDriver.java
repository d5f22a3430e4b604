/*
 * Drives a USB serial port as a DataStream. start registers one receiver for device attach and
 * detach broadcasts and then calls openPort, which builds the port over the UsbManager, opens it
 * at the configured baud rate and applies the other line settings per channel. If access is
 * missing, openPort requests permission and returns false for now. handleMessage writes frame
 * payloads by bulk transfer, and stop unregisters the receiver before closePort releases the USB
 * resources. A null port means stopped, and errorMessage keeps the text of the last caught
 * exception.
 */
package app.stream;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import a4.a_2;
import a4.b_2;

import app.config.NtripStatus;
import app.config.SerialConfig;
import app.gnss.FrameHeader;

import e.AppBroadcastReceiver;

public final class UsbSerialDriver implements DataStream {
    public final Context context;
    public final SerialConfig config;
    public final AppBroadcastReceiver permissionReceiver = new AppBroadcastReceiver(1, this);
    public b_2 port;
    /**
     * Starts empty so getErrorMessage never returns null; only the catch blocks overwrite it, with
     * the exception message or, when that is null, its toString.
     */
    public String errorMessage = "";

    public UsbSerialDriver(Context context, SerialConfig config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    public boolean isStopped() {
        return this.port == null;
    }

    /**
     * Returns the boolean result of port.a with the baud rate, and only when it is true are data
     * bits, stop bit, parity and flow control applied. Any failure leaves port null, so isStopped
     * reports true afterwards.
     */
    public final boolean openPort() {
        SerialConfig config = this.config;
        Context context = this.context;
        UsbManager usbManager = (UsbManager) context.getSystemService("usb");
        try {
            this.port = new b_2(usbManager);
            boolean openPeripheral = this.port.a(config.baudRate);
            if (openPeripheral) {
                // Channels are numbered from 1
                for (int startAddress = 0; startAddress < (this.port.a != null ? this.port.a.c : 0); startAddress++) {
                    // The bound is port.a.c, or zero when port.a is null, in which case no channel
                    // settings are sent.
                    this.port.f(config.dataBits, startAddress + 1);
                    this.port.h(config.stopBit, startAddress + 1);
                    this.port.g(config.parity, startAddress + 1);
                    this.port.e(startAddress + 1, config.flowControl);
                }
            }
            return openPeripheral;
        } catch (a_2 permissionException) {
            // No access to the device yet: ask the user and retry when the permission broadcast arrives
            try {
                this.port = null;
                PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, new Intent("jp.garmerix.jalteTor.USB_PERMISSION"), 0);
                IntentFilter intentFilter = new IntentFilter("jp.garmerix.jalteTor.USB_PERMISSION");
                context.registerReceiver(this.permissionReceiver, intentFilter);
                // permissionException.a is passed as the UsbDevice. The PendingIntent fires the
                // action the receiver was registered for just above, so registration has to come
                // first.
                usbManager.requestPermission(permissionException.a, broadcast);
                return false;
            } catch (Exception e) {
                return false;
            }
        } catch (Exception e2) {
            this.port = null;
            if (e2.getMessage() != null) {
                this.errorMessage = e2.getMessage();
            } else {
                this.errorMessage = e2.toString();
            }
            return false;
        }
    }

    @Override
    public boolean start() {
        Context context = this.context;
        context.registerReceiver(this.permissionReceiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        context.registerReceiver(this.permissionReceiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
        return openPort();
    }

    @Override
    public boolean isConnected() {
        return this.port != null;
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public boolean handleMessage(byte[] input, FrameHeader messageHeader, NtripStatus ntripStatus) {
        b_2 usbPort = this.port;
        if (usbPort == null) {
            return false;
        }
        try {
            if (messageHeader != null && messageHeader.frameType == 1) {
                short inputLength = messageHeader.extraA;
                if (usbPort.a.c > 0) {
                    int sendPosition = 0;
                    byte[] outputBuffer = new byte[4096];
                    // Send in chunks of at most 4096 bytes
                    while (sendPosition < inputLength) {
                        int copyLength;
                        // Example with extraA 10000: copies of 4096, 4096 and 1808 bytes.
                        // sendPosition advances by the count actually transferred, so a short
                        // write resends the rest on the next pass.
                        if (sendPosition + outputBuffer.length > inputLength) {
                            copyLength = inputLength - sendPosition;
                        } else {
                            copyLength = outputBuffer.length;
                        }
                        System.arraycopy(input, sendPosition, outputBuffer, 0, copyLength);
                        // A timeout of 0 lets bulkTransfer wait without limit, and the first
                        // element of port.h is the endpoint written to.
                        int transferred = usbPort.e.bulkTransfer(usbPort.h[0], outputBuffer, copyLength, 0);
                        if (transferred < 0) {
                            return false;
                        }
                        sendPosition += transferred;
                    }
                    // True once any byte was sent; a zero or negative extraA skips the loop and
                    // gives false.
                    return sendPosition > 0;
                }
            }
            return false;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                this.errorMessage = e.getMessage();
            } else {
                this.errorMessage = e.toString();
            }
            return false;
        }
    }

    /**
     * When port.i is true, interfaces f[0] and f[1] are released, the connection is closed, and d
     * and e are cleared. Otherwise port.i(null, null, index) runs for each index below port.a.c.
     * port is nulled in every case.
     */
    public final void closePort() {
        b_2 usbPort = this.port;
        if (usbPort != null && usbPort.a != null) {
            if (usbPort.i) {
                UsbDeviceConnection usbDeviceConnection = usbPort.e;
                if (usbDeviceConnection != null) {
                    UsbInterface[] usbInterfaceArr = usbPort.f;
                    UsbInterface usbInterface = usbInterfaceArr[0];
                    if (usbInterface != null) {
                        usbDeviceConnection.releaseInterface(usbInterface);
                        usbInterfaceArr[0] = null;
                    }
                    UsbInterface usbInterface2 = usbInterfaceArr[1];
                    if (usbInterface2 != null) {
                        usbPort.e.releaseInterface(usbInterface2);
                        usbInterfaceArr[1] = null;
                    }
                    usbPort.e.close();
                }
                usbPort.d = null;
                usbPort.e = null;
            } else {
                for (int gravity = 0; gravity < usbPort.a.c; gravity++) {
                    usbPort.i(null, null, gravity);
                }
            }
        }
        this.port = null;
    }

    @Override
    public void stop() {
        // unregisterReceiver throws IllegalArgumentException if start never registered the
        // receiver.
        this.context.unregisterReceiver(this.permissionReceiver);
        closePort();
    }
}
