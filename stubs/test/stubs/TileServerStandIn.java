/*
 * Serves one grey 256 x 256 PNG, built once at construction, for every GET of .../z/x/y.png on a
 * loopback port, whatever the numbers, unlike a real tile server, whose tiles differ by zoom and
 * position; anything else gets 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Stands for a map tile server (the layer sources' XYZ servers, such as GSI's): a loopback HTTP
 * server answering every GET of /.../z/x/y.png with one plain grey 256 x 256 PNG tile made at run
 * time (404 for anything else), and keeping the paths asked for.
 */
public final class TileServerStandIn implements Closeable {
    private final HttpServer server;
    private final byte[] tile;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public TileServerStandIn() throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) image.setRGB(x, y, 0xE0E0E0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        tile = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** Base URL of a tile layer on this server ("http://127.0.0.1:port/name/"). */
    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + "/";
    }

    /** "GET /path" of each request, in order. */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        requests.add(x.getRequestMethod() + " " + path);
        if (!x.getRequestMethod().equals("GET") || !path.matches(".*/\\d+/\\d+/\\d+\\.png")) {
            x.sendResponseHeaders(404, -1);
            x.close();
            return;
        }
        x.getResponseHeaders().set("Content-Type", "image/png");
        x.sendResponseHeaders(200, tile.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(tile);
        }
    }
}
