/*
 * Shows a non-cancellable dialog with a 0 to 100 bar and a status line, and drives it from
 * LiveData. show picks the LiveData by file extension, seeds it with a status of code 200, and
 * registers a Dispatcher of kind 10 holding this object; close removes that observer and dismisses
 * the dialog. show calls close first, so at most one dialog and one observer are live per
 * instance.
 */
package androidx.emoji2.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.bluetooth.DownloadStatus;
import app.bluetooth.FirmwareUploader;
import app.gnss.FileDldStat;
import app.ui.Dispatcher;
import jp.garmerix.jaltetor.madoca.R;

/**
 * Progress dialog of a file upload to the receiver (GNSS firmware, geoid or mesh file). The
 * service does the upload; this dialog follows FirmwareUploader's progress (for a GNSS firmware
 * .suf, the receiver's own FileDldStat reports) through Dispatcher kind 10.
 */
public final class UploadProgressDialog {
    /**
     * Guards close, so a second call, or a call before any show, does nothing.
     */
    public boolean active;
    public Object dialog;
    public Object progressBar;
    public Object statusText;
    public Dispatcher observer;
    /** What the dialog follows: FileDldStat's reports for a .suf, else FirmwareUploader's. */
    public LiveData source;

    /** Closes the dialog and stops following the upload. */
    public final void close() {
        if (!this.active) return;
        this.active = false;
        if (this.observer != null) {
            // source is set together with observer in show, so it is never null here.
            this.source.removeObserver(this.observer);
        }
        try {
            ((Dialog) this.dialog).dismiss();
        } catch (Exception ex) {
        }
    }

    /** Shows the dialog for the upload of fileName. */
    public final void show(Activity activity, String fileName) {
        close();
        View view = LayoutInflater.from(activity).inflate(R.layout.progress_dialog_horiz, null, false);
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar2);
        bar.setMax(100);
        bar.setProgress(0);
        TextView text = (TextView) view.findViewById(R.id.txtStatus);
        text.setText(fileName);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("File upload to receiver");
        builder.setView(view).setCancelable(false);
        this.progressBar = bar;
        this.statusText = text;
        Dialog dialog = builder.create();
        this.dialog = dialog;
        this.active = true;
        dialog.show();
        // The observer is created after the dialog is shown, so its first callback finds the bar
        // and text already in place.
        this.observer = new Dispatcher(10, this);
        // Both sources must really be MutableLiveData, since the cast below sets the start value
        // on them.
        this.source = fileName.endsWith(".suf") ? FileDldStat.sDispatcher : FirmwareUploader.progressData;
        DownloadStatus start = new DownloadStatus(); // not the last upload's end: 200, which the observer skips
        start.code = 200;
        ((MutableLiveData) this.source).setValue(start);
        // observe delivers the current value, the start status just set, to the new observer once
        // the activity is at least started.
        this.source.observe((LifecycleOwner) activity, this.observer);
    }
}
