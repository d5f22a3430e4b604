/*
 * Keeps the location service's per-start state and stop handling in one object.
 */
package app.service;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;

/**
 * The location service's own part of GpsService: the start id of the current start, a handler on
 * the main thread for the stop request (posted by GpsService.shutdownService), and the exit flags.
 */
public final class ServiceHelper {
    public final Service service;
    public final Handler handler;
    public int startId;
    /** set by the UI's exit: the process ends after the service has stopped */
    public boolean exitRequested;
    /** set by the session when it ends itself, e.g. after the NMEA-only start */
    public boolean stopRequested;

    public ServiceHelper(Service service) {
        this.service = service;
        // The handler is bound to the main looper, so posted stop requests run on the main thread
        // whichever thread posts them.
        this.handler = new Handler(Looper.getMainLooper());
        // 0 until a start is recorded.
        this.startId = 0;
        this.exitRequested = false;
        this.stopRequested = false;
    }
}
