package com.google.android.material.datepicker;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

/**
 * The app's BLE receiver scanner (not a Material class; the name is what the shrinker left).
 * a: name prefixes to list, b: ArrayAdapter of names, c: ArrayList of ScannedDevice,
 * d: BluetoothAdapter, e: Handler, f: runnable run when a device is found,
 * g: the LeScanCallback, h: runnable that ends the scan.
 */
public final class d_2 {
    // Android's own LE scan example stops after 10 s; a scan left running drains the battery.
    public static final long SCAN_PERIOD_MS = 10000L;
    public Object a;
    public Object b;
    public Object c;
    public Object d;
    public Object e;
    public Object f;
    public Object g;
    public Object h;

    // Starts a scan that h ends after SCAN_PERIOD_MS, or stops the scan.
    @SuppressWarnings("deprecation")
    public final void a(boolean start) {
        BluetoothAdapter adapter = (BluetoothAdapter) this.d;
        if (adapter == null) {
            return;
        }
        if (start) {
            ((Handler) this.e).postDelayed((Runnable) this.h, SCAN_PERIOD_MS);
            adapter.startLeScan((BluetoothAdapter.LeScanCallback) this.g);
        } else {
            ((Handler) this.e).removeCallbacks((Runnable) this.h);
            adapter.stopLeScan((BluetoothAdapter.LeScanCallback) this.g);
        }
    }
}
