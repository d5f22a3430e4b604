/*
 * Ties one firmware-update dialog to the shared FirmwareDownloader.appState LiveData. Construction
 * creates the observer and resets the status to 200. close unregisters the observer and dismisses
 * the dialog, and the active flag keeps it from running twice.
 */
package firmware;

import android.app.Dialog;

import androidx.lifecycle.Observer;

import app.bluetooth.DownloadStatus;
import app.bluetooth.FirmwareDownloader;
import app.ui.Dispatcher;

/**
 * State of the DMP firmware update dialog: the dialog and its views, and the observer (Dispatcher
 * kind 11) that shows FirmwareDownloader's progress in it while active.
 */
public final class FirmwareUpdateState {
    public final int kind;
    public boolean active;
    /**
     * Held as Object and cast to Observer when removed, so it must stay the Dispatcher created
     * here.
     */
    public Object observer;
    public Object view;
    public Object progressText;
    public Object progressBar;
    public Object dialog;

    public FirmwareUpdateState(int kind) {
        this.kind = kind;
        this.active = true;
        this.observer = new Dispatcher(11, this);
        // The progress LiveData keeps the last update's end (202 or -2) and hands it to each new
        // observer: a new dialog starts from 200 (connecting), which the observer skips.
        DownloadStatus start = new DownloadStatus();
        start.code = 200;
        FirmwareDownloader.appState.setValue(start);
    }

    /** Closes the dialog and stops following the download; a second call does nothing. */
    public final void close() {
        if (!active) return;
        active = false;
        FirmwareDownloader.appState.removeObserver((Observer) observer);
        if (dialog != null) {
            // Any exception from dismiss is swallowed; by then the observer has already been
            // removed.
            try {
                ((Dialog) dialog).dismiss();
            } catch (Exception ex) {
            }
        }
    }
}
