/*
 * Base Runnable for one connection attempt. run optionally sleeps startDelay and calls the
 * subclass connect. When a socket is connected and not closed, it asks isReadyToRead, then either
 * runs onStart or closes. state records the step reached: 9 while delayed, 1 connecting, 2
 * connected, 5 ready and 6 after close2.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public abstract class SocketHandler implements Runnable {
    public boolean closed = false;
    public Socket socket = null;
    public final byte[] buffer = new byte[1024];
    public final int port;
    public final String host;
    public int state = 0;
    public String errorMessage = "";
    public int startDelay = 0;

    public SocketHandler(String host, int port) {
        this.port = port;
        this.host = host;
    }

    public void onStart() {
    }

    /**
     * Setting closed first stops connect loops, and the socket field is cleared even when close
     * throws.
     */
    public void close2() {
        this.closed = true;
        Socket s = this.socket;
        if (s != null) {
            try {
                try {
                    s.close();
                } catch (IOException e4) {
                    // ignored
                }
            } finally {
                this.socket = null;
            }
        }
        this.state = 6;
    }

    public abstract void connect();

    public final boolean isConnected() {
        Socket s = this.socket;
        return s != null && s.isConnected();
    }

    public abstract boolean isReadyToRead();

    public abstract boolean parseData(byte[] data, int length);

    /**
     * After a 100 ms pause, polls available() every millisecond until 10 bytes wait or 30 s pass,
     * then reads at most the 1024-byte buffer; 2000 bytes available reads 1024. Nothing available
     * at timeout reads 0 and returns false, as does any exception.
     */
    public final boolean readData() {
        byte[] data = this.buffer;
        try {
            int count;
            long readStart = System.currentTimeMillis();
            Thread.sleep(100L);
            InputStream inputStream = this.socket.getInputStream();

            // wait up to 30 s for at least 10 bytes to arrive
            while (true) {
                count = inputStream.available();
                if (count >= 10 || System.currentTimeMillis() - readStart >= 30000L) {
                    break;
                }
                Thread.sleep(1L);
            }

            int readLen = inputStream.read(data, 0, Math.min(count, data.length));
            return readLen > 0 ? this.parseData(data, readLen) : false;
        } catch (Exception ignored) {
            return false;
        }

    }

    /**
     * Returns true only after a full write on a connected socket. An IO failure closes the
     * connection and keeps the message for getErrorMessage.
     */
    public final boolean writeData(byte[] data, int length) {
        try {
            if (this.isConnected()) {
                this.socket.getOutputStream().write(data, 0, length);
                return true;
            }
        } catch (IOException e2) {
            this.close2();
            String msg = e2.getMessage();
            if (msg != null) {
                this.errorMessage = msg;
            } else {
                this.errorMessage = e2.toString();
            }
        }
        return false;
    }

    @Override
    public void run() {
        int delay;
        if ((delay = this.startDelay) > 0) {
            try {
                this.state = 9;
                Thread.sleep(delay);
            } catch (Exception ignored) {
            }

            // The delay is used once; BaseStream.startThread sets it again before each new thread.
            this.startDelay = 0;
        }

        this.state = 1;
        this.connect();

        if (this.isConnected() && !this.closed) {
            this.state = 2;
            try {
                boolean ready = this.isReadyToRead();
                if (!ready) {
                    this.close2();
                } else {
                    this.state = 5;
                    this.onStart();
                }
            } catch (Exception e) {
                this.close2();
            }
        }
    }
}
