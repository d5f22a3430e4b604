/*
 * Reference-counts bindings to external services keyed by ServiceConfig, sharing one
 * ServiceConnectionState per key among many GpsReceiverState callbacks. bind creates or reuses the
 * state and starts the real bind through ConnectionTracker; unbind drops a callback and, when the
 * last one leaves, queues message 0 so ConnectionTimeoutHandler unbinds after unbindDelayMs.
 * Message 1 is the bind timeout that ServiceConnectionState queues. Every access to connections
 * locks that map, and the state and handler classes lock the same map.
 */
package app.connection;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import app.maps.util.ParcelUtils;
import connectiontracker.ConnectionTracker;
import ipc.CallbackHandler;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 连接监管者
 *
 * 管理应用与外部服务的连接状态，处理连接的建立、维护和断开
 */
public final class ConnectionSupervisor {
    public static final Object lock = new Object();
    public static ConnectionSupervisor instance;
    public static HandlerThread handlerThread;
    public final HashMap connections = new HashMap();
    public final Context appContext;
    public final ConnectionTracker connector;
    /**
     * Delay before a connection with no callbacks is really unbound: 5000 ms, so a bind for the
     * same key within five seconds cancels it and reuses the live binding.
     */
    public final long unbindDelayMs;
    /**
     * Used by ServiceConnectionState.bind as the wait for onServiceConnected before message 1
     * fires; 300000 ms is five minutes.
     */
    public final long idleTimeoutMs;
    /**
     * Its callback is ConnectionTimeoutHandler; message 0 means delayed unbind and message 1 means
     * bind timeout, both carrying the ServiceConfig as obj.
     */
    public volatile CallbackHandler handler;

    public ConnectionSupervisor(Context context, Looper looper) {
        ConnectionTimeoutHandler callback = new ConnectionTimeoutHandler(this);
        this.appContext = context.getApplicationContext();
        this.handler = new CallbackHandler(looper, callback);
        // 懒加载全局连接跟踪器
        if (ConnectionTracker.instance == null) {
            // Double-checked creation under ConnectionTracker.lock, so concurrent supervisors
            // install only one tracker with its connections map.
            synchronized (ConnectionTracker.lock) {
                if (ConnectionTracker.instance == null) {
                    ConnectionTracker created = new ConnectionTracker();
                    created.connections = new ConcurrentHashMap<>();
                    ConnectionTracker.instance = created;
                }
            }
        }
        ConnectionTracker tracker = ConnectionTracker.instance;
        ParcelUtils.checkNotNull(tracker);
        this.connector = tracker;
        this.unbindDelayMs = 5000L;
        this.idleTimeoutMs = 300000L;
    }

    /**
     * Removes one callback from the connection for a config rebuilt from the four arguments, so
     * lookup depends on them matching the key used in bind. Throws if no state exists or the
     * callback was never added. When the last callback leaves, the state stays in the map and
     * message 0 is queued; a bind before it fires removes that message.
     */
    public final void unbind(
            String serviceName, String packageName, int bindFlags, GpsReceiverState gpsReceiverStateconnection, boolean enabled) {
        ServiceConfig key = new ServiceConfig(serviceName, packageName, bindFlags, enabled);
        synchronized (this.connections) {
            ServiceConnectionState state = (ServiceConnectionState) this.connections.get(key);
            if (state == null) {
                throw new IllegalStateException(
                        "Nonexistent connection status for service config: "
                                .concat(key.toString()));
            } else if (state.callbacks.containsKey(gpsReceiverStateconnection)) {
                state.callbacks.remove(gpsReceiverStateconnection);
                if (state.callbacks.isEmpty()) {
                    Message obtainMessage = this.handler.obtainMessage(0, key);
                    this.handler.sendMessageDelayed(obtainMessage, this.unbindDelayMs);
                }
            } else {
                throw new IllegalStateException(
                        "Trying to unbind a GmsServiceConnection  that was not bound before.  config="
                                .concat(key.toString()));
            }
        }
    }

    /**
     * Adds a callback to the shared connection for key and returns whether the underlying bind is
     * in effect. A new key gets a fresh state that binds at once. An existing key first cancels a
     * pending delayed unbind and rejects a duplicate callback; in state 3 the new callback simply
     * waits for onServiceConnected.
     */
    public final boolean bind(ServiceConfig key, GpsReceiverState gpsReceiverState, String clientName) {
        boolean bound;
        synchronized (connections) {
            ServiceConnectionState serviceConnectionState = (ServiceConnectionState) connections.get(key);
            if (serviceConnectionState == null) {
                serviceConnectionState = new ServiceConnectionState(this, key);
                // The callback is registered before bind starts, so it is among those notified
                // when onServiceConnected walks the callbacks.
                serviceConnectionState.callbacks.put(gpsReceiverState, gpsReceiverState);
                serviceConnectionState.bind(clientName);
                this.connections.put(key, serviceConnectionState);
            } else {
                // Cancels the delayed unbind queued when the last callback left, keeping the live
                // binding.
                this.handler.removeMessages(0, key);
                if (serviceConnectionState.callbacks.containsKey(gpsReceiverState)) {
                    throw new IllegalStateException(
                            "Trying to bind a GmsServiceConnection that was already connected before.  config="
                                    .concat(key.toString()));
                }
                serviceConnectionState.callbacks.put(gpsReceiverState, gpsReceiverState);
                int i = serviceConnectionState.state;
                // State 1 is already connected, so the newcomer gets onServiceConnected
                // immediately with the cached component name and binder.
                if (i == 1) {
                    gpsReceiverState.onServiceConnected(
                            serviceConnectionState.componentName, serviceConnectionState.binder);
                } else if (i == 2) {
                    // State 2 means disconnected or a failed earlier bind, so a new bind is
                    // attempted.
                    serviceConnectionState.bind(clientName);
                }
            }
            bound = serviceConnectionState.isBound;
        }
        return bound;
    }

}
