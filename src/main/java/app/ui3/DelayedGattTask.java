/*
 * Runs one of several small jobs, chosen by kind, when posted to run later. owner and payload are
 * cast per case, so the poster must pass the types that case expects or the run fails with
 * ClassCastException. Any kind without its own case, 20 included, treats payload as a
 * BluetoothGatt and asks it to discover services.
 */
package app.ui3;

import android.bluetooth.BluetoothGatt;
import android.view.View;
import android.widget.ArrayAdapter;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import app.config.ToneController;
import app.config.TrackLogger;
import app.layers.BackgroundTask;
import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.MainActivity;

/**
 * Small delayed or background jobs, chosen by kind; owner is the poster, payload the object acted on.
 * 9: the BLE scan found a device (refresh the device spinner and pick the stored one).
 * 10: hide the "Settings applying..." Snackbar. 11, 12: report a failed download or conversion
 * to the task's callback. 13, 14: release the inspection tone generator. 15: resume NTRIP after
 * the inspection paused it. 16: enable the register button again. 17: remove the oldest log files
 * beyond the log size limit. 20: discover the GATT services once the BLE link is up.
 */
public final class DelayedGattTask implements Runnable {
    public final Object owner;
    public final int kind;
    public final Object payload;

    public DelayedGattTask(Object owner, int kind, Object payload) {
        this.owner = owner;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 9: {
                ((ArrayAdapter) payload).notifyDataSetChanged();
                ((MainActivity) owner).selectDefaultDevice();
                return;
            }
            case 10:
                ((Snackbar) payload).dismiss();
                return;
            case 11:
            case 12: {
                BackgroundTask task = (BackgroundTask) owner;
                // With no callback set the failure is dropped. The message passed may be null when
                // the exception has none.
                if (task.callback != null) {
                    task.callback.onError(((Exception) payload).getMessage());
                }
                return;
            }
            case 13:
            case 14:
                ((ToneController) payload).toneGenerator.release();
                return;
            case 15:
                JalteTorLocationService.setFlags(524288);
                return;
            case 16:
                ((View) payload).setEnabled(true);
                return;
            case 17: {
                File[] files = (File[]) payload;
                // Oldest first, so removeOldFiles deletes from the oldest end.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        // Long.compare avoids the overflow that subtracting two timestamps into an
                        // int result could give.
                        return Long.compare(a.lastModified(), b.lastModified());
                    }
                });
                ((TrackLogger) owner).removeOldFiles(files, 0);
                return;
            }
            default:
                try {
                    ((BluetoothGatt) payload).discoverServices();
                } catch (SecurityException ex) {
                }
                return;
        }
    }
}
