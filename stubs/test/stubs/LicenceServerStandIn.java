package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import javax.net.ssl.SSLContext;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands for the licence SOAP server the MADOCA licence check calls, and ALWAYS REFUSES: a loopback
 * SOAP 1.1 (RPC) responder that answers getPackageValidate with "false", getGuidById with a GUID
 * made fresh for each call (so it matches no account), and anything else, or a request it cannot
 * read, with a SOAP Fault. It never answers a licence as valid.
 */
public final class LicenceServerStandIn implements Closeable {
    private final HttpServer server;
    private final SSLContext trust;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public LicenceServerStandIn(boolean https) throws IOException {
        SSLContext[] ctx = new SSLContext[2];
        server = FileServerStandIn.open(https, ctx);
        trust = ctx[1];
        server.createContext("/", this::handle);
        server.start();
    }

    /** Endpoint URL; any path is served. */
    public String url() { return FileServerStandIn.base(server) + "/soap/IMsiPackageCodeServer"; }

    /** Trusts this server's key (HTTPS only). */
    public SSLContext clientContext() { return trust; }

    /** "method(name=value,...)" of each call, in order. */
    public List<String> calls() { synchronized (calls) { return new ArrayList<>(calls); } }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The first element inside the SOAP Body is the call; its children are the parameters.
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?Body[^>]*>\\s*<(?:([\\w.-]+):)?([\\w.-]+)([^>]*)>(.*?)</(?:[\\w.-]+:)?\\2>",
            Pattern.DOTALL).matcher(body);
        boolean found = m.find();
        String method = found ? m.group(2) : "?";
        String ns = null;
        if (found) {
            Matcher n = Pattern.compile("xmlns(?::" + (m.group(1) == null ? "" : Pattern.quote(m.group(1)))
                + ")?=\"([^\"]*)\"").matcher(m.group(3));
            if (n.find()) ns = n.group(1);
        }
        StringBuilder args = new StringBuilder();
        for (Matcher p = Pattern.compile("<(?:[\\w.-]+:)?([\\w.-]+)[^>]*>([^<]*)</").matcher(found ? m.group(4) : ""); p.find(); ) {
            args.append(args.length() > 0 ? "," : "").append(p.group(1)).append('=').append(p.group(2));
        }
        calls.add(method + "(" + args + ")");
        String result = method.equals("getPackageValidate") ? "false"
            : method.equals("getGuidById") ? "{" + UUID.randomUUID().toString().toUpperCase() + "}" : null;
        if (ns == null) ns = "urn:stand-in";
        String inner = result != null
            ? "<NS1:" + method + "Response xmlns:NS1=\"" + ns + "\"><return xsi:type=\"xsd:string\">" + result
                + "</return></NS1:" + method + "Response>"
            : "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>Licence refused</faultstring></SOAP-ENV:Fault>";
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<SOAP-ENV:Body SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" + inner
            + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        x.sendResponseHeaders(result != null ? 200 : 500, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }
}
