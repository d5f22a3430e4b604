/*
 * Runs queued BackgroundTasks in order on the thread calling run, installing itself as each task's
 * callback so progress and errors reach the callback the task had when added. Before each task it
 * posts the task's message to listener and pauses 100 ms; afterwards it waits until the handler
 * has drained. An error stops the queue; otherwise onComplete is posted to the last task's
 * original callback.
 */
package app.layers;

import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Runs background tasks one after another and forwards their callbacks.
 */
public final class TaskQueue implements Runnable, TaskCallback
{
    public final Handler handler = new Handler();
    public final ArrayList tasks = new ArrayList();
    public final ArrayList taskMessages = new ArrayList();
    public final ArrayList taskCallbacks = new ArrayList();
    public TaskCallback callback;
    public ExtendedTaskCallback listener = null;
    public boolean cancelled = false;

    /**
     * Call before running, since it swaps the task's callback; the three lists stay index-aligned.
     */
    public void addTask(BackgroundTask task, String message)
    {
        tasks.add(task);
        taskMessages.add(message);
        taskCallbacks.add(task.callback);
        task.callback = this;
    }

    @Override
    public void onComplete()
    {

    }

    @Override
    public void onProgress(long current, long total)
    {
        if (callback!=null) {
            callback.onProgress(current, total);
        }
    }

    @Override
    public void onError(String message) {
        cancelled = true;
        if (callback!=null) {
            callback.onError(message);
        }
    }

    @Override
    public void run()
    {
        cancelled = false;
        for (int i = 0; i < tasks.size(); i++)
        {
            if (listener!=null) {
                String msg = (String) taskMessages.get(i);
                BackgroundTask task = (BackgroundTask) tasks.get(i);
                handler.post(() -> listener.onTaskMessage(task, msg));
            }
            try {Thread.sleep(100);} catch (InterruptedException e) {};

            // Forwarded progress and errors go to this task's own original callback.
            callback = (TaskCallback) taskCallbacks.get(i);
            ((BackgroundTask) tasks.get(i)).run();
            // A task posts its error to the handler: wait until the handler has run what it posted.
            CountDownLatch posted = new CountDownLatch(1);
            // Runs only after anything the task posted earlier, such as onError, so cancelled is
            // up to date.
            handler.post(posted::countDown);
            try {posted.await();} catch (InterruptedException e) {};
            if (cancelled) {
                return;
            }
        }
        if (!cancelled && callback!=null && cancelled==false) {
            handler.post(()-> {
                callback.onComplete();
            });
        }
    }
}
