/*
 * Copies the contents of a URL into a local file on whatever thread calls run, and reports
 * progress through the inherited callback as bytes arrive. The constructor fixes the URL,
 * destination and callback. run opens a connection only to read the content length, then reads a
 * separate stream from the same URL in chunks of up to 254 bytes and writes each chunk to
 * destPath. Completion and errors are posted through the inherited handler, while progress calls
 * go straight from the running thread.
 */
package app.layers;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/*
    download a file in the background and report progress and the result to the callback
*/
public final class DownloadTask extends BackgroundTask {

    public final String url;
    public final String destPath;

    public DownloadTask(String urlPath, String destPath, TaskCallback callback) {
        super();
        this.url = urlPath;
        this.callback = callback;
        this.destPath = destPath;
    }

    @Override
    public final void run() {
        URLConnection conn;
        Handler handler = this.handler;
        try {
            URL url = new URL(this.url);
            conn = url.openConnection();
            conn.connect();
            // This is -1 when the server sends no length, and onProgress then receives -1 as the
            // total.
            int fileLength = conn.getContentLength();
            // set up streams
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            OutputStream output = new FileOutputStream(destPath);
            byte[] data = new byte[256];
            long total = 0;
            int count;
            while ((count = input.read(data, 0, 254)) != -1) {
                // Running total: a 600-byte body read as 254, 254 and 92 bytes reports 254, 508
                // and 600.
                total += count;
                if (this.callback != null) {
                    this.callback.onProgress(fileLength, total);
                }
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            if (this.callback != null) {
                handler.post(new androidx.activity.ActionRunnable(17, this));
            }
        } catch (Exception ex) {
            ex.getMessage();
            if (this.callback != null) {
                handler.post(() -> callback.onError(ex.getMessage()));
            }
        }
    }

}
