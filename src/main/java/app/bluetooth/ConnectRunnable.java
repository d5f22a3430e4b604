/*
 * Performs the blocking socket connect of an RfcommConnection on its own thread;
 * RfcommConnection.connect joins this thread and then reads the shared socket and cancelled
 * fields. channel and secure are the values passed to connect, where channel -1 means the socket
 * comes from the SERIAL_PORT_UUID service record.
 */
package app.bluetooth;

import java.io.IOException;

public final class ConnectRunnable implements Runnable {
    public final RfcommConnection connection;
    public final int channel;
    public final boolean secure;

    public ConnectRunnable(RfcommConnection rfcommConnection, int i, boolean z) {
        this.connection = rfcommConnection;
        this.channel = i;
        this.secure = z;
    }

    // On a failed connect, retries once with a freshly created socket.
    @Override
    public final void run() {
        try {
            // With no socket or after a cancel nothing is attempted, so the caller later sees a
            // socket that is not connected.
            if (!this.connection.cancelled && this.connection.socket != null)
                this.connection.socket.connect();
        } catch (IOException message) {
            try {
                if (this.connection.cancelled)
                    return;
                // The replacement socket is built the same way connect built the first one:
                // service record lookup for -1, otherwise the reflective fixed-channel socket.
                if (this.channel == -1) {
                    if (this.secure) {
                        this.connection.socket = this.connection.device.createRfcommSocketToServiceRecord(RfcommConnection.SERIAL_PORT_UUID);
                    } else {
                        this.connection.socket = this.connection.device.createInsecureRfcommSocketToServiceRecord(RfcommConnection.SERIAL_PORT_UUID);
                    }
                } else {
                    this.connection.socket = this.connection.createSocket(this.secure, this.channel);
                }
                // A cancel arriving while the new socket was being created skips the second
                // attempt.
                if (!this.connection.cancelled)
                    this.connection.socket.connect();
            } catch (Exception error) {
                // A second failure is absorbed; the socket stays unconnected and connect reports
                // 1001.
                if (message.getMessage() == null)
                    error.toString();
            }
        } catch (Exception e) {
            // Any non-IO exception from the first attempt marks the connection cancelled, so
            // connect returns 1001 after the join.
            this.connection.cancelled = true;
        }
    }
}
