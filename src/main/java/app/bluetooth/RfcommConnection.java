/*
 * Base for classic RFCOMM connections, where subclasses supply the target device through
 * resolveDevice. connect builds a socket, either on a fixed channel through reflection or from the
 * SERIAL_PORT_UUID service record. It then runs the blocking connect on a ConnectRunnable thread,
 * waits for it, and takes the socket's streams on success. The cancelled flag is shared: cancel,
 * disconnect and ConnectRunnable set it, and connect checks it. Codes returned are 1000 for
 * connected, 1001 for failed or cancelled, 1002 when no device resolves, and 1003 when an
 * exception occurs.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

public abstract class RfcommConnection extends BluetoothConnection {
    public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public BluetoothAdapter adapter;
    public BluetoothDevice device;
    public BluetoothSocket socket;
    // Whether the last connect asked for an authenticated (secure) socket.
    private boolean secure;

    public RfcommConnection(String connectionName) {
        super(connectionName);
    }

    /**
     * Returning null makes connect answer 1002.
     */
    public abstract BluetoothDevice resolveDevice();

    @Override
    public final void disconnect() {
        // cancelled is raised first so a running ConnectRunnable or discovery wait stops.
        this.cancelled = true;
        try {
            if (this.socket != null)
                this.socket.close();
            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (Exception unused) {
                }
            }
            this.inputStream = null;
            if (this.outputStream != null) {
                try {
                    this.outputStream.close();
                } catch (Exception unused2) {
                }
            }
            this.outputStream = null;
        } catch (Exception unused3) {
            try {
                // Reached when the first socket close throws; stream close errors are absorbed
                // where they occur.
                this.socket.close();
            } catch (Exception unused4) {
            }
        }
        // After this, device is null until the next connect resolves it again.
        this.socket = null;
        this.device = null;
        this.adapter = null;
    }

    @Override
    public final void cancel() {
        // Before a socket exists only the flag is set; connect checks it during the discovery
        // wait, in ConnectRunnable and after the join.
        this.cancelled = true;
        if (this.socket != null)
            disconnect();
    }

    @Override
    public final String getAddress() {
        return this.device.getAddress();
    }

    @Override
    public final boolean isSecure() {
        return this.secure;
    }

    @Override
    public final boolean isConnected() {
        return this.socket != null && this.socket.isConnected();
    }

    @Override
    public final int connect(int i, boolean z) {
        try {
            Boolean.toString(z);
            Integer.toString(i);
            this.secure = z;
            this.device = resolveDevice();
            if (this.device == null)
                return 1002;
            // Below API 31 discovery is cancelled and awaited in 50 ms steps, cut short by a
            // cancel; adapter must already be set for this branch.
            if (Build.VERSION.SDK_INT < 31) {
                this.adapter.cancelDiscovery();
                while (this.adapter.isDiscovering() && !this.cancelled)
                    sleep(50);
            }
            // Channel -1 selects the service record lookup; z chooses the authenticated or
            // insecure variant either way.
            if (i != -1) {
                this.socket = createSocket(z, i);
            } else if (z) {
                this.socket = this.device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            } else {
                this.socket = this.device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            }
        } catch (Exception e) {
            return 1003;
        }
        try {
            Thread thread = new Thread(new ConnectRunnable(this, i, z));
            thread.setName("BTConnectThread");
            thread.start();
            // Joining keeps connect blocking for its caller; the thread only carries the socket
            // connect.
            thread.join();
            if (this.cancelled) {
                // A cancel during the attempt closes a socket that managed to connect.
                if (this.socket != null && this.socket.isConnected())
                    this.socket.close();
                return 1001;
            } else if (isConnected()) {
                this.socket.getMaxReceivePacketSize();
                this.outputStream = this.socket.getOutputStream();
                this.inputStream = this.socket.getInputStream();
                // Byte counters restart for each new connection.
                this.txCount = 0L;
                this.rxCount = 0L;
                return 1000;
            } else {
                return 1001;
            }
        } catch (Exception e2) {
            return 1003;
        }
    }

    // Opens a socket on a fixed RFCOMM channel through the hidden BluetoothDevice methods.
    public final BluetoothSocket createSocket(boolean z, int i) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Method lookup or invocation failures surface as checked exceptions, which connect turns
        // into 1003.
        return (BluetoothSocket) this.device.getClass().getMethod(z ? "createRfcommSocket" : "createInsecureRfcommSocket", Integer.TYPE).invoke(this.device, i);
    }
}
