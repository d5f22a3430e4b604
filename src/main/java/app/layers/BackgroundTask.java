/*
 * Runnable work that reports through callback, posting via a handler bound to the constructing
 * thread's looper.
 */
package app.layers;

import android.os.Handler;

public abstract class BackgroundTask implements Runnable {
    public final Handler handler = new Handler();
    public TaskCallback callback;
}
