package app.config;

/**
 * NMEA message processing state.
 * 
 * Holds a status character and flags for NMEA message types.
 */
public final class NmeaState {

    /** NMEA status character */
    public byte statusChar;

    /** NMEA flag */
    public boolean nmeaOn;

    /** GGA flag */
    public boolean ggaOn;

    /** RMC flag */
    public boolean rmcOn;

    /** GSV flag */
    public boolean gsvOn;

    /** Reference to parent receiver settings */
    public final ReceiverSettings receiver;

    /** Create NMEA state with receiver reference */
    public NmeaState(ReceiverSettings receiver) {
        this.receiver = receiver;
        // Stored as the byte 65. All message flags start off.
        statusChar = 'A';
        nmeaOn = false;
        gsvOn = false;
        ggaOn = false;
        rmcOn = false;
    }
}
