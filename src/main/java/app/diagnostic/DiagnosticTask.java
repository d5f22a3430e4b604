/*
 * Runs one of several diagnostic actions against a RecieverDiagnosticActivity, chosen by the type
 * given at construction. Types 0 and 1 send a command to the location service, and type 1 also
 * schedules a DelayedGattTask 1.3 s later. Type 2 is the repeating inspection tick. It bumps the
 * activity's dotCount, checks Bluetooth discovery deadlines in discoveryState and the test rules
 * in state, and reposts itself every second until the test completes or times out. Type 3 sends a
 * stop action to the service, and any other type tears the session down and re-enables the Start
 * button.
 */
package app.diagnostic;


import discovery.DiffListener;

import app.ui2.ServiceConnectionHandler;

import app.ui3.DelayedGattTask;

import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.inspect.RecieverDiagnosticActivity;

public final class DiagnosticTask implements Runnable {
    /**
     * Selects the branch in run; 0 to 3 have their own behaviour, and every other value runs the
     * teardown branch.
     */
    public final int type;
    public final RecieverDiagnosticActivity activity;

    public DiagnosticTask(RecieverDiagnosticActivity recieverDiagnosticActivity, int i) {
        this.type = i;
        this.activity = recieverDiagnosticActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.type;
        RecieverDiagnosticActivity recieverDiagnosticActivity = this.activity;
        switch (i) {
            case 0:
                // sendCommand is static, so this check only requires that the activity currently
                // holds a service reference.
                if (recieverDiagnosticActivity.locationService != null) {
                    JalteTorLocationService.sendCommand(32768, 0);
                }
                return;
            case 1:
                JalteTorLocationService jalteTorLocationService = recieverDiagnosticActivity.locationService;
                if (jalteTorLocationService != null) {
                    JalteTorLocationService.sendCommand(32768, 0);
                    // The service reference read above is the one handed to the delayed task,
                    // which runs 1300 ms later on uiHandler.
                    recieverDiagnosticActivity.uiHandler.postDelayed(new DelayedGattTask(this, 15, jalteTorLocationService), 1300L);
                }
                return;
            case 2:
                // dotCount counts ticks, one per run of this branch, and the task reposts itself
                // every 1000 ms; each deadline below is measured in these ticks.
                int i2 = ++recieverDiagnosticActivity.dotCount;
                // Fires only when the counter is exactly 15, and only when almanac is required and
                // errorCount is zero.
                if (recieverDiagnosticActivity.state.almanac && recieverDiagnosticActivity.errorCount == 0 && i2 == 15 && recieverDiagnosticActivity.locationService != null) {
                    JalteTorLocationService.sendCommand(1, 0);
                }
                int dotCount = recieverDiagnosticActivity.dotCount;
                DiffListener discoveryState = recieverDiagnosticActivity.discoveryState;
                // Still discovering after more than 8 ticks means the target was not found;
                // resetStartButton gets true here, unlike the two Bluetooth failures below.
                if (dotCount > 8 && discoveryState.discovering) {
                    recieverDiagnosticActivity.setStatus(-65536, "Not found target device");
                    RecieverDiagnosticActivity.resetStartButton(recieverDiagnosticActivity, true);
                }
                // pendingIndex and pendingCount are compared as tick numbers against dotCount,
                // with -1 meaning unset; e.g. pendingIndex 3 trips the init error at tick 19,
                // since 19 - 3 = 16 exceeds 15.
                int initTick = discoveryState.pendingIndex;
                if (initTick != -1 && recieverDiagnosticActivity.dotCount - initTick > 15) {
                    recieverDiagnosticActivity.setStatus(-65536, "Bluetooth Init error.\n ESP32の交換が必要かも知れません\n ");
                    RecieverDiagnosticActivity.resetStartButton(recieverDiagnosticActivity, false);
                }
                int slowTick = discoveryState.pendingCount;
                // The slow check applies only once pendingIndex is back at -1, more than 5 ticks
                // after pendingCount, while bluetoothFound is still false.
                if (slowTick != -1 && discoveryState.pendingIndex == -1 && recieverDiagnosticActivity.dotCount - slowTick > 5 && !recieverDiagnosticActivity.state.bluetoothFound) {
                    recieverDiagnosticActivity.setStatus(-65536, "Bluetooth too slow.\n ESP32の交換が必要かも知れません\n ");
                    RecieverDiagnosticActivity.resetStartButton(recieverDiagnosticActivity, false);
                }
                // While the status text still contains the inspecting message, it is rewritten
                // with value -256 on every tick.
                if (recieverDiagnosticActivity.statusText.getText().toString().indexOf("Inspecting ...") >= 0) {
                    recieverDiagnosticActivity.setStatus(-256, "Inspecting ...");
                }
                // The failure branches above do not return, so completion and timeout are still
                // evaluated on the same tick and decide whether the tick reposts itself.
                if (recieverDiagnosticActivity.state.isComplete(recieverDiagnosticActivity.dotCount)) {
                    RecieverDiagnosticActivity.resetStartButton(recieverDiagnosticActivity, false);
                } else {
                    boolean satelliteLock = recieverDiagnosticActivity.state.satelliteLock;
                    // With satelliteLock required the test gets 320 ticks, otherwise 200; e.g.
                    // tick 201 without satelliteLock ends the test as timed out.
                    if ((satelliteLock && recieverDiagnosticActivity.dotCount > 320) || (!satelliteLock && recieverDiagnosticActivity.dotCount > 200)) {
                        recieverDiagnosticActivity.setStatus(-65536, "TEST timeout. Not completed");
                        RecieverDiagnosticActivity.resetStartButton(recieverDiagnosticActivity, false);
                    } else {
                        recieverDiagnosticActivity.uiHandler.postDelayed(this, 1000L);
                    }
                }
                return;
            case 3:
                // The action is set before the intent is sent, so the service receives it as the
                // stop request; clearing serviceBound keeps a later teardown from unbinding again.
                recieverDiagnosticActivity.serviceIntent.setAction("jp.garmerix.JalteTor.STOP");
                if (recieverDiagnosticActivity.serviceBound) {
                    ServiceConnectionHandler serviceConnection = recieverDiagnosticActivity.serviceConnection;
                    if (serviceConnection != null) {
                        recieverDiagnosticActivity.unbindService(serviceConnection);
                    }
                    recieverDiagnosticActivity.serviceBound = false;
                }
                recieverDiagnosticActivity.startForegroundService(recieverDiagnosticActivity.serviceIntent);
                // Removes any queued pollTask so it does not run again after the stop intent.
                recieverDiagnosticActivity.uiHandler.removeCallbacks(recieverDiagnosticActivity.pollTask);
                return;
            default:
                // The poll is cancelled first, and the binding is released only while serviceBound
                // is set, so a repeated teardown skips unbindService.
                recieverDiagnosticActivity.uiHandler.removeCallbacks(recieverDiagnosticActivity.pollTask);
                if (recieverDiagnosticActivity.serviceBound) {
                    ServiceConnectionHandler serviceConnection2 = recieverDiagnosticActivity.serviceConnection;
                    if (serviceConnection2 != null) {
                        recieverDiagnosticActivity.unbindService(serviceConnection2);
                    }
                    recieverDiagnosticActivity.serviceBound = false;
                }
                // The button text and enabled state are reset last, after discoveryState.running
                // is cleared.
                recieverDiagnosticActivity.unlockAndUnbond();
                recieverDiagnosticActivity.startButton.setText("Start");
                recieverDiagnosticActivity.discoveryState.running = false;
                recieverDiagnosticActivity.startButton.setEnabled(true);
                return;
        }
    }
}
