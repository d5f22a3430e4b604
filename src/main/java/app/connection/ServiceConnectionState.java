/*
 * One shared ServiceConnection per ServiceConfig, passing platform connect and disconnect events
 * on to every registered callback. state is 1 when connected, 2 when idle or disconnected, and 3
 * while a bind is in flight; ConnectionSupervisor and ConnectionTimeoutHandler read and change it
 * under the supervisor's connections lock.
 */
package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import connectiontracker.ConnectionTracker;

import java.util.Collection;
import java.util.HashMap;

/**
 * 服务连接状态
 */
public final class ServiceConnectionState implements ServiceConnection {
    public boolean isBound;
    public final ServiceConfig key;
    public final ConnectionSupervisor supervisor;
    /**
     * Each callback maps to itself, so the map works as a set; when it becomes empty the
     * supervisor schedules the delayed unbind.
     */
    public final HashMap callbacks;
    public IBinder binder;
    public ComponentName componentName;
    public int state;

    public ServiceConnectionState(ConnectionSupervisor connectionSupervisor, ServiceConfig key) {
        this.supervisor = connectionSupervisor;
        this.key = key;
        this.callbacks = new HashMap();
        this.state = 2;
    }

    /**
     * Sets state 3 before calling the tracker. On success a bind timeout (message 1) is queued for
     * idleTimeoutMs; on failure the state goes back to 2 and the tracker is asked to unbind, with
     * IllegalArgumentException from that call ignored.
     */
    public final void bind(String clientName) {
        this.state = 3;
        StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
        // From API 31 the StrictMode VM policy is relaxed to permit unsafe intent launches for
        // this bind only; the finally block restores the previous policy even if binding throws.
        if (Build.VERSION.SDK_INT >= 31) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder(vmPolicy).permitUnsafeIntentLaunch().build());
        }
        try {
            ConnectionSupervisor connectionSupervisor = this.supervisor;
            ConnectionTracker connectionTracker = connectionSupervisor.connector;
            Context context = connectionSupervisor.appContext;
            this.isBound = connectionTracker.bind(context, clientName, this.key.toIntent(context), this, this.key.bindFlags);
            if (this.isBound) {
                Message obtainMessage = this.supervisor.handler.obtainMessage(1, this.key);
                this.supervisor.handler.sendMessageDelayed(obtainMessage, this.supervisor.idleTimeoutMs);
                return;
            }
            this.state = 2;
            try {
                ConnectionSupervisor connectionSupervisor2 = this.supervisor;
                connectionSupervisor2.connector.unbind(connectionSupervisor2.appContext, this);
            } catch (IllegalArgumentException ignored) {
            }
        } finally {
            StrictMode.setVmPolicy(vmPolicy);
        }
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        synchronized (supervisor.connections) {
            // Cancels the bind timeout so ConnectionTimeoutHandler does not report a connection
            // that has succeeded.
            supervisor.handler.removeMessages(1, key);
            binder = iBinder;
            this.componentName = componentName;
            // Callbacks run while the connections lock is held, so a callback that waits on
            // another thread needing that lock would deadlock.
            for (ServiceConnection serviceConnection : (Collection<ServiceConnection>) callbacks.values()) {
                serviceConnection.onServiceConnected(componentName, iBinder);
            }
            // state becomes 1 only after every callback has been told; a bind on another thread
            // waits on the lock meanwhile.
            state = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized (supervisor.connections) {
            supervisor.handler.removeMessages(1, key);
            binder = null;
            this.componentName = componentName;
            for (ServiceConnection serviceConnection : (Collection<ServiceConnection>) this.callbacks.values()) {
                serviceConnection.onServiceDisconnected(componentName);
            }
            // Back to 2, so the next bind for this key starts a fresh bind instead of handing out
            // the stale binder.
            this.state = 2;
        }
    }
}
