/*
 * Orders files or satellite signal records by kind. Each kind casts both arguments to its own
 * type, so a list must hold only that type or compare throws ClassCastException.
 */
package app.sorting;

import java.io.File;
import java.util.Comparator;

import app.gnss.SatGroup;
import app.gnss.SatSignal;
import app.gnss.SignalSlot;

/**
 * One comparator for several lists, chosen by kind: 2 files by last change (oldest first),
 * 5 files by last change (newest first), 6 SatGroup by system then satellite, 7 SignalSlot by
 * signal type, 8 SatSignal by system, satellite then signal. owner is the list's holder.
 */
public final class SignalComparator implements Comparator<Object> {
    public final int kind;
    public final Object owner;

    public SignalComparator(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.kind) {
            case 2:
                return Long.compare(((File) a).lastModified(), ((File) b).lastModified());
            case 5:
                // Swapping the arguments reverses kind 2's order, so the newest comes first.
                return Long.compare(((File) b).lastModified(), ((File) a).lastModified());
            case 6: {
                SatGroup x = (SatGroup) a;
                SatGroup y = (SatGroup) b;
                // Masking with 0xFF compares the low byte as 0-255, so an id stored as byte -1
                // ranks as 255, after 1.
                int c = Integer.compare(x.sysId & 0xFF, y.sysId & 0xFF);
                return c != 0 ? c : Integer.compare(x.satId & 0xFF, y.satId & 0xFF);
            }
            case 7:
                return Integer.compare(((SignalSlot) a).typeId & 0xFF, ((SignalSlot) b).typeId & 0xFF);
            // Kind 8 and any unlisted kind land here.
            default: {
                SatSignal x = (SatSignal) a;
                SatSignal y = (SatSignal) b;
                int c = Integer.compare(x.gnssId & 0xFF, y.gnssId & 0xFF);
                if (c == 0) {
                    c = Integer.compare(x.svId & 0xFF, y.svId & 0xFF);
                }
                // Signal type decides only when system and satellite are equal.
                return c != 0 ? c : Integer.compare(x.sigId & 0xFF, y.sigId & 0xFF);
            }
        }
    }
}
