package status;

/**
 * State of the logging/streaming buttons of the status panel, as the service publishes it:
 * panel shown, primary and secondary logging (playing, ready, locked), RTK correction input and
 * NMEA output active, and the constellation set in use.
 */
public final class GpsFixState {
    public boolean panelVisible;
    public boolean enabled;
    public boolean primaryPlaying;
    public boolean primaryReady;
    public boolean secondaryPlaying;
    public boolean secondaryLocked;
    public boolean rtkFixed;
    public boolean nmeaActive;
    public int constellation;
}
