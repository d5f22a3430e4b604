/*
 * Holds the lazily built main-thread Handler used by MainThreadExecutor, with lock guarding its
 * creation, and builds asynchronous Handlers for any Looper.
 */
package app.mainthread;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;
import fonts.FontRetrievalCallback;

/**
 * 持有主线程Handler的任务执行器
 */
public final class HandlerTaskExecutor extends FontRetrievalCallback {
    public final Object lock;
    /**
     * Volatile so the double-checked creation in MainThreadExecutor sees a fully built Handler.
     */
    public volatile Handler mainHandler;

    public HandlerTaskExecutor() {
        this.lock = new Object();
        Executors.newFixedThreadPool(4, new TaskThreadFactory());
    }

    /**
     * Returns a Handler whose messages are asynchronous and so not held back by sync barriers. API
     * 28 and up use AsyncHandlerFactory; older versions call Handler's hidden (Looper, Callback,
     * boolean) constructor by reflection, and any reflection failure falls back to an ordinary
     * synchronous Handler.
     */
    public static Handler createHandler(Looper looper) {
        if (Build.VERSION.SDK_INT >= 28) {
            return AsyncHandlerFactory.create(looper);
        }
        // 低版本通过反射调用隐藏的异步Handler构造函数，失败时退回普通Handler
        try {
            return (Handler) Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, boolean.class).newInstance(looper, null, Boolean.TRUE);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
            return new Handler(looper);
        } catch (InvocationTargetException e) {
            return new Handler(looper);
        }
    }
}
