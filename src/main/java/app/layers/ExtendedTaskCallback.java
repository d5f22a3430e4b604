package app.layers;

/**
 * Callback that is also told which task is starting and its message.
 */
public interface ExtendedTaskCallback extends TaskCallback {
    /** Called with the task that is about to run and its message. */
    void onTaskMessage(BackgroundTask task, String message);
}
