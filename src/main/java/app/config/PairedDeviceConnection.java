/*
 * Finds the Bluetooth device for a classic connection among the bonded devices. It matches by both
 * name and address, and in factory mode it also accepts any module whose name starts with "RNBT-".
 */
package app.config;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

import app.bluetooth.RfcommConnection;

public final class PairedDeviceConnection extends RfcommConnection {
   public boolean allowRnbt;
   public boolean rnbtFound;

   @Override
   public final boolean isRnbtFound() {
      return this.rnbtFound;
   }

   @Override
   public final BluetoothDevice resolveDevice() {
      // Cleared on every lookup, so it is true only when this call returned an "RNBT-" device.
      this.rnbtFound = false;
      Set<BluetoothDevice> bondedDevices = (this.adapter = BluetoothAdapter.getDefaultAdapter()).getBondedDevices();
      // Returns null when nothing is bonded or no device name is configured.
      if(bondedDevices.size() > 0 && !this.deviceName.equals("")) {
         for(BluetoothDevice device : bondedDevices) {
            String name = device.getName();
            if(name != null) {
               // any "RNBT-" module is taken when allowed
               if(this.allowRnbt && name.indexOf("RNBT-") == 0) {
                  this.rnbtFound = true;
                  return device;
               }

               if(name.equals(this.deviceName) && device.getAddress().equals(this.deviceAddress)) {
                  return device;
               }
            }
         }
      }

      return null;
   }

   public PairedDeviceConnection(String name) {
      super(name);
   }
}
