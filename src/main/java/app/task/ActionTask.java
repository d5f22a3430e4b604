package app.task;

import org.osmdroid.views.overlay.OverlayItem;

import app.map.BadgeDrawable;
import app.map.MapViewController;
import app.ui.Dispatcher;

/**
 * A tap on a map marker, run on the map's handler (kind 8): the previous selection is cleared,
 * the tapped marker is drawn selected (badge style 2) and the map moves to it.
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
        controller.clearOverlays();
        drawable.setStyle(2);
        controller.mapView.getController().animateTo(((OverlayItem) item).getPoint());
        controller.mapView.invalidate();
    }
}
