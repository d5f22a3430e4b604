/*
 * Handles Bluetooth broadcasts for a receiver diagnostic screen, with one class serving two roles
 * picked by mode. Mode 0 follows bond-state changes for the device being paired, and any other
 * mode handles device-found results during discovery. A found device whose name matches the
 * pattern for the activity's current level, and whose signal is strong enough, starts a
 * lock-and-bond attempt. A completed bond schedules a follow-up action half a second later, while
 * failures go back to discovery. The receiver reads and writes the activity's connecting,
 * bondPending and status fields directly, so it shares that state with the activity.
 */
package app.diagnostic;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.activity.ActionRunnable;

import jp.garmerix.jaltetor.inspect.RecieverDiagnosticActivity;

public final class DiagnosticBluetoothReceiver extends BroadcastReceiver
{
  /**
   * Fixed at construction: 0 selects bond-state handling, and every other value selects discovery
   * handling.
   */
  public final int mode;
  public final RecieverDiagnosticActivity activity;
  
  public DiagnosticBluetoothReceiver(final RecieverDiagnosticActivity activity, final int mode) {
    this.mode = mode;
    this.activity = activity;
  }
  
  @Override
  public final void onReceive(final Context context, final Intent intent) {
    switch (this.mode) {
      case 0: {
        if (intent == null) {
          return;
        }
        // Acts only while a bond is pending for a known device; a missing bond-state extra reads
        // as -1, which falls into the failure branch below.
        if (this.activity.bondingDevice != null && this.activity.bondPending && "android.bluetooth.device.action.BOND_STATE_CHANGED".equals(intent.getAction())) {
          final int intExtra = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
          // 12: bonded, 11: still bonding, anything else: pairing failed
          if (intExtra == 12) {
            this.activity.bondPending = false;
            this.activity.setStatusText("Piared");
            // Clearing bondPending first stops later bond broadcasts from repeating this step; the
            // follow-up action runs on the UI handler after 500 ms.
            this.activity.uiHandler.postDelayed(new ActionRunnable(20, this), 500L);
          }
          else if (intExtra != 11) {
            // Clearing connecting lets a later found device start a fresh attempt once discovery
            // restarts.
            this.activity.connecting = false;
            this.activity.setStatusText("Piaring canceled");
            RecieverDiagnosticActivity.restartDiscovery(this.activity, true);
          }
        }
        return;
      }
      default: {
        if ("android.bluetooth.device.action.FOUND".equals(intent.getAction())) {
          final BluetoothDevice bluetoothDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
          final String name = bluetoothDevice.getName();
          // The status shows the activity's discovery count for every found device, including one
          // without a name.
          this.activity.setStatusText(String.format("Discovering... %d", Integer.valueOf(this.activity.discoveryCount)));
          if (name != null) {
            // Each level maps to one name test. Most are substring matches anywhere in the name,
            // but level 6 needs the name to start with GW, and levels outside 0 to 6 never match.
            // For example, a name containing RWS.DCM matches at levels 0, 1 and 2.
            final int level = this.activity.state.level;
            boolean b = false;
            if (level == 0) {
              b = (name.indexOf("RWS.") >= 0);
            }
            else if (level == 6) {
              b = (name.indexOf("GW") == 0);
            }
            else if (level == 1) {
              b = (name.indexOf("RWS.DC") >= 0);
            }
            else if (level == 2) {
              b = (name.indexOf("RWS.DCM") >= 0);
            }
            else if (level == 3) {
              b = (name.indexOf("RZS.D") >= 0);
            }
            else if (level == 4) {
              b = (name.indexOf("RZS.DC") >= 0);
            }
            else if (level == 5) {
              b = (name.indexOf("DG-PRO1S") >= 0);
            }
            if (b) {
              // A missing RSSI extra defaults to Short.MIN_VALUE, which fails the -50 check, so
              // such a device is ignored.
              final int shortExtra = intent.getShortExtra("android.bluetooth.device.extra.RSSI", Short.MIN_VALUE);
              boolean connected = true;
              // Only connect to a nearby device, and only once
              if (shortExtra >= -50 && !this.activity.connecting) {
                // Set before bonding, so further found broadcasts skip this block while the
                // attempt runs.
                this.activity.connecting = true;
                String.format("%s %s %S %d", (String)this.activity.receiverSpinner.getSelectedItem(), bluetoothDevice.getName(), bluetoothDevice.getAddress(), Integer.valueOf(shortExtra));
                try {
                  // A false result and an exception both restart discovery; on success nothing
                  // more happens in this method.
                  if (!RecieverDiagnosticActivity.lockAndBond(this.activity, bluetoothDevice)) {
                    connected = false;
                  }
                  if (!connected) {
                    RecieverDiagnosticActivity.restartDiscovery(this.activity, true);
                  }
                }
                catch (Exception ex) {
                  this.activity.setStatus(-65536, ex.getMessage());
                  RecieverDiagnosticActivity.restartDiscovery(this.activity, true);
                }
              }
            }
          }
        }
      }
    }
  }
}
