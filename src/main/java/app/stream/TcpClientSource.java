/*
 * Client-side BaseStream whose handler is an NtripTcpConnection in client mode; it forwards type 1
 * frames to the socket.
 */
package app.stream;

import app.config.NtripStatus;

import app.gnss.FrameHeader;

public class TcpClientSource extends BaseStream {
    public TcpClientSource(String s, int n) {
        super(n, "TcpClientThread", s);
    }

    public TcpClientSource(int n, String s, String s2) {
        super(n, s, s2);
    }

    @Override
    public SocketHandler createHandler(int n, String s) {
        return new NtripTcpConnection(this, s, n);
    }

    @Override
    public boolean handleMessage(byte[] buf, FrameHeader frame, NtripStatus status) {
        if (frame == null) {
            return false;
        } else {
            byte frameType = frame.frameType;
            if (frameType == 1) {
                // Sends extraA bytes of buf. Other frame types and null frames are ignored.
                return this.write(buf, frame.extraA);
            }
            return false;
        }
    }

    /**
     * Wait in milliseconds between failed connect attempts.
     */
    public int getRetryDelay() {
        return 5000;
    }
}
