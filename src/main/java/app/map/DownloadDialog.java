/*
 * Shows a progress dialog that cannot be cancelled and downloads the geoid data file in the
 * background, then reports the outcome through this object's callbacks. show2 must run first: it
 * sets the context, dialog and progress bar the callbacks use, then hands one download task, with
 * this object as listener, to a task queue run on a new thread.
 */
package app.map;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.layers.BackgroundTask;
import app.layers.DownloadTask;
import app.layers.ExtendedTaskCallback;
import app.layers.GeoidGrid;
import app.layers.TaskQueue;

import jp.garmerix.jaltetor.madoca.R;

public final class DownloadDialog implements ExtendedTaskCallback {
    public Context context;
    public AlertDialog dialog;
    public ProgressBar progressBar = null;

    public void show2(FragmentActivity activity) {
        this.context = activity;
        ProgressBar progressBar;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.progress_dialog_horiz, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0);
        builder.setTitle("Downloading japan data.\n Please wait...");
        builder.setView(view).setCancelable(false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        this.progressBar = progressBar;
        dialog = builder.create();
        dialog.show();

        TaskQueue taskQueue = new TaskQueue();
        // The source URL comes from the PREF_GEOID_URL preference when set, otherwise from
        // GeoidGrid.downloadUrl.
        taskQueue.addTask(new DownloadTask(PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_GEOID_URL", GeoidGrid.downloadUrl) , GeoidGrid.getDataFilePath(activity), this), "Geoid data");
        taskQueue.callback = this;
        new Thread(taskQueue).start();

    }

    @Override
    public void onComplete() {
        // Any exception from dismissing or from the toast is dropped here and in onError.
        try {
            dialog.dismiss();
            Toast.makeText(context, "Loading data(s) success",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onError(String errorMessage) {
        try {
            dialog.dismiss();
            Toast.makeText(context, "Loading data error !!!\n" + errorMessage,
                    Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onProgress(long l, long l1) {
        if (progressBar != null) {
            // Both values are divided by 1000 to fit an int; a total of 50,000,000 gives a maximum
            // of 50,000. The first argument sets the maximum, the second the progress.
            progressBar.setMax((int) (l / 1000));
            progressBar.setProgress((int) (l1 / 1000));
        }
    }

    @Override
    public void onTaskMessage(BackgroundTask task, String message) {

        // Unlike the other callbacks this one has no guard, so it needs the dialog that show2
        // creates.
        dialog.setTitle("Downloading " + message + ".\n Please wait...");
    }

}
