/*
 * Base-side stream. createHandler gives BaseStream a Connection, whose connect sends the SOURCE
 * request built from the password, mountpoint(), the agent plus deviceId and the STR record, and
 * whose parseData judges the caster's answer. Receiver frames arrive through handleMessage, which
 * filters them and writes the rest through write, reporting the outcome to the given NtripStatus.
 * The fields are read at connect time, so settings and password must be set before the connection
 * opens.
 */
package jp.garmerix.jaltetor.gnss.ntrip;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.config.NtripStatus;
import app.gnss.FrameHeader;
import app.stream.BaseStream;
import app.stream.SocketHandler;

/**
 * NTRIP server (base side): uploads the receiver's RTCM to a caster mountpoint. The upload is
 * announced with the NTRIP 1.0 request "SOURCE password /mountpoint" carrying the sourcetable
 * record of the station; the caster answers "ICY 200 OK" (or "HTTP/1.x 200 OK"), after which the
 * RTCM frames handed to {@link #handleMessage} are written to the socket.
 */
public class NtripServerSource extends BaseStream {
    public boolean enabled;
    public NtripSettings settings;
    public String password = "";
    public String deviceId = "";
    /** RTCM 1008 (antenna descriptor and serial) is passed only when set */
    public boolean sendRtcm1008;
    /** business server: the mountpoint is the device code set into settings by the session */
    public boolean bizMode;

    public NtripServerSource(String host, int port) {
        super(port, "NtripServerThread", host);
    }

    @Override
    public SocketHandler createHandler(int port, String host) {
        return new Connection(this, host, port);
    }

    /**
     * Empty when there are no settings or no mountpoint, which gives the request line "SOURCE pw
     * /".
     */
    public final String mountpoint() {
        return settings != null && settings.mountpoint != null ? settings.mountpoint : "";
    }

    /** The upload request (NTRIP 1.0 SOURCE) with the station's STR record. */
    public static String buildRequest(String password, String mountpoint, String agent, NtripSettings str) {
        StringBuilder sb = new StringBuilder();
        // Example with password "pw", mountpoint "M" and agent "A": "SOURCE pw /M\r\nSource-Agent:
        // A\r\nSTR: ...\r\n\r\n". A null password leaves two spaces before the slash.
        sb.append("SOURCE ").append(password == null ? "" : password).append(" /").append(mountpoint).append("\r\n");
        sb.append("Source-Agent: ").append(agent).append("\r\n");
        if (str != null) {
            sb.append("STR: ").append(str.toText()).append("\r\n");
        }
        // The blank line ends the header; RTCM bytes then follow on the same socket.
        sb.append("\r\n");
        return sb.toString();
    }

    /** Passes RTCM frames (type 3) upstream; 1008 only when asked for. */
    @Override
    public boolean handleMessage(byte[] buf, FrameHeader frame, NtripStatus status) {
        // Only frames of type 3 pass, and nothing passes at all while the source is disabled.
        if (!enabled || frame == null || frame.frameType != 3) {
            return false;
        }
        // extraB holds the message number, and extraA the frame length to write.
        int type = frame.extraB;
        if (type == 1008 && !sendRtcm1008) {
            return false;
        }
        boolean sent = write(buf, frame.extraA);
        // State and message are refreshed for every frame that gets this far, but updateSatellite
        // is called only for frames actually written.
        if (status != null) {
            if (sent) {
                status.updateSatellite(type, frame.extraA);
            }
            status.setState(getState(), false);
            status.message = getErrorMessage();
        }
        return sent;
    }

    public static class Connection extends SocketHandler {
        public final NtripServerSource owner;

        public Connection(NtripServerSource owner, String host, int port) {
            super(host, port);
            this.owner = owner;
        }

        @Override
        public void connect() {
            try {
                // Unlike the client, this connection uses no proxy and no Network binding.
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host, port), 15000);
                socket = s;
                OutputStream out = s.getOutputStream();
                // The agent is NtripClient.AGENT plus a space and the device id, so an empty id
                // leaves a trailing space.
                out.write(buildRequest(owner.password, owner.mountpoint(), NtripClient.AGENT + " " + owner.deviceId,
                        owner.settings).getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (Exception e) {
                errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                close2();
            }
        }

        @Override
        public boolean isReadyToRead() {
            return readData();
        }

        @Override
        public boolean parseData(byte[] data, int length) {
            String text = new String(data, 0, length, StandardCharsets.ISO_8859_1);
            // (?s) lets . match line breaks, so a multi-line "HTTP/1.1 200 OK" header matches; a
            // bare "OK" answer is also accepted.
            if (text.startsWith("ICY 200") || text.startsWith("OK") || text.matches("(?s)HTTP/1\\.\\d 200.*")) {
                errorMessage = "";
                return true;
            }
            int eol = text.indexOf('\r');
            // "ERROR - Bad Password", "ERROR - Mount Point Taken or Invalid", "HTTP/1.1 401 ..."
            errorMessage = eol > 0 ? text.substring(0, eol) : text.trim();
            // A false result reports the refusal; the message keeps the first line of the answer,
            // or the trimmed text when it has no CR.
            return false;
        }
    }
}
