/*
 * Handles a tap on a map marker against the map controller held by the dispatcher. It reads the
 * tapped point, the current target (followTarget) and the newest track point. It then either adds
 * a two-distance overlay or replaces the overlays with a single-target one. The branch depends on
 * shared controller state: the single-target branch sets locationMarker and followTarget, and the
 * dual branch sets compassMarker. So a tap on a second marker goes dual, and any later tap falls
 * to the single-target branch. Both branches end by restyling the badge, animating to the point
 * and redrawing.
 */
package app.task;

import android.graphics.Paint;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

import app.config.ToneController;
import app.map.BadgeDrawable;
import app.map.DistanceOverlay;
import app.map.DualDistanceOverlay;
import app.map.MapViewController;
import app.ui.Dispatcher;

/**
 * A tap on a map marker, run on the map's handler (kind 8): the tapped marker becomes the target
 * (badge style 2) with the distance readout from the current position (DistanceOverlay, which
 * beeps near it) and the map moves to it. A tap on a second marker while one target is set shows
 * the distances to both (DualDistanceOverlay: Dist1 to the first, Dist2 to the second).
 */
public final class ActionTask implements Runnable {
    public final Dispatcher dispatcher;
    public final BadgeDrawable drawable;
    public final Object item;
    public final int kind;

    public ActionTask(Dispatcher dispatcher, BadgeDrawable drawable, Object item, int kind) {
        this.dispatcher = dispatcher;
        this.drawable = drawable;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MapViewController controller = (MapViewController) dispatcher.target;
        IGeoPoint point = ((OverlayItem) item).getPoint();
        IGeoPoint first = controller.followTarget;
        float scale = controller.context.getResources().getDisplayMetrics().density;
        // The position measured from is the last track point. With an empty track it is the tapped
        // point itself, so position and target coincide.
        GeoPoint here = controller.track.isEmpty() ? new GeoPoint(point.getLatitude(), point.getLongitude())
                : (GeoPoint) controller.track.get(controller.track.size() - 1);
        // Dual only when a single target is already shown, no dual overlay exists yet and the tap
        // is on a different point. Tapping the current target again falls through and rebuilds the
        // single overlay.
        if (controller.locationMarker != null && controller.compassMarker == null && first != null && !first.equals(point)) {
            controller.mapView.getOverlays().remove(controller.locationMarker);
            DualDistanceOverlay dual = new DualDistanceOverlay();
            dual.startPosition = first;
            dual.endPosition = point;
            dual.location = here.clone();
            dual.scale = scale;
            dual.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dual.distanceToStart = new float[1];
            dual.distanceToEnd = new float[1];
            controller.compassMarker = dual;
            controller.mapView.getOverlays().add(dual);
        } else {
            controller.clearOverlays();
            DistanceOverlay target = new DistanceOverlay();
            target.endPosition = point;
            target.location = here.clone();
            target.scale = scale;
            target.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            target.distance = new float[1];
            target.alarm = new ToneController();
            controller.locationMarker = target;
            controller.followTarget = point;
            controller.mapView.getOverlays().add(target);
        }
        drawable.setStyle(2);
        controller.mapView.getController().animateTo(point);
        // invalidate makes the map redraw with the overlay just added.
        controller.mapView.invalidate();
    }
}
