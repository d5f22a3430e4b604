/*
 * Serves NTRIP 1 and 2 requests on loopback, where an accept thread starts one daemon thread per
 * connection that reads the request head and then sends the sourcetable, keeps a GET client
 * registered until it disconnects, or relays a SOURCE or POST upload to that mount's clients while
 * recording it. Tests read back the request lines, GGA sentences and uploaded bytes, and can push
 * data themselves with send or sendStation. The client lists, the uploads and the recorded lines
 * are each guarded by locking that collection, and each client's writes are guarded by locking its
 * record.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands for an NTRIP caster on the Internet, on loopback (127.0.0.1, a free port). NTRIP 1 and 2
 * (Ntrip-Version: Ntrip/2.0): GET / gives the sourcetable; GET /mount with Basic authentication
 * ("ICY 200 OK" or "HTTP/1.1 200 OK" with chunked data; 401 on wrong credentials; an unknown mount
 * gives the sourcetable in NTRIP 1 and 404 in NTRIP 2); GGA sentences the clients send are recorded;
 * servers upload with "SOURCE password /mount" (NTRIP 1) or POST /mount (NTRIP 2) and their bytes are
 * relayed to that mount's clients. It also sends RTCM 3 frames it builds itself (message 1005).
 */
public final class CasterStandIn implements Closeable {
    private final ServerSocket server;
    private final Map<String, String> strLines = new LinkedHashMap<>();
    private final Map<String, Boolean> authRequired = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, List<Client>> clients = new HashMap<>();
    private final List<String> gga = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    private volatile String serverPassword = "";

    private record Client(OutputStream out, boolean chunked) {}

