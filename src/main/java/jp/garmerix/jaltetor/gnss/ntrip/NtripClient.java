/*
 * Rover-side stream. createHandler gives BaseStream a Connection, whose connect opens the socket
 * (directly, through an HTTP proxy, or on a chosen Network) and sends the buildRequest text plus
 * an optional first GGA. Its parseData judges the caster's status line, and its onStart loop
 * passes RTCM to provider.onRtcmData while sending currentGga every GGA_INTERVAL. Settings are
 * copied into public fields at construction, and the Connection reads them from its owner at each
 * use.
 */
package jp.garmerix.jaltetor.gnss.ntrip;

import android.net.Network;
import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.text.SimpleDateFormat;

import app.config.NtripStatus;
import app.config.ReceiverSettings;
import app.gnss.FrameHeader;
import app.stream.BaseStream;
import app.stream.SocketHandler;

/**
 * NTRIP client (rover side): asks a caster for one mountpoint with Basic credentials, sends GGA
 * upstream when the settings ask for it and hands the RTCM stream to {@link #provider}.
 * A "SOURCETABLE 200 OK" answer means the mountpoint is unknown: the table is kept in
 * {@link #sourceTable} and the connection is closed.
 */
public class NtripClient extends BaseStream {
    /**
     * Sent as the User-Agent header on requests, and used as the start of the server's
     * Source-Agent.
     */
    public static final String AGENT = "NTRIP sNTRIP/1.0";
    /** GGA goes upstream at most this often (ms) while the stream runs */
    public static final long GGA_INTERVAL = 10000L;

    public NtripCallback provider;
    public String mountpoint = "";
    public String username = "";
    public String password = "";
    /** 0: no GGA; otherwise GGA is sent on connect and every GGA_INTERVAL */
    public int sendGga;
    /** VRS: send this fixed position instead of the receiver's */
    public boolean fixPosition;
    /**
     * fixGeoid is taken from the settings' vrsAltitude and written as the geoid separation;
     * fixHeight - fixGeoid becomes the GGA altitude.
     */
    public double fixLat, fixLon, fixHeight, fixGeoid;
    public String deviceId = "";
    /**
     * Left null unless the settings enable the proxy, and a null host turns proxy use off in
     * connect.
     */
    public String proxyHost;
    public int proxyPort;
    /** the network the socket is bound to, or null for the default one */
    public Network network;
    /**
     * Each readSourceTable call replaces the list rather than appending to it.
     */
    public final ArrayList<NtripSettings> sourceTable = new ArrayList<>();

    public NtripClient(ReceiverSettings settings, String deviceId, Network network) {
        // Host and port go to BaseStream through the other constructor; the thread name is fixed.
        this(settings.gnssState.host, settings.gnssState.port, "NtripClientThread");
        app.config.NtripSettings ntrip = settings.gnssState;
        this.mountpoint = ntrip.mountpoint;
        this.username = ntrip.username;
        this.password = ntrip.password;
        this.sendGga = ntrip.sendGga;
        this.fixPosition = ntrip.fixPosition;
        this.fixLat = ntrip.vrsLat;
        this.fixLon = ntrip.vrsLon;
        this.fixHeight = ntrip.vrsHeight;
        this.fixGeoid = ntrip.vrsAltitude;
        // Without useProxy, the proxy fields keep null and 0.
        if (ntrip.useProxy) {
            this.proxyHost = ntrip.proxyHost;
            this.proxyPort = ntrip.proxyPort;
        }
        this.deviceId = deviceId != null ? deviceId : "";
        this.network = network;
    }

    public NtripClient(String host, int port, String threadName) {
        super(port, threadName, host);
    }

    @Override
    public SocketHandler createHandler(int port, String host) {
        return new Connection(this, host, port);
    }

    /** Receiver frames are not sent upstream except GGA sentences, which some casters want. */
    @Override
    public boolean handleMessage(byte[] buf, FrameHeader frame, NtripStatus status) {
        // Frames must be of type 1 and at least 6 bytes long (extraA is the length handed to
        // write), because bytes 3 to 5 are read next: "$GPGGA,..." gives "GGA".
        if (frame == null || frame.frameType != 1 || frame.extraA < 6) {
            return false;
        }
        String talker = new String(buf, 3, 3, StandardCharsets.US_ASCII);
        // Any other sentence, or a failed write, returns false.
        return talker.equals("GGA") && write(buf, frame.extraA);
    }

