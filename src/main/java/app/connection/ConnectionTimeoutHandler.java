/*
 * Runs ConnectionSupervisor's delayed work: message 0 finishes a deferred unbind and message 1
 * handles a bind that got no onServiceConnected in time. Both cases lock supervisor.connections,
 * look the state up by the ServiceConfig in message.obj, and recheck its condition, since binds
 * and callbacks may have changed it after the message was queued.
 */
package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import app.maps.util.ParcelUtils;
import connectiontracker.ConnectionTracker;

/**
 * 连接超时处理器
 * 处理连接超时消息
 */
public final class ConnectionTimeoutHandler implements Handler.Callback {
    public final ConnectionSupervisor supervisor;

    public ConnectionTimeoutHandler(ConnectionSupervisor supervisor) {
        this.supervisor = supervisor;
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (message.what) {
            case 0:
                // 延迟解绑已无回调的连接
                synchronized (supervisor.connections) {
                    ServiceConfig key = (ServiceConfig) message.obj;
                    ServiceConnectionState serviceConnectionState =
                            (ServiceConnectionState) supervisor.connections.get(key);
                    // If a callback was added after the message was queued, the connection is left
                    // in place.
                    if (serviceConnectionState != null && serviceConnectionState.callbacks.isEmpty()) {
                        if (serviceConnectionState.isBound) {
                            // Also cancels any pending bind timeout, so message 1 cannot fire for
                            // a connection that has been removed.
                            serviceConnectionState.supervisor.handler.removeMessages(1, serviceConnectionState.key);
                            ConnectionTracker connectionTracker =
                                    serviceConnectionState.supervisor.connector;
                            Context context = serviceConnectionState.supervisor.appContext;
                            connectionTracker.unbind(context, serviceConnectionState);
                            serviceConnectionState.isBound = false;
                            // The state is marked disconnected (2); the entry is removed from the
                            // map even when it was never bound.
                            serviceConnectionState.state = 2;
                        }
                        supervisor.connections.remove(key);
                    }
                }
                return true;
            case 1:
                // 绑定回调超时
                synchronized (supervisor.connections) {
                    ServiceConfig key = (ServiceConfig) message.obj;
                    ServiceConnectionState serviceConnectionState2 =
                            (ServiceConnectionState) supervisor.connections.get(key);
                    // Acts only while still binding (state 3); a successful onServiceConnected
                    // removes this message and sets state 1.
                    if (serviceConnectionState2 != null && serviceConnectionState2.state == 3) {
                        String valueOf = String.valueOf(key);
                        Exception exception = new Exception();
                        // The fresh Exception only records a stack trace in the log; it is never
                        // thrown.
                        Log.e(
                                "GmsClientSupervisor",
                                "Timeout waiting for ServiceConnection callback ".concat(valueOf),
                                exception);
                        ComponentName componentName = serviceConnectionState2.componentName;
                        // A bind that never connected has no component name, so a placeholder with
                        // the config's package and class name unknown is built; checkNotNull
                        // rejects a null packageName here.
                        if (componentName == null) {
                            String doPackage = key.packageName;
                            ParcelUtils.checkNotNull(doPackage);
                            componentName = new ComponentName(doPackage, "unknown");
                        }
                        // The timeout is treated as a disconnect: callbacks get
                        // onServiceDisconnected and the state returns to 2, so a later bind tries
                        // again.
                        serviceConnectionState2.onServiceDisconnected(componentName);
                    }
                }
                return true;
            // Returning false lets the Handler fall back to its own handleMessage for other codes.
            default:
                return false;
        }
    }
}
