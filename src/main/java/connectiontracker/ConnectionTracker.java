package connectiontracker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import app.connection.ServiceConnectionState;

import app.wrappers.PackageHelper;

/**
 * Tracks bindings made through this class, with each tracked connection mapped to itself.
 * ServiceConnectionState instances are never tracked.
 */
public final class ConnectionTracker {
    public static volatile ConnectionTracker instance;
    public static final Object LOCK = new Object();
    public ConcurrentHashMap connections;

    public final void unbind(Context context, ServiceConnection serviceConnection) {
        if (!(serviceConnection instanceof ServiceConnectionState)) {
            ConcurrentHashMap connections = this.connections;
            // An untracked connection falls through to the plain unbind below.
            if (connections.containsKey(serviceConnection)) {
                try {
                    ServiceConnection serviceConnection2 = (ServiceConnection) connections.get(serviceConnection);
                    try {
                        context.unbindService(serviceConnection2);
                    } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException unused) {
                    }
                } finally {
                    // The entry is dropped even when unbindService throws.
                    connections.remove(serviceConnection);
                }
                return;
            }
        }
        // Unbinding a connection the platform does not know throws. Those errors are swallowed, so
        // unbinding twice is harmless.
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException unused) {
        }
    }

    public final boolean bind(Context context, String str, Intent intent, ServiceConnection serviceConnection, int i) {
        boolean bindService;
        ComponentName component = intent.getComponent();
        // A stopped package is refused without trying to bind. An unknown package still goes ahead
        // to bindService.
        if (component != null) {
            String packageName = component.getPackageName();
            "com.google.android.gms".equals(packageName);
            try {
                // ApplicationInfo.FLAG_STOPPED
                if ((PackageHelper.get(context).context.getPackageManager().getApplicationInfo(packageName, 0).flags & 2097152) != 0) {
                    Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                    return false;
                }
            } catch (PackageManager.NameNotFoundException unused) {
            }
        }
        if (!(serviceConnection instanceof ServiceConnectionState)) {
            ConcurrentHashMap connections = this.connections;
            ServiceConnection previousConnection = (ServiceConnection) connections.putIfAbsent(serviceConnection, serviceConnection);
            // Every entry maps a connection to itself, so this warning fires only when an equal
            // but distinct object is already tracked.
            if (previousConnection != null && serviceConnection != previousConnection) {
                Log.w("ConnectionTracker", String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", serviceConnection, str, intent.getAction()));
            }
            try {
                bindService = context.bindService(intent, serviceConnection, i);
            } catch (Throwable th) {
                // The two-argument remove drops only an entry that maps to this exact object,
                // leaving an earlier equal entry in place. The Throwable is still rethrown.
                connections.remove(serviceConnection, serviceConnection);
                throw th;
            }
            if (!bindService) {
                // A refused bind is untracked and reported as false.
                connections.remove(serviceConnection, serviceConnection);
                return false;
            }
        } else {
            bindService = context.bindService(intent, serviceConnection, i);
        }
        return bindService;
    }
}
