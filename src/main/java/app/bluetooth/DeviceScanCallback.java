/*
 * Fills a BleScanner's device list from LE scan results. A device is considered only when it has a
 * name that begins with one of namePrefixes. A device already in devices by address is just
 * flagged seen again. A new one has its name added to nameAdapter and a ScannedDevice added to
 * devices, and onFound is posted on handler. This callback appends to nameAdapter and devices
 * together, so entries it adds keep matching positions.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.widget.ArrayAdapter;

import com.google.android.material.datepicker.BleScanner;

import java.util.ArrayList;

public final class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {
    public final BleScanner holder;

    public DeviceScanCallback(BleScanner dp) {
        holder = dp;
    }

    // Lists devices whose name starts with one of the known prefixes, once per address.
    @Override
    public final void onLeScan(BluetoothDevice device, int i, byte[] bArr) {
        // Unnamed devices are ignored.
        if (device.getName() != null) {
            device.getName();
            // matches ends up meaning "already listed"; it is reset to false for each prefix that
            // fits.
            boolean matches = true;
            for (int i2 = 0; i2 < ((ArrayList) holder.namePrefixes).size(); i2++) {
                // indexOf equal to 0 is a prefix test: prefix "AB" accepts "AB12" but not "XAB".
                if (device.getName().indexOf((String) ((ArrayList) holder.namePrefixes).get(i2)) == 0) {
                    matches = false;
                    // The scan has no break, so every entry with this address is flagged seen.
                    for (int i3 = 0; i3 < ((ArrayList) holder.devices).size(); i3++) {
                        ScannedDevice k = (ScannedDevice) ((ArrayList) holder.devices).get(i3);
                        if (k.address.equals(device.getAddress())) {
                            k.seen = true;
                            matches = true;
                        }
                    }
                    // Only a first sighting is appended to both holder.nameAdapter and
                    // holder.devices. A name matching several entries finds its address already
                    // listed on the later passes.
                    if (!matches) {
                        ((ArrayAdapter) holder.nameAdapter).add(device.getName());
                        // The new entry starts out seen, like a re-sighted one.
                        ScannedDevice k = new ScannedDevice();
                        k.address = device.getAddress();
                        k.seen = true;
                        ((ArrayList) holder.devices).add(k);
                        ((ArrayAdapter) holder.nameAdapter).notifyDataSetChanged();
                        ((Handler) holder.handler).post((Runnable) holder.onFound);
                    }
                }
            }
        }
    }
}
