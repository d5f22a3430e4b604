package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands for the factory inspection server on the LAN (the code names 192.168.3.8:8611), on
 * loopback at a free port. It speaks the diagnostic screen's exchange: the request is one command
 * digit then its text, with no terminator; the reply is "result=N". Commands 1, 2 and 7 lock a MAC
 * address for a stage (result=-7 when already locked), 3 unlocks it, 4 records an inspection
 * result, 5 registers a receiver ("level,serial,potting"), 6 is accepted; anything else gives -1.
 */
public final class InspectionServerStandIn implements Closeable {
    private final ServerSocket server;
    private final Set<String> locked = new HashSet<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile Integer forced;

    public InspectionServerStandIn() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "inspection-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public String host() { return "127.0.0.1"; }

    public int port() { return server.getLocalPort(); }

    /** Requests received ("1AA:BB:...", "52,1234,1", ...), in order. */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    public boolean isLocked(String mac) { synchronized (locked) { return locked.contains(mac); } }

    /** The next request is answered with this result code whatever it asks (e.g. -6). */
    public void replyNext(int code) { forced = code; }

    @Override
    public void close() throws IOException { server.close(); }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "inspection-stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            byte[] b = new byte[4096];
            while (true) {
                socket.setSoTimeout(0);
                int n = in.read(b);
                if (n < 0) return;
                ByteArrayOutputStream req = new ByteArrayOutputStream();
                req.write(b, 0, n);
                socket.setSoTimeout(100); // the request has no terminator: it ends when the sender pauses
                try {
                    while ((n = in.read(b)) > 0) req.write(b, 0, n);
                } catch (SocketTimeoutException pause) {
                    // whole request read
                }
                String text = req.toString(StandardCharsets.UTF_8.name());
                requests.add(text);
                socket.getOutputStream().write(("result=" + answer(text) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                socket.getOutputStream().flush();
                if (n < 0) return;
            }
        } catch (IOException gone) {
            // client left
        }
    }

    private int answer(String request) {
        Integer f = forced;
        forced = null;
        if (f != null) return f;
        if (request.isEmpty()) return -1;
        char command = request.charAt(0);
        String arg = request.substring(1).trim();
        synchronized (locked) {
            switch (command) {
                case '1': case '2': case '7':
                    return locked.add(arg) ? 1 : -7;
                case '3':
                    return locked.remove(arg) ? 1 : -1;
                case '4':
                    return locked.contains(arg.split(",", 2)[0]) ? 1 : -1;
                case '5':
                    String[] f5 = arg.split(",", -1);
                    return f5.length == 3 && !f5[1].isEmpty() ? 1 : -1;
                case '6':
                    return 1;
                default:
                    return -1;
            }
        }
    }
}
