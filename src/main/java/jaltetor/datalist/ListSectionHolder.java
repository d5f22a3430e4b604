/*
 * One Runnable per tab job. With kind 1 it runs off the UI thread, fills the fragment's items
 * through TrackLogger.listLogFiles with itself as the file filter, and then posts its refresh to
 * the fragment's handler. With kind 0 it only tells the adapter to redraw. The filter reads
 * fragment.sectionNumber at each call, so the fragment's tab decides which files pass.
 */
package jaltetor.datalist;

import java.io.File;
import java.io.FileFilter;

import app.config.TrackLogger;

/**
 * Work for one tab of the data screen. Kind 1 (worker thread): lists the log directory's files of
 * the tab's section into the fragment's items and posts the list refresh (ActionRunnable kind 22); the
 * waypoint tab then loads each GPX document. Kind 0 (UI thread): a document was loaded, redraw.
 * Sections: 1 waypoint GPX (_wpt.gpx), 2 track GPX, 3 CSV, 4 NMEA text, 5 raw receiver logs.
 */
public final class ListSectionHolder implements Runnable, FileFilter {
    public final DataListFragment fragment;
    public final int kind;

    public ListSectionHolder(DataListFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file) {
        // Lower-casing first makes the tests ignore case: "Trip_WPT.GPX" passes tab 1 and
        // "trip.gpx" passes tab 2.
        String name = file.getName().toLowerCase();
        boolean waypoint = name.indexOf("_wpt.") != -1 || name.indexOf("_way-point.") != -1;
        switch (fragment.sectionNumber) {
            case 1:
                return waypoint && name.endsWith(".gpx");
            case 2:
                return !waypoint && name.endsWith(".gpx");
            case 3:
                return name.endsWith(".csv");
            case 4:
                return name.endsWith(".txt") || name.endsWith(".nmea");
            // Section 5 falls here, and so does any section number not listed above.
            default:
                return name.endsWith(".ubx") || name.endsWith(".sbf");
        }
    }

    @Override
    public final void run() {
        if (kind == 0) {
            // The adapter may not exist yet; when there is none, the redraw is skipped.
            if (fragment.adapter != null) {
                fragment.adapter.notifyDataSetChanged();
            }
            return;
        }
        // Any kind other than 0 lists files. The refresh is posted only after listing, so it sees
        // the filled items, and the waypoint reload follows the post.
        TrackLogger.listLogFiles(fragment.activity, fragment.items, this);
        fragment.handler.post(new androidx.activity.ActionRunnable(22, this));
        if (fragment.sectionNumber == 1) {
            fragment.reloadAllItems();
        }
    }
}