    /**
     * The request for one mountpoint (NTRIP 1.0 form, which every caster accepts). Through an HTTP
     * proxy the request line carries the absolute URI (proxyPort > 0).
     */
    public static String buildRequest(String host, int proxyPort, int port, String mountpoint, String username, String password, String agent) {
        StringBuilder sb = new StringBuilder();
        sb.append("GET ");
        if (proxyPort > 0) {
            sb.append("http://").append(host).append(':').append(port);
        }
        sb.append('/').append(mountpoint == null ? "" : mountpoint).append(" HTTP/1.0\r\n");
        sb.append("Host: ").append(host).append("\r\n");
        sb.append("Ntrip-Version: Ntrip/1.0\r\n");
        sb.append("User-Agent: ").append(agent).append("\r\n");
        if (username != null && !username.isEmpty()) {
            // NO_WRAP keeps the token on one header line. An empty username sends no Authorization
            // header at all, while a null password is sent as empty.
            String token = Base64.encodeToString((username + ":" + (password == null ? "" : password))
                    .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            sb.append("Authorization: Basic ").append(token).append("\r\n");
        }
        sb.append("Accept: */*\r\n");
        sb.append("Connection: close\r\n\r\n");
        return sb.toString();
    }

    /**
     * The status line of a caster answer: 0 stream ("ICY 200 OK" or "HTTP/1.x 200"), 1 sourcetable,
     * 2 unauthorized, -1 anything else.
     */
    public static int parseResponse(String head) {
        if (head.startsWith("ICY 200")) return 0;
        if (head.startsWith("SOURCETABLE 200")) return 1;
        // In "HTTP/1.1 200 OK" the code is characters 9 to 11; the length check keeps substring in
        // range.
        if (head.startsWith("HTTP/1.") && head.length() >= 12) {
            String code = head.substring(9, 12);
            if (code.equals("200")) {
                // A 200 answer can also carry the table, so the content type tells a table from a
                // stream.
                return head.contains("gnss/sourcetable") ? 1 : 0;
            }
            if (code.equals("401")) return 2;
        }
        return -1;
    }

    /** Fills {@link #sourceTable} from sourcetable text; returns the number of STR records. */
    public final int readSourceTable(String text) {
        sourceTable.clear();
        // Lines that are not STR records, including the closing line, give null from parse and are
        // dropped.
        for (String line : text.split("\r?\n")) {
            NtripSettings entry = NtripSettings.parse(line);
            if (entry != null) {
                sourceTable.add(entry);
            }
        }
        return sourceTable.size();
    }

    /** The GGA to send now: the fixed VRS position when set, else the receiver's; "" for none. */
    public final String currentGga() {
        if (fixPosition) {
            // Fields: the current time in the HHmmss.SS pattern, latitude and longitude as degrees
            // and minutes with a hemisphere letter, quality 1, 12 satellites, HDOP 1.0, altitude
            // above the geoid, and geoid separation.
            String body = String.format(Locale.US, "$GPGGA,%s,%s,%s,%s,%s,1,12,1.0,%.3f,M,%.3f,M,,",
                    new SimpleDateFormat("HHmmss.SS", Locale.US).format(new Date()),
                    toDm(Math.abs(fixLat), 2), fixLat >= 0 ? "N" : "S",
                    toDm(Math.abs(fixLon), 3), fixLon >= 0 ? "E" : "W",
                    fixHeight - fixGeoid, fixGeoid);
            // The checksum XORs every character after the "$" up to the end of the body; the "*"
            // is added after it.
            int cs = 0;
            for (int i = 1; i < body.length(); i++) cs ^= body.charAt(i);
            return body + "*" + String.format("%02X\r\n", cs);
        }
        // With no provider and no fixed position, there is nothing to send.
        return provider != null ? provider.buildGgaSentence() : "";
    }

    private static String toDm(double deg, int width) {
        // Example: 35.5 with width 2 gives "3530.0000000", and 139.75 with width 3 gives
        // "13945.0000000". Minutes under ten are zero-padded, as in "05.5000000".
        int d = (int) deg;
        double m = (deg - d) * 60.0;
        return String.format(Locale.US, "%0" + width + "d%010.7f", d, m);
    }

    /** Per-attempt socket work: connect (optionally through a proxy or on a given network), ask, read. */
    public static class Connection extends SocketHandler {
        public final NtripClient owner;
        /**
         * Time of the last GGA sent; it stays 0 until connect sends the first one.
         */
        public long lastGga;

        public Connection(NtripClient owner, String host, int port) {
            super(host, port);
            this.owner = owner;
        }

        @Override
        public void connect() {
            try {
                NtripClient c = owner;
                // A VRS caster answers only after a position; wait for one before asking.
                while (c.sendGga > 0 && !closed && c.currentGga().isEmpty()) {
                    state = 10;
                    Thread.sleep(1000L);
                }
                state = 1;
                // A proxy is used only when no Network is bound.
                boolean viaProxy = c.network == null && c.proxyHost != null && c.proxyPort > 0;
                Socket s = c.network != null ? c.network.getSocketFactory().createSocket() : new Socket();
                // The connect timeout is 15 s. With a proxy the socket goes to the proxy, while
                // the request still names the caster.
                s.connect(viaProxy ? new InetSocketAddress(c.proxyHost, c.proxyPort) : new InetSocketAddress(host, port), 15000);
                socket = s;
                OutputStream out = s.getOutputStream();
                out.write(buildRequest(host, viaProxy ? c.proxyPort : 0, port, c.mountpoint, c.username, c.password, AGENT)
                        .getBytes(StandardCharsets.US_ASCII));
                // The first GGA follows the request at once and starts the GGA_INTERVAL clock.
                if (c.sendGga > 0) {
                    out.write(c.currentGga().getBytes(StandardCharsets.US_ASCII));
                    lastGga = System.currentTimeMillis();
                }
                out.flush();
            } catch (Exception e) {
                // Any failure, including an interrupted wait, stores a message and closes the
                // handler.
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
            // ISO-8859-1 maps each byte to one char, so indexes in text equal byte offsets in
            // data.
            String text = new String(data, 0, length, StandardCharsets.ISO_8859_1);
            int kind = parseResponse(text);
            if (kind == 0) {
                int body = text.indexOf("\r\n\r\n");
                // ICY answers may carry no blank line; anything after the headers is already RTCM
                if (body >= 0 && body + 4 < length && owner.provider != null) {
                    owner.provider.onRtcmData(java.util.Arrays.copyOfRange(data, body + 4, length), length - body - 4);
                }
                // An empty message and a true result mark the answer as accepted.
                errorMessage = "";
                return true;
            }
            if (kind == 1) {
                owner.readSourceTable(text);
                errorMessage = "Mountpoint not found: " + owner.mountpoint;
            } else if (kind == 2) {
                errorMessage = "Unauthorized";
            } else {
                // Otherwise only the first line is kept, or the whole text when it has no CR or
                // starts with one.
                int eol = text.indexOf('\r');
                errorMessage = eol > 0 ? text.substring(0, eol) : text;
            }
            return false;
        }

        /** The stream: RTCM down to the provider, GGA up every GGA_INTERVAL, until closed. */
        @Override
        public void onStart() {
            try {
                InputStream in = socket.getInputStream();
                byte[] buf = new byte[4096];
                // a short read timeout lets GGA go out on time while no corrections arrive
                socket.setSoTimeout(1000);
                while (!closed) {
                    if (owner.sendGga > 0 && System.currentTimeMillis() - lastGga >= GGA_INTERVAL) {
                        String gga = owner.currentGga();
                        if (!gga.isEmpty()) {
                            socket.getOutputStream().write(gga.getBytes(StandardCharsets.US_ASCII));
                        }
                        // lastGga is reset even when no sentence was available, so the next try
                        // comes a full interval later.
                        lastGga = System.currentTimeMillis();
                    }
                    int n;
                    try {
                        n = in.read(buf);
                    } catch (java.net.SocketTimeoutException timeout) {
                        // A timeout is not an error; it only lets the loop check closed and the
                        // GGA clock.
                        continue;
                    }
                    // read returns -1 once the caster has closed its end.
                    if (n < 0) {
                        errorMessage = "Closed by caster";
                        break;
                    }
                    if (n > 0 && owner.provider != null) {
                        owner.provider.onRtcmData(buf, n);
                    }
                }
            } catch (Exception e) {
                errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // close2 runs however the loop ends, whether by close, end of stream or exception.
            close2();
        }
    }
}
