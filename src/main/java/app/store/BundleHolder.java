/*
 * Turns each SD-card frame into either a download step or a new group appended to this list. It
 * then posts this same object to liveData, where the bundle codes tell the observer what changed.
 * Download state lives in a logger kept in source, made on the first download frame. The download
 * ends on any step result other than progress or missing blocks. The caller sets bundle and
 * liveData. bundle is reused, so keys from earlier posts stay until they are overwritten or
 * removed.
 */
package app.store;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import app.config.SdCardLogger;
import app.gnss.FileGroup;

/**
 * The receiver's SD card as the service sees it: the file groups the receiver sent (listing,
 * deletions, clears), kept in order so an observer can take the ones it has not handled yet, and
 * the running download written through an SdCardLogger. Each change is posted to liveData with the
 * codes in bundle: CODE1 206 with CODE2 = the group type (0 list, 2 delete, 4 clear, 1/8 download
 * progress with "Name", "Total", "Current"), CODE1 207 when a download ends (ErrorMsg on failure).
 */
public final class BundleHolder extends ArrayList<FileGroup> {
    /** the SdCardLogger of the running download, or null */
    public Object source;
    public Bundle bundle;
    /** the file name of the last download */
    public Object result;
    public MutableLiveData<BundleHolder> liveData;

    /**
     * Takes one SD-card frame (UBX 06/B1). Returns 1 when a download has blocks missing, so the
     * caller asks the receiver to send them again; otherwise 0.
     */
    public final int handleFrame(ByteBuffer payload, Context context) {
        FileGroup group = new FileGroup();
        group.parse(payload);
        if (group.type == 1 || group.type == 8) {
            SdCardLogger logger = (SdCardLogger) this.source;
            if (logger == null) {
                // The first download frame creates the logger; it stays in source until the
                // download ends.
                logger = new SdCardLogger(context);
                this.source = logger;
            }
            int result = group.type == 1 ? logger.writeSequential(group) : logger.writeRetransmitted(group);
            if (result == 1) {
                this.result = logger.fileName;
                bundle.putInt("jp.garmerix.KEY_EXTRA_CODE1", 206);
                bundle.putInt("jp.garmerix.KEY_EXTRA_CODE2", group.type);
                bundle.putString("Name", logger.fileName);
                bundle.putInt("Total", logger.expectedBlocks);
                bundle.putInt("Current", logger.bytesWritten);
                flush();
                return 0;
            }
            // Result 4 means blocks are missing. Nothing is posted, and the return value 1 tells
            // the caller to ask for a resend.
            if (result == 4) {
                return 1;
            }
            bundle.putInt("jp.garmerix.KEY_EXTRA_CODE1", 207);
            bundle.putInt("jp.garmerix.KEY_EXTRA_CODE2", 0);
            // Removed first so that a successful end does not carry the message of an earlier
            // failure.
            bundle.remove("ErrorMsg");
            if (result == 2) {
                bundle.putString("ErrorMsg", logger.errorMessage);
            }
            // Dropping the logger makes the next download frame start a new one.
            this.source = null;
            flush();
            return 0;
        }
        // Adds are made under this object's lock, so code reading the list while holding the same
        // lock sees only complete adds.
        synchronized (this) {
            add(group);
        }
        bundle.putInt("jp.garmerix.KEY_EXTRA_CODE1", 206);
        bundle.putInt("jp.garmerix.KEY_EXTRA_CODE2", group.type);
        flush();
        return 0;
    }

    /** A download waits for blocks the receiver skipped and the receiver has gone quiet. */
    public final boolean hasPending() {
        SdCardLogger logger = (SdCardLogger) this.source;
        if (logger != null && logger.flushing && !logger.pendingBlocks.isEmpty()) {
            // asked once per quiet period: the flush timer sets it again while nothing arrives
            logger.flushing = false;
            return true;
        }
        return false;
    }

    public final void flush() {
        MutableLiveData<BundleHolder> data = this.liveData;
        if (data != null) {
            // postValue hands the object to the main thread. Several posts before delivery arrive
            // once, so the observer sees only the bundle's latest codes.
            data.postValue(this);
        }
    }
}
