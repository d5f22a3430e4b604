package app.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import app.config.ToneController;

// Map overlay showing the distance from the current location to a target position
public final class DistanceOverlay extends x4.k_2 {
  public u4.c_2 location;
  public float rotation;
  public float scale;
  public ToneController alarm;
  public Point startPoint;
  public Point endPoint;
  public n4.a_2 endPosition;
  public float[] distance;
  public Paint paint;

  /**
   * Uses the same layout as the two-label overlay, with one larger label and a single line.
   */
  @Override
  public final void a(Canvas canvas, w4.k_2 view) {
    if (!a) return;

    Paint paint = this.paint;
    paint.setStyle(Paint.Style.FILL);

    float s2 = scale;
    String str1 = String.format("Dist=%.3f", distance[0]);
    paint.setTextSize(50.0F * s2);
    Rect bounds = new Rect();
    paint.getTextBounds(str1, 0, 1, bounds);
    int bottom = (int) (canvas.getHeight() - bounds.height() - (20.0F * s2));

    canvas.save();
    // alter center of rotation
    canvas.rotate(rotation, (float) (canvas.getWidth()/2), (float) (canvas.getHeight()/2));
    paint.setColor(0xFF444444);
    canvas.drawText(str1, (int) (8.0F * s2), bottom, paint);

    paint.setStrokeWidth(1.0F);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(Color.WHITE);
    canvas.drawText(str1, (int) (8.0F * s2), bottom, paint);

    canvas.restore();

    if (startPoint == null) {
      startPoint = new Point();
      endPoint = new Point();
    }

    paint.setStrokeWidth(2.0F * s2);
    // startPoint receives the target and endPoint the current location.
    view.getProjection_2().p(endPosition, startPoint);
    view.getProjection_2().p(location, endPoint);
    paint.setColor(0xFF40FF40);
    canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);

  }

  /**
   * The target is read as b latitude and a longitude, matching how location is written below.
   */
  public final void updateLocation(Location newLocation) {
    u4.c_2 target = (u4.c_2) endPosition;
    Location.distanceBetween(target.b, target.a, newLocation.getLatitude(), newLocation.getLongitude(),
        distance);
    location.b = newLocation.getLatitude();
    location.a = newLocation.getLongitude();

    // A tone plays only when the reported accuracy is under 0.1 m; otherwise any running tone is
    // stopped.
    if (newLocation.getAccuracy() < 0.1D) {
      // The level is the distance in millimetres, truncated, so 1.2345 m gives 1234.
      alarm.beepForLevel((int) (distance[0]*1000));
    } else {
      alarm.toneGenerator.stopTone();
    }
  }
}
