/*
 * Starts and stops a Bluetooth LE scan using the adapter and callback kept in the Object fields.
 * The fields are cast on use, so before scan is called they must hold a BluetoothAdapter, a
 * Handler, a Runnable and a LeScanCallback.
 */
package com.google.android.material.datepicker;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

/**
 * The app's BLE receiver scanner (not a Material class; the package is what the shrinker left).
 * nameAdapter holds the names found and devices their ScannedDevice entries; onFound runs when a
 * device is found.
 */
public final class BleScanner {
    // Android's own LE scan example stops after 10 s; a scan left running drains the battery.
    public static final long SCAN_PERIOD_MS = 10000L;
    public Object namePrefixes;
    public Object nameAdapter;
    public Object devices;
    public Object bluetoothAdapter;
    public Object handler;
    public Object onFound;
    public Object scanCallback;
    public Object stopTask;

    // Starts a scan that stopTask ends after SCAN_PERIOD_MS, or stops the scan.
    @SuppressWarnings("deprecation")
    public final void scan(boolean start) {
        BluetoothAdapter adapter = (BluetoothAdapter) this.bluetoothAdapter;
        // With no adapter set, starting and stopping both do nothing.
        if (adapter == null) {
            return;
        }
        if (start) {
            ((Handler) this.handler).postDelayed((Runnable) this.stopTask, SCAN_PERIOD_MS);
            adapter.startLeScan((BluetoothAdapter.LeScanCallback) this.scanCallback);
        } else {
            ((Handler) this.handler).removeCallbacks((Runnable) this.stopTask);
            adapter.stopLeScan((BluetoothAdapter.LeScanCallback) this.scanCallback);
        }
    }
}
