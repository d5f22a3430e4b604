/*
 * Holds the stream target. The defaults are "localhost", port 8620 and Nagle's delay left on,
 * until the caller sets other values.
 */
package app.service;

import app.config.FixStatus;

/**
 * Where the receiver's own data service sends its TCP stream (sent to the receiver in its
 * configuration message): host, port and whether Nagle's delay is off.
 */
public final class DataServer {
    public final FixStatus owner;
    public String host;
    public int port;
    public boolean noDelay;

    public DataServer(FixStatus owner) {
        this.owner = owner;
        this.host = "localhost";
        this.port = 8620;
        this.noDelay = false;
    }
}
