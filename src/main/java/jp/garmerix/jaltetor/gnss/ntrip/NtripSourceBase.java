/*
 * Connects the receiver's frame stream to the self caster. createHandler gives the BaseStream an
 * NtripTcpConnection bound to the host and port. handleMessage then forwards each RTCM frame
 * through write and reports the outcome to the NtripStatus.
 */
package jp.garmerix.jaltetor.gnss.ntrip;

import app.config.NtripStatus;
import app.gnss.FrameHeader;
import app.stream.BaseStream;
import app.stream.NtripTcpConnection;
import app.stream.SocketHandler;

/**
 * The app's own small caster ("self caster"): listens on host:port, answers an NTRIP request for
 * {@link #mountPoint} with "ICY 200 OK" (NtripTcpConnection, listening mode) and then streams the
 * receiver's RTCM frames to that client.
 */
public class NtripSourceBase extends BaseStream {
    public String mountPoint = "";
    /** told when a client is served; may be null */
    public Object connectionHandler;

    public NtripSourceBase(int port, String threadName, String host) {
        super(port, threadName, host);
    }

    @Override
    public SocketHandler createHandler(int port, String host) {
        return new NtripTcpConnection(this, host, port);
    }

    /** RTCM frames (type 3) go to the connected client; without one, a listener thread is started. */
    @Override
    public boolean handleMessage(byte[] buf, FrameHeader frame, NtripStatus status) {
        // A null frame or any other frame type is refused with false, so non-RTCM data never
        // reaches the client and the status is left untouched.
        if (frame == null || frame.frameType != 3) {
            return false;
        }
        boolean sent = write(buf, frame.extraA);
        // Satellite data is updated only for a frame that was written, while the state is pushed
        // on every RTCM frame, sent or not.
        if (status != null) {
            if (sent) {
                status.updateSatellite(frame.extraB, frame.extraA);
            }
            status.setState(getState(), false);
        }
        return sent;
    }
}
