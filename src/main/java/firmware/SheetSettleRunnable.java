/*
 * Runnable for a worker thread: it fetches the firmware version list for receiverType and keeps
 * the first entry in downloader.lastPath.
 */
package firmware;

import androidx.activity.KindRunnable;

import java.util.ArrayList;

import app.bluetooth.FirmwareDownloader;

/**
 * Background jobs of the firmware dialog by kind (4: the newest firmware version the server
 * offers for the receiver line, the first line of its version list, into downloader.lastPath;
 * left unchanged when the server gives none).
 */
public final class SheetSettleRunnable implements Runnable {
    public final byte receiverType;
    public final int kind;
    public final FirmwareDownloader downloader;

    public SheetSettleRunnable(byte receiverType, int kind, FirmwareDownloader downloader) {
        this.receiverType = receiverType;
        this.kind = kind;
        this.downloader = downloader;
    }

    @Override
    public final void run() {
        ArrayList<String> versions = KindRunnable.readVersions(downloader, receiverType);
        // An empty list leaves the previous value in place; the write to lastPath happens on this
        // thread, not on the main thread.
        if (!versions.isEmpty()) {
            downloader.lastPath = versions.get(0);
        }
    }
}
