/*
 * Drives a GATT-style connector through a blocking connect: it arms the connector with the device
 * address and a fresh GattCallback, then starts up to three connect attempts. Each attempt polls
 * the connector's state every 10 ms. On STATE_CONNECTED both streams are wrapped around the same
 * connector and 1000 is returned. cancel sets the connector's closed flag, which ends the polling
 * and makes connect return 1001; every other failure also yields 1001.
 */
package app.bluetooth;

import android.util.Log;

public final class ClassicConnection extends BluetoothConnection {

    @Override
    public final void disconnect() {
        if (this.connector != null) {
            this.connector.close();
        }
    }

    @Override
    public final boolean isSecure() {
        return false;
    }

    @Override
    public final int connect(int i, boolean z) {
        // Without a connector no attempt is made.
        if (this.connector == null) {
            return 1001;
        }
        String address = this.deviceAddress;
        // Clearing closed first keeps an earlier cancel from ending this connect at once.
        this.connector.closed = false;
        this.connector.address = address;
        this.connector.callback = new GattCallback(this.connector);
        // Up to three attempts. STATE_DISCONNECTED starts the next attempt, while a close ends them all.
        for (int i2 = 0; i2 < 3; i2++) {
            Log.d("BLE ", "Connect try ");
            if (!this.connector.connect()) {
                return 1001;
            }
            // Poll until connected, disconnected (failed) or closed.
            while (!this.connector.closed && this.connector.state != GattManager.STATE_DISCONNECTED) {
                if (this.connector.state == GattManager.STATE_CONNECTED) {
                    // Input and output streams share this connector, each with its own two-byte
                    // singleByte buffer.
                    BleInputStream createStream = new BleInputStream();
                    createStream.singleByte = new byte[2];
                    createStream.manager = this.connector;
                    this.inputStream = createStream;
                    BleOutputStream createStream2 = new BleOutputStream();
                    createStream2.singleByte = new byte[2];
                    createStream2.manager = this.connector;
                    this.outputStream = createStream2;
                    return 1000;
                }
                try {
                    // An interrupt is swallowed and polling simply continues.
                    Thread.sleep(10, 0);
                } catch (InterruptedException e) {
                }
            }
            // closed means cancel was called, so no further attempt is made; a plain disconnect
            // falls through to the next try, and after the third one 1001 is returned.
            if (this.connector.closed) {
                return 1001;
            }
        }
        return 1001;
    }

    @Override
    public final boolean isConnected() {
        // Connected here only means the connector holds a gatt object; the polled state is not
        // consulted.
        return this.connector != null && this.connector.gatt != null;
    }

    @Override
    public final void cancel() {
        if (this.connector != null) {
            // closed is set before close so a polling loop in connect sees the cancel even if
            // close does not change the state.
            this.connector.closed = true;
            this.connector.close();
        }
    }

    @Override
    public final String getAddress() {
        return this.deviceAddress;
    }

    public ClassicConnection(String connectionName) {
        super(connectionName);
    }
}
