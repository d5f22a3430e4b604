/*
 * Builds a SOAP 1.1 RPC envelope from methodName and the parameter holders, posts it over HTTP and
 * extracts the result text. Callers set methodName and fill in parameters through parameter(i)
 * before calling invoke. invoke writes the holders in list order, so their indices give the
 * argument order. readReturn scans the response, localName drops namespace prefixes and escape
 * protects parameter values. Every failure reaches the caller as a RuntimeException, and the
 * connection is always disconnected.
 */
package app.ui3;

import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.config.UbxMessageBuilder;
import support.SoapEndpoint;

/**
 * One SOAP 1.1 RPC call on an endpoint. Each parameter is a holder with device = name, owner =
 * xsd type and deviceState = value. invoke posts the envelope and returns the text of the
 * response's return element; a fault or an HTTP error throws.
 */
public final class SoapRequest {
    public final SoapEndpoint endpoint;
    public String methodName;
    public final ArrayList<UbxMessageBuilder> parameters = new ArrayList<>();

    public SoapRequest(SoapEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    // Parameter i, created when first asked for.
    public final UbxMessageBuilder parameter(int i) {
        // Fills gaps too: parameter(2) on an empty list adds three holders and returns the third.
        while (this.parameters.size() <= i) {
            this.parameters.add(new UbxMessageBuilder());
        }
        return this.parameters.get(i);
    }

    public final String invoke() {
        // The namespace is "urn:" plus the binding name, e.g. binding X gives urn:X. It is used
        // both on the method element and in the SOAPAction header, as "urn:X#method".
        String ns = "urn:" + this.endpoint.bindingName;
        StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"")
                .append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
                .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">")
                .append("<SOAP-ENV:Body><NS1:").append(this.methodName).append(" xmlns:NS1=\"").append(ns).append("\">");
        for (UbxMessageBuilder p : this.parameters) {
            body.append('<').append(p.device).append(" xsi:type=\"xsd:").append(p.owner).append("\">")
                    .append(escape(String.valueOf(p.deviceState))).append("</").append(p.device).append('>');
        }
        body.append("</NS1:").append(this.methodName).append("></SOAP-ENV:Body></SOAP-ENV:Envelope>");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(this.endpoint.url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"" + ns + "#" + this.methodName + "\"");
            if (this.endpoint.userName != null && !this.endpoint.userName.isEmpty()) {
                String auth = this.endpoint.userName + ":" + this.endpoint.password;
                // user:password is Base64-encoded with NO_WRAP because a header value must stay on
                // one line.
                conn.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // For codes of 400 and above the body comes from the error stream, where a SOAP fault
            // arrives, so readReturn can still report its faultstring. getInputStream would throw
            // for these codes instead.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                throw new RuntimeException("HTTP " + code);
            }
            try {
                return readReturn(in, code);
            } finally {
                in.close();
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // Text of the first "return" element (any prefix); a Fault's faultstring is thrown instead.
    private static String readReturn(InputStream in, int code) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        String fault = null;
        for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String name = localName(parser.getName());
                if (name.equals("Fault")) {
                    // Once a Fault element is seen, a later return element is ignored. A fault
                    // with no faultstring throws with an empty message.
                    fault = "";
                } else if (name.equals("return") && fault == null) {
                    return parser.nextText();
                } else if (name.equals("faultstring") && fault != null) {
                    fault = parser.nextText();
                }
            }
        }
        throw new RuntimeException(fault != null ? fault : "HTTP " + code + ": no result");
    }

    private static String localName(String name) {
        int colon = name.indexOf(':');
        // e.g. "ns1:return" gives "return".
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static String escape(String s) {
        // & is replaced first so that the & of the later entities is not escaped again, e.g.
        // "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
