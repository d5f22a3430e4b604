/*
 * Holds three untyped slots and a kind, and run picks one of two jobs by kind: kind 3 forwards a
 * font-request failure, and every other kind builds a firmware version list through readVersions.
 * The version job writes into the caller's list c, so the caller must not read it until the thread
 * running this has finished.
 */
package androidx.activity;

import androidx.core.provider.FontsContractCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import app.bluetooth.FirmwareDownloader;

/**
 * Runnables merged by kind (a, b, c: the objects they act on).
 * 3: a font request failed; b is the FontRequestCallback, c the failure reason (Integer).
 * 6 (and any other): fills the list c with the firmware versions the firmware server offers for
 * the receiver line b (byte): "Latest version" first, then the lines of
 * versions_<line>.txt in the server's firmware folder, one version (folder name) per line. Runs on its
 * own thread; a failure leaves the list with "Latest version" only.
 */
public final class KindRunnable implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    /**
     * Only 3 is tested; every other value runs the version job.
     */
    public final int kind;

    public KindRunnable(Object a, Object b, Object c, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    /** The version lines of the firmware server for one receiver line; empty on any failure. */
    public static ArrayList<String> readVersions(FirmwareDownloader downloader, int line) {
        ArrayList<String> versions = new ArrayList<>();
        HttpsURLConnection connection = null;
        try {
            // Server, firmwarePath(0) and pathPrefix are joined as they are with no separators
            // added, so those strings must carry their own slashes.
            URL url = new URL(downloader.server + downloader.firmwarePath(0) + downloader.pathPrefix + "versions_" + line + ".txt");
            connection = (HttpsURLConnection) url.openConnection();
            // The 1500 ms limit covers connecting only; no read timeout is set.
            connection.setConnectTimeout(1500);
            connection.setRequestMethod("GET");
            // Any 2xx status is read; other statuses leave the list empty without an exception.
            if (connection.getResponseCode() / 100 == 2) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String text;
                while ((text = reader.readLine()) != null) {
                    text = text.trim();
                    // Lines are trimmed and blank ones skipped, so "  1.2 " adds "1.2" and an
                    // empty line adds nothing.
                    if (!text.equals("")) versions.add(text);
                }
                reader.close();
            }
        } catch (Exception ex) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        return versions;
    }

    @Override
    public final void run() {
        if (kind == 3) {
            ((FontsContractCompat.FontRequestCallback) b).onTypefaceRequestFailed((Integer) c);
            return;
        }
        ArrayList list = (ArrayList) c;
        list.add("Latest version");
        // b must be a Byte; intValue keeps its sign, so a byte above 127 gives a negative line,
        // for example (byte) 200 asks for versions_-56.txt.
        list.addAll(readVersions((FirmwareDownloader) a, ((Byte) b).intValue()));
    }
}
