/*
 * Process-wide executor that posts Runnables to the main thread through the Handler held by its
 * HandlerTaskExecutor.
 */
package app.mainthread;

import android.os.Looper;
import fonts.FontRetrievalCallback;

/**
 * 主线程执行器
 * 在主线程中执行任务
 */
public final class MainThreadExecutor extends FontRetrievalCallback {
    public static volatile MainThreadExecutor instance;
    public final HandlerTaskExecutor taskExecutor;

    public MainThreadExecutor() {
        this.taskExecutor = new HandlerTaskExecutor();
    }

    /**
     * Double-checked locking on the class; the volatile field lets the unlocked first check see a
     * fully built instance.
     */
    public static MainThreadExecutor getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (MainThreadExecutor.class) {
            if (instance == null) {
                instance = new MainThreadExecutor();
            }
        }
        return instance;
    }

    /**
     * 在主线程中执行任务
     */
    public final void postToMainThread(Runnable runnable) {
        HandlerTaskExecutor executor = taskExecutor;
        // 首次使用时才创建主线程Handler
        if (executor.mainHandler == null) {
            // Rechecked under executor.lock so concurrent first posts create only one Handler.
            synchronized (executor.lock) {
                if (executor.mainHandler == null) {
                    executor.mainHandler = HandlerTaskExecutor.createHandler(Looper.getMainLooper());
                }
            }
        }
        // post only queues the task; it runs later on the main thread, even when called from the
        // main thread.
        executor.mainHandler.post(runnable);
    }
}
