package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands for the web servers the app downloads from (firmware list and files, semi-dynamic
 * correction parameter zips, the geoid file, help pages): a loopback HTTP or HTTPS file server
 * serving the files the harness puts (GET and HEAD; 404 for anything else). HTTPS uses a key made
 * for 127.0.0.1 by the JDK's keytool; {@link #clientContext} trusts it (for code that casts to
 * HttpsURLConnection). The helpers here also serve the licence server stand-in.
 */
public final class FileServerStandIn implements Closeable {
    private final HttpServer server;
    private final SSLContext trust;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public FileServerStandIn(boolean https) throws IOException {
        SSLContext[] ctx = new SSLContext[2];
        server = open(https, ctx);
        trust = ctx[1];
        server.createContext("/", this::handle);
        // A connection per thread, as a web server does: a client may open a second connection while the first is unread.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public void put(String path, byte[] data) { files.put(path, data.clone()); }

    public void put(String path, String text) { put(path, text.getBytes(StandardCharsets.UTF_8)); }

    /** Absolute URL of a path on this server. */
    public String url(String path) { return base(server) + path; }

    /** "METHOD /path" of each request, in order. */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    /** Trusts this server's key (HTTPS only; null for HTTP). */
    public SSLContext clientContext() { return trust; }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        requests.add(x.getRequestMethod() + " " + path);
        byte[] data = files.get(path);
        String method = x.getRequestMethod();
        if (data == null || !(method.equals("GET") || method.equals("HEAD"))) {
            x.sendResponseHeaders(data == null ? 404 : 405, -1);
        } else {
            String type = path.endsWith(".zip") ? "application/zip" : path.endsWith(".html") ? "text/html; charset=utf-8"
                : path.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, method.equals("HEAD") ? -1 : data.length);
            if (method.equals("GET")) {
                try (OutputStream o = x.getResponseBody()) {
                    o.write(data);
                }
            }
        }
        x.close();
    }

    static String base(HttpServer s) {
        return (s instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + s.getAddress().getPort();
    }

    /** A loopback server on a free port; for HTTPS, ctx[0] is the server's context, ctx[1] a client's that trusts it. */
    static HttpServer open(boolean https, SSLContext[] ctx) throws IOException {
        InetSocketAddress at = new InetSocketAddress("127.0.0.1", 0);
        if (!https) return HttpServer.create(at, 0);
        try {
            File ks = File.createTempFile("stand-in", ".p12");
            ks.delete();
            ks.deleteOnExit();
            char[] pw = "stand-in".toCharArray();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "stand-in", "-keypass", "stand-in").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                keys.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pw);
            ctx[0] = SSLContext.getInstance("TLS");
            ctx[0].init(kmf.getKeyManagers(), null, null);
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("s", keys.getCertificate("s"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            ctx[1] = SSLContext.getInstance("TLS");
            ctx[1].init(null, tmf.getTrustManagers(), null);
            HttpsServer s = HttpsServer.create(at, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx[0]));
            return s;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
