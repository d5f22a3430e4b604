package app.layers;

/**
 * Receives completion, progress and error events from a BackgroundTask or TaskQueue.
 */
public interface TaskCallback {
    /** Called when the work has completed. */
    void onComplete();
    /** Called with the current progress and the total. */
    void onProgress(long current, long total);
    /** Called on error with a message. */
    void onError(String message);
}