    public CasterStandIn() throws IOException {
        // The listener accepts only local connections, on whatever free port the system gives,
        // unlike a deployed caster that listens on a fixed port it publishes; callers must take
        // the address from host() and port().
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "caster-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public String host() { return "127.0.0.1"; }

    public int port() { return server.getLocalPort(); }

    /** A client login (Basic authentication). */
    public void addUser(String user, String password) { users.put(user, password); }

    /** The password servers give in SOURCE (NTRIP 1) or in POST's Basic authentication (NTRIP 2). */
    public void setServerPassword(String password) { serverPassword = password; }

    /** A mount point in the sourcetable (STR record, RTCM 3.2, GPS+GLO+GAL+BDS+QZS). */
    public void addMount(String mount, double lat, double lon, boolean nmea, boolean auth) {
        strLines.put(mount, String.format(Locale.US, "STR;%s;%s;RTCM 3.2;1005(1),1077(1),1087(1),1097(1),1127(1);2;"
            + "GPS+GLO+GAL+BDS+QZS;STANDIN;JPN;%.2f;%.2f;%d;0;stand-in;none;%s;N;9600;", mount, mount, lat, lon,
            nmea ? 1 : 0, auth ? "B" : "N"));
        authRequired.put(mount, auth);
    }

    /** GGA sentences received from clients, in order. */
    public List<String> gga() { synchronized (gga) { return new ArrayList<>(gga); } }

    /** Request lines received (GET /mount HTTP/1.1, SOURCE ...), in order. */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    /** Bytes uploaded by servers to a mount. */
    public byte[] uploaded(String mount) {
        synchronized (uploads) {
            ByteArrayOutputStream b = uploads.get(mount);
            return b == null ? new byte[0] : b.toByteArray();
        }
    }

    /** Clients connected to a mount now. */
    public int clients(String mount) {
        synchronized (clients) {
            List<Client> l = clients.get(mount);
            return l == null ? 0 : l.size();
        }
    }

    /** Sends bytes to every client of the mount. */
    public void send(String mount, byte[] data) {
        List<Client> l;
        synchronized (clients) {
            l = new ArrayList<>(clients.getOrDefault(mount, Collections.emptyList()));
        }
        for (Client c : l) {
            try {
                synchronized (c) {
                    if (c.chunked()) c.out().write(String.format("%x\r\n", data.length).getBytes(StandardCharsets.US_ASCII));
                    c.out().write(data);
                    if (c.chunked()) c.out().write(new byte[] {'\r', '\n'});
                    c.out().flush();
                }
            } catch (IOException gone) {
                drop(mount, c);
            }
        }
    }

    /** Sends an RTCM 1005 (reference station position) built from the position to the mount's clients. */
    public void sendStation(String mount, int stationId, double lat, double lon, double height) {
        // A caster normally only relays what its sources upload, but here the frame goes straight
        // to the mount's clients even when no source is connected.
        send(mount, GnssCodec.rtcm1005(stationId, lat, lon, height));
    }

    public String sourcetable() {
        StringBuilder b = new StringBuilder(String.format(Locale.US,
            "CAS;%s;%d;STANDIN;stand-in;0;JPN;0.00;0.00;0.0.0.0;0;\r\n", host(), port()));
        synchronized (strLines) {
            for (String s : strLines.values()) b.append(s).append("\r\n");
        }
        return b.append("ENDSOURCETABLE\r\n").toString();
    }

    @Override
    public void close() throws IOException { server.close(); }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> handle(s), "caster-stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void handle(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            List<String> head = new ArrayList<>();
            for (String line; !(line = readLine(in)).isEmpty(); ) head.add(line);
            if (head.isEmpty()) return;
            requests.add(head.get(0));
            Map<String, String> h = new HashMap<>();
            for (String line : head.subList(1, head.size())) {
                int c = line.indexOf(':');
                if (c > 0) h.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
            String[] req = head.get(0).split(" ");
            boolean v2 = h.getOrDefault("ntrip-version", "").contains("2.0");
            String proto = v2 ? "HTTP/1.1" : "HTTP/1.0";
            if (req[0].equals("SOURCE") && req.length >= 3) {
                String mount = strip(req[2]);
                if (!req[1].equals(serverPassword)) reply(out, "ERROR - Bad Password\r\n");
                else if (!strLines.containsKey(mount)) reply(out, "ERROR - Bad Mountpoint\r\n");
                else {
                    reply(out, "ICY 200 OK\r\n\r\n");
                    relay(mount, in, false);
                }
            } else if (req[0].equals("POST") && req.length >= 2) {
                String mount = strip(req[1]);
                if (!serverPassword.equals(password(h))) reply(out, proto + " 401 Unauthorized\r\n" + v2h(v2) + "\r\n");
                else if (!strLines.containsKey(mount)) reply(out, proto + " 404 Not Found\r\n" + v2h(v2) + "\r\n");
                else {
                    reply(out, proto + " 200 OK\r\n" + v2h(v2) + "Connection: close\r\n\r\n");
                    relay(mount, in, h.getOrDefault("transfer-encoding", "").equalsIgnoreCase("chunked"));
                }
            } else if (req[0].equals("GET") && req.length >= 2) {
                String mount = strip(req[1]);
                if (mount.isEmpty() || (!strLines.containsKey(mount) && !v2)) {
                    byte[] t = sourcetable().getBytes(StandardCharsets.ISO_8859_1);
                    reply(out, (v2 ? "HTTP/1.1 200 OK\r\n" + v2h(true) + "Content-Type: gnss/sourcetable\r\n"
                        : "SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n")
                        + "Server: NTRIP caster stand-in\r\nContent-Length: " + t.length + "\r\nConnection: close\r\n\r\n");
                    out.write(t);
                } else if (!strLines.containsKey(mount)) {
                    reply(out, "HTTP/1.1 404 Not Found\r\n" + v2h(true) + "Connection: close\r\n\r\n");
                } else if (authRequired.get(mount) && !authorized(h)) {
                    reply(out, proto + " 401 Unauthorized\r\n" + v2h(v2) + "WWW-Authenticate: Basic realm=\"/" + mount
                        + "\"\r\nConnection: close\r\n\r\n");
                } else {
                    reply(out, v2 ? "HTTP/1.1 200 OK\r\n" + v2h(true) + "Content-Type: gnss/data\r\n"
                        + "Cache-Control: no-store, no-cache, max-age=0\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                        : "ICY 200 OK\r\n\r\n");
                    if (h.containsKey("ntrip-gga")) gga.add(h.get("ntrip-gga"));
                    serveClient(mount, in, new Client(out, v2));
                }
            } else {
                reply(out, "HTTP/1.0 400 Bad Request\r\n\r\n");
            }
        } catch (IOException gone) {
            // connection ended
        }
    }

    private static String v2h(boolean v2) { return v2 ? "Ntrip-Version: Ntrip/2.0\r\n" : ""; }

    private static String strip(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        int q = p.indexOf('?');
        return q >= 0 ? p.substring(0, q) : p;
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String[] credentials(Map<String, String> h) {
        String a = h.getOrDefault("authorization", "");
        if (!a.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String s = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.ISO_8859_1);
            int c = s.indexOf(':');
            return c < 0 ? null : new String[] {s.substring(0, c), s.substring(c + 1)};
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    private static String password(Map<String, String> h) {
        String[] c = credentials(h);
        return c == null ? null : c[1];
    }

    private boolean authorized(Map<String, String> h) {
        String[] c = credentials(h);
        return c != null && c[1].equals(users.get(c[0]));
    }

    /** Keeps the client until it leaves, recording the NMEA sentences it sends. */
    private void serveClient(String mount, InputStream in, Client c) throws IOException {
        synchronized (clients) {
            clients.computeIfAbsent(mount, k -> new ArrayList<>()).add(c);
        }
        try {
            for (String line; (line = readLineOrNull(in)) != null; ) {
                int d = line.indexOf('$');
                if (d >= 0 && line.startsWith("GGA", d + 3)) gga.add(line.substring(d));
            }
        } finally {
            drop(mount, c);
        }
    }

    private void drop(String mount, Client c) {
        synchronized (clients) {
            List<Client> l = clients.get(mount);
            if (l != null) l.remove(c);
        }
    }

    /** Relays a server's upload (raw, or HTTP chunked) to the mount's clients. */
    private void relay(String mount, InputStream in, boolean chunked) throws IOException {
        byte[] b = new byte[4096];
        while (true) {
            int n;
            if (chunked) {
                String size = readLineOrNull(in);
                if (size == null || size.trim().isEmpty()) return;
                int left = Integer.parseInt(size.trim().split(";")[0], 16);
                if (left == 0) return;
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                while (left > 0 && (n = in.read(b, 0, Math.min(left, b.length))) > 0) {
                    chunk.write(b, 0, n);
                    left -= n;
                }
                readLineOrNull(in);
                b = chunk.toByteArray();
                n = b.length;
            } else if ((n = in.read(b)) < 0) {
                return;
            }
            byte[] data = java.util.Arrays.copyOf(b, n);
            synchronized (uploads) {
                uploads.computeIfAbsent(mount, k -> new ByteArrayOutputStream()).write(data, 0, n);
            }
            send(mount, data);
            if (chunked) b = new byte[4096];
        }
    }

    private static String readLine(InputStream in) throws IOException {
        String l = readLineOrNull(in);
        return l == null ? "" : l;
    }

    private static String readLineOrNull(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        return c < 0 && b.size() == 0 ? null : b.toString("ISO-8859-1");
    }
}
