/*
 * Holds the log-panel flags as plain public fields that the service sets and the panel reads. Only
 * applyFlags derives values itself, from the receiver's message flags.
 */
package status;

import app.gnss.ObserverHolder;

/**
 * State of the logging buttons of the status panel, as the service publishes it (StatusObserver
 * kind 0). Raw and NMEA logs run on the receiver's SD card (primary, secondary) or in the app
 * (notified "R", fixActive "N"); statusCode is the track log's format.
 */
public final class GpsFixState extends ObserverHolder {
    /** the receiver reports status bit 1: the SD-card log row is shown */
    public boolean panelVisible;
    /** the receiver reports status bit 8: the SD-card log buttons can be used */
    public boolean enabled;
    /** SD-card raw log running (status bit 2, or started/stopped from the panel) */
    public boolean primaryPlaying;
    /** SD-card raw output configured (message flag 2), so a running raw log can be stopped */
    public boolean primaryReady;
    /** SD-card NMEA log running (status bit 4, or started/stopped from the panel) */
    public boolean secondaryPlaying;
    /** SD-card NMEA output not configured (message flag 4 clear) */
    public boolean secondaryLocked;
    /** the app's raw log (FileRecorder) is running, shown as "R" */
    public boolean notified;
    /** the app's NMEA log (secondary track writer) is running, shown as "N" */
    public boolean fixActive;
    /** track log format while the track log runs: 1 CSV ("C"), 2 GPX, 3 extended GPX ("G"); 10 paused, 0 off */
    public int statusCode;
    /** solution type the session reported at start */
    public int solutionType;
    /** NTRIP mode the panel was last synced to (JalteTorLocationService.syncGpsState) */
    public int mode;

    /** Message flags: 2 marks SD-card raw output configured, 4 SD-card NMEA output. */
    public final void applyFlags(byte flags) {
        // Example: flags 6 give primaryReady true and secondaryLocked false, and flags 0 give
        // false and true. The mask works on the int the byte widens to, so a negative byte with
        // bit 1 set still reads true.
        this.primaryReady = (flags & 2) > 0;
        this.secondaryLocked = (flags & 4) == 0;
    }
}
