package a4;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the USB serial driver library the app was built with (a modified FTDriver, which
 * no Maven repository serves), on Android's USB host API, with the members UsbSerialDriver uses:
 * a(baud) opens the first FTDI (vendor 0x0403) or CDC-ACM device, f/h/g/e set data bits, stop
 * bits, parity and flow control of a channel (numbered from 1) and apply them at once; the caller
 * writes with e.bulkTransfer(h[0], ...) and closes through i (CDC) or i(null, null, n) (FTDI).
 * FTDI requests and the baud divisor follow the chip vendor's published application notes; CDC-ACM
 * follows the USB CDC PSTN specification.
 */
public final class b_2 {
    private static final int FTDI_VENDOR = 0x0403;
    private static final int FTDI_RESET = 0x00;
    private static final int FTDI_SET_FLOW_CTRL = 0x02;
    private static final int FTDI_SET_BAUDRATE = 0x03;
    private static final int FTDI_SET_DATA = 0x04;
    private static final int CDC_SET_LINE_CODING = 0x20;
    private static final int CDC_SET_CONTROL_LINE_STATE = 0x22;
    private static final int TIMEOUT_MS = 500;

    /** The open device: c is its number of channels (serial ports). */
    public static final class Info {
        public final int c;

        Info(int channels) {
            this.c = channels;
        }
    }

    public final UsbManager b;
    public Info a;
    public UsbDevice d;
    public UsbDeviceConnection e;
    public final UsbInterface[] f = new UsbInterface[2];
    public final UsbEndpoint[] h = new UsbEndpoint[2];
    // true for a CDC-ACM device, false for FTDI
    public boolean i;
    private int baud;
    private final int[] dataBits = {8, 8};
    private final int[] stopBits = new int[2];
    private final int[] parity = new int[2];

    public b_2(UsbManager manager) {
        this.b = manager;
    }

    /**
     * Opens the first supported device at baud. Throws a_2 when permission is missing; false when
     * no device is attached or it cannot be opened.
     */
    public final boolean a(int baud) throws a_2 {
        this.baud = baud;
        for (UsbDevice device : this.b.getDeviceList().values()) {
            boolean ftdi = device.getVendorId() == FTDI_VENDOR;
            boolean cdc = !ftdi && findCdcData(device) != null;
            if (!ftdi && !cdc) {
                continue;
            }
            if (!this.b.hasPermission(device)) {
                throw new a_2(device);
            }
            UsbDeviceConnection conn = this.b.openDevice(device);
            if (conn == null) {
                return false;
            }
            this.d = device;
            this.e = conn;
            this.i = cdc;
            return cdc ? openCdc(device) : openFtdi(device);
        }
        return false;
    }

    private boolean openFtdi(UsbDevice device) {
        int n = Math.min(device.getInterfaceCount(), this.f.length);
        for (int ch = 0; ch < n; ch++) {
            UsbInterface intf = device.getInterface(ch);
            if (!this.e.claimInterface(intf, true)) {
                return false;
            }
            this.f[ch] = intf;
            this.h[ch] = endpoint(intf, UsbConstants.USB_DIR_OUT);
            ftdi(FTDI_RESET, 0, ch + 1);
            setBaud(ch + 1);
        }
        this.a = new Info(n);
        return n > 0;
    }

    private boolean openCdc(UsbDevice device) {
        UsbInterface data = findCdcData(device);
        for (int k = 0; k < device.getInterfaceCount(); k++) {
            if (device.getInterface(k).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                this.f[1] = device.getInterface(k);
                this.e.claimInterface(this.f[1], true);
                break;
            }
        }
        if (!this.e.claimInterface(data, true)) {
            return false;
        }
        this.f[0] = data;
        this.h[0] = endpoint(data, UsbConstants.USB_DIR_OUT);
        this.a = new Info(1);
        this.e.controlTransfer(0x21, CDC_SET_CONTROL_LINE_STATE, 0x03, commIndex(), null, 0, TIMEOUT_MS);
        return applyCdc();
    }

