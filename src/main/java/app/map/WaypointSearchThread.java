/*
 * Searches, on its own thread, the waypoint files listed by TrackLogger for a waypoint within one
 * metre of the position in state, which must be set before the thread starts. At most ten files,
 * in SignalComparator order, are loaded, and the first hit ends the whole search. The result is
 * left in foundName, found and pointIndex, and an ActionRunnable is posted to the main looper to
 * handle it there.
 */
package app.map;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ActionRunnable;

import app.config.TrackLogger;
import app.gpx.GpxDocument;
import app.gpx.Waypoint2;

import java.util.ArrayList;
import java.util.Collections;

import app.files.CheckableItem;
import app.sorting.SignalComparator;

public final class WaypointSearchThread extends Thread {
    public String foundName;
    public WaypointDialogController state;

    public boolean found;

    public int pointIndex;

    @Override
    public final void run() {
        GpxDocument gpxDocument;
        String name;
        super.run();
        WaypointDialogController state = this.state;
        search:
        {
            // Both coordinates exactly zero mean there is no position, so the search is skipped
            // and the name stays empty; a single zero coordinate is still searched.
            if (state.latitude != 0.0D || state.longitude != 0.0D) {
                ArrayList arrayList = new ArrayList<>();
                WaypointFileFilter waypointFileFilter = new WaypointFileFilter();
                TrackLogger.listLogFiles(state.dialog.getContext(), arrayList, waypointFileFilter);
                Collections.sort(arrayList, new SignalComparator(5, this));
                // only the first ten files in sorted order are searched
                int count = Math.min(arrayList.size(), 10);
                // With three slots, distanceBetween also fills in the bearings, but only
                // results[0], the distance in metres, is used.
                float[] results = new float[3];
                int i = 0;
                while (i < count) {
                    gpxDocument = new GpxDocument();
                    try {
                        gpxDocument.loadFile(((CheckableItem) arrayList.get(i)).file.getAbsolutePath(), false);
                        for (int index = 0; index < gpxDocument.size(); index++) {
                            Waypoint2 waypoint2 = (Waypoint2) gpxDocument.get(index);
                            double lat = state.latitude;
                            double lon = state.longitude;
                            Location.distanceBetween(lat, lon, waypoint2.lat, waypoint2.lon, results);
                            // a waypoint closer than one metre counts as the searched point
                            if (results[0] < 1.0F) {
                                // pointIndex is written only on a hit, so a miss leaves any
                                // earlier value in place; check found before using it.
                                this.pointIndex = waypoint2.pointNumber;
                                name = waypoint2.name;
                                // The labelled break leaves the whole block and skips the
                                // empty-name assignment after it.
                                break search;
                            }
                        }
                    } catch (Exception exception) {
                        // a file that fails to load or read is skipped
                    }
                    i++;
                }
            }
            name = "";
        }
        this.foundName = name;
        this.found = !name.equals("");
        (new Handler(Looper.getMainLooper())).post(new ActionRunnable(28, this));
    }
}
