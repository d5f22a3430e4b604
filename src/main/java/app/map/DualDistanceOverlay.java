/*
 * Draws two stacked distance labels and two lines on an osmdroid map: a green line from the start
 * position and a magenta line from the end position, each to the current location. updateLocation
 * recomputes distanceToStart[0] and distanceToEnd[0] and updates location in place, and draw reads
 * those values on every frame. Before either method runs, location, paint, both positions and both
 * single-element-or-larger arrays must be set, and both positions must be GeoPoint instances for
 * the casts in updateLocation to succeed.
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

// Map overlay showing the distances from the current location to a start and an end position
public final class DualDistanceOverlay extends Overlay {
  public GeoPoint location;
  public float rotation;
  public float scale;
  public Point startPoint;
  public Point locationPoint;
  public Point endPoint;
  public Point locationEndPoint;
  public IGeoPoint startPosition;
  public IGeoPoint endPosition;
  public float[] distanceToStart;
  public float[] distanceToEnd;
  public Paint paint;

  @Override
  public final void draw(Canvas canvas, MapView view, boolean shadow) {
    if (!isEnabled()) return;

    Paint paint = this.paint;
    paint.setStyle(Paint.Style.FILL);

    float s2 = scale;
    String str1 = String.format("Dist1=%.3f", distanceToStart[0]);
    paint.setTextSize(25.0F * s2);
    Rect bounds = new Rect();
    // The baseline depends only on the first character's height. Here that height is used again
    // below to stack the second label.
    paint.getTextBounds(str1, 0, 1, bounds);
    int bottom = (int) (canvas.getHeight() - bounds.height() - (20.0F * s2));

    canvas.save();

    // deal with center of rotation
    canvas.rotate(rotation, canvas.getWidth()/2, canvas.getHeight()/2);

    paint.setColor(0xFF037F03);
    canvas.drawText(str1, (int) (8.0F * s2), bottom, paint);

    paint.setStrokeWidth(1.0F);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(Color.WHITE);
    canvas.drawText(str1, (int) (8.0F * s2), bottom, paint);

    // The second label moves up by one glyph height plus 3 times the scale, so a baseline of 930
    // with a 15 px glyph at scale 2 becomes 909.
    bottom = (int) (bottom - (bounds.height() + 3.0F * s2));
    // The outline pass left the style at STROKE, so it is reset to fill before the second label.
    paint.setStyle(Paint.Style.FILL);

    String str2 = String.format("Dist2=%.3f", distanceToEnd[0]);
    paint.setColor(0xFF7F0366);
    canvas.drawText(str2, (int) (8.0F * s2), bottom, paint);

    paint.setStrokeWidth(1.0F);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(Color.WHITE);
    canvas.drawText(str2, (int) (8.0F * s2), bottom, paint);

    canvas.restore();

    // All four points are created together on the first draw, with startPoint alone serving as the
    // check.
    if (startPoint == null) {
      startPoint = new Point();
      locationPoint = new Point();
      endPoint = new Point();
      locationEndPoint = new Point();
    }

    paint.setStrokeWidth(2.0F * s2);
    paint.setColor(0xFF40FF40);
    view.getProjection().toPixels(startPosition, startPoint);
    // The location is projected separately for each line, into its own point.
    view.getProjection().toPixels(this.location, locationPoint);
    canvas.drawLine(startPoint.x, startPoint.y, locationPoint.x, locationPoint.y, paint);

    paint.setColor(0xFFFF00FF);
    view.getProjection().toPixels(endPosition, endPoint);
    view.getProjection().toPixels(this.location, locationEndPoint);
    canvas.drawLine(endPoint.x, endPoint.y, locationEndPoint.x, locationEndPoint.y, paint);

  }

  /**
   * Latitude and longitude are read as location is written below; index 0 of
   * each result array receives metres.
   */
  public final void updateLocation(Location newLocation) {
    Location.distanceBetween(((GeoPoint) startPosition).getLatitude(), ((GeoPoint) startPosition).getLongitude(),
        newLocation.getLatitude(), newLocation.getLongitude(), distanceToStart);
    Location.distanceBetween(((GeoPoint) endPosition).getLatitude(), ((GeoPoint) endPosition).getLongitude(),
        newLocation.getLatitude(), newLocation.getLongitude(), distanceToEnd);
    // The existing GeoPoint is changed in place, so any other holder of the same object sees the
    // new coordinates.
    location.setLatitude(newLocation.getLatitude());
    location.setLongitude(newLocation.getLongitude());

  }
}