    // data bits of channel ch
    public final void f(int bits, int ch) {
        this.dataBits[ch - 1] = bits == 7 ? 7 : 8;
        apply(ch);
    }

    // stop bits of channel ch: 0 one, 1 one and a half, 2 two
    public final void h(int stop, int ch) {
        this.stopBits[ch - 1] = stop;
        apply(ch);
    }

    // parity of channel ch: 0 none, 1 odd, 2 even, 3 mark, 4 space
    public final void g(int par, int ch) {
        this.parity[ch - 1] = par;
        apply(ch);
    }

    // flow control of channel ch: 0 none, 1 RTS/CTS, 2 DTR/DSR, 4 XON/XOFF (FTDI only)
    public final void e(int ch, int flow) {
        if (!this.i) {
            ftdi(FTDI_SET_FLOW_CTRL, 0, (flow << 8) | ch);
        }
    }

    /**
     * Releases channel ch's interface (FTDI); the connection closes once none is left. device
     * and intf name a new interface to take instead; null only releases.
     */
    public final void i(UsbDevice device, UsbInterface intf, int ch) {
        if (this.e == null || ch >= this.f.length) {
            return;
        }
        if (this.f[ch] != null) {
            this.e.releaseInterface(this.f[ch]);
            this.f[ch] = null;
        }
        if (device != null && intf != null && this.e.claimInterface(intf, true)) {
            this.f[ch] = intf;
            this.h[ch] = endpoint(intf, UsbConstants.USB_DIR_OUT);
            return;
        }
        if (this.f[0] == null && this.f[1] == null) {
            this.e.close();
            this.e = null;
            this.d = null;
        }
    }

    private void apply(int ch) {
        if (this.e == null) {
            return;
        }
        if (this.i) {
            applyCdc();
        } else {
            ftdi(FTDI_SET_DATA, this.dataBits[ch - 1] | (this.parity[ch - 1] << 8) | (this.stopBits[ch - 1] << 11), ch);
        }
    }

    private boolean applyCdc() {
        byte[] coding = {(byte) this.baud, (byte) (this.baud >> 8), (byte) (this.baud >> 16), (byte) (this.baud >> 24),
                (byte) this.stopBits[0], (byte) this.parity[0], (byte) this.dataBits[0]};
        return this.e.controlTransfer(0x21, CDC_SET_LINE_CODING, 0, commIndex(), coding, coding.length, TIMEOUT_MS) >= 0;
    }

    private int commIndex() {
        return this.f[1] != null ? this.f[1].getId() : 0;
    }

    // FTDI divisor: 3 MHz / baud in eighths, the fraction coded as the chip expects.
    private void setBaud(int ch) {
        final int[] frac = {0, 3, 2, 4, 1, 5, 6, 7};
        int divisor3 = (24000000 + this.baud / 2) / this.baud;
        int divisor = (divisor3 >> 3) | (frac[divisor3 & 7] << 14);
        if (divisor == 1) {
            divisor = 0;
        } else if (divisor == 0x4001) {
            divisor = 1;
        }
        int index = (divisor >> 16) & 0xFF;
        if (this.d.getInterfaceCount() > 1) {
            index = (index << 8) | ch;
        }
        ftdi(FTDI_SET_BAUDRATE, divisor & 0xFFFF, index);
    }

    private void ftdi(int request, int value, int index) {
        this.e.controlTransfer(0x40, request, value, index, null, 0, TIMEOUT_MS);
    }

    private static UsbInterface findCdcData(UsbDevice device) {
        for (int k = 0; k < device.getInterfaceCount(); k++) {
            if (device.getInterface(k).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return device.getInterface(k);
            }
        }
        return null;
    }

    private static UsbEndpoint endpoint(UsbInterface intf, int direction) {
        for (int k = 0; k < intf.getEndpointCount(); k++) {
            UsbEndpoint ep = intf.getEndpoint(k);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) {
                return ep;
            }
        }
        return null;
    }
}
