/*
 * Draws a distance label and a line from a target position to the current location on an osmdroid
 * map, and sets a tone level as the location changes. updateLocation writes the distance into
 * distance[0] and updates location, and draw reads both, so location, endPosition, paint, alarm
 * and a distance array of at least one element must be set first.
 */
package app.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import app.config.ToneController;

// Map overlay showing the distance from the current location to a target position
public final class DistanceOverlay extends Overlay {
  public GeoPoint location;
  public float rotation;
  public float scale;
  public ToneController alarm;
  public Point startPoint;
  public Point endPoint;
  public IGeoPoint endPosition;
  public float[] distance;
  public Paint paint;

  @Override
  public final void draw(Canvas canvas, MapView view, boolean shadow) {
    if (!isEnabled()) return;

    Paint paint = this.paint;
    paint.setStyle(Paint.Style.FILL);

    float s2 = scale;
    String str1 = String.format("Dist=%.3f", distance[0]);
    paint.setTextSize(50.0F * s2);
    Rect bounds = new Rect();
    // Only the first character is measured, and its height places the label above the bottom edge:
    // for example, a height of 1000, a scale of 2 and a 30 px glyph give a baseline of 1000 - 30 -
    // 40 = 930.
    paint.getTextBounds(str1, 0, 1, bounds);
    int bottom = (int) (canvas.getHeight() - bounds.height() - (20.0F * s2));

    canvas.save();
    // alter center of rotation
    canvas.rotate(rotation, (float) (canvas.getWidth()/2), (float) (canvas.getHeight()/2));
    paint.setColor(0xFF444444);
    canvas.drawText(str1, (int) (8.0F * s2), bottom, paint);

    // The same text is stroked over the grey fill, which outlines it in white.
    paint.setStrokeWidth(1.0F);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(Color.WHITE);
    canvas.drawText(str1, (int) (8.0F * s2), bottom, paint);

    // Restoring here leaves the line below in unrotated map pixels.
    canvas.restore();

    // The points are allocated on the first draw and reused by toPixels after that.
    if (startPoint == null) {
      startPoint = new Point();
      endPoint = new Point();
    }

    paint.setStrokeWidth(2.0F * s2);
    // startPoint takes the target's screen position, and endPoint takes the current location's.
    view.getProjection().toPixels(endPosition, startPoint);
    view.getProjection().toPixels(location, endPoint);
    paint.setColor(0xFF40FF40);
    canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);

  }

  /**
   * The target is read as latitude and longitude, matching how location is written below.
   */
  public final void updateLocation(Location newLocation) {
    GeoPoint target = (GeoPoint) endPosition;
    Location.distanceBetween(target.getLatitude(), target.getLongitude(), newLocation.getLatitude(), newLocation.getLongitude(),
        distance);
    location.setLatitude(newLocation.getLatitude());
    location.setLongitude(newLocation.getLongitude());

    // A level is sent only when the reported accuracy is under 0.1. The distance is multiplied by
    // 1000 and truncated, so 0.0123 becomes 12. Otherwise the running tone is stopped.
    if (newLocation.getAccuracy() < 0.1D) {
      alarm.beepForLevel((int) (distance[0]*1000));
    } else {
      alarm.toneGenerator.stopTone();
    }
  }
}
