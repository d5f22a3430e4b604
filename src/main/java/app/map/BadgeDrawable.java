/*
 * Draws a map badge: a red plus, or when shape is 1 a gradient circle with a black rim, and then
 * the label text to its right. Sizes scale with the display density read once in the constructor,
 * and each shape is centred one background radius in from the top-left of the bounds. setStyle
 * picks the circle's colour pair and asks for a redraw.
 */
package app.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public final class BadgeDrawable extends Drawable {

  /**
   * Reused by every drawing step, so each step sets the properties it needs; the shader is cleared
   * after the circle so the text is not painted with the gradient.
   */
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private final int backgroundSize = 30;

  private final int cursorWidth = 12;
  public final float density;
  public final int shape;

  public RadialGradient gradient ;
  public String label;
  public int  style = 0;
  public BadgeDrawable(Context context, int shape) {
    this.shape = shape;

    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    density = metrics.density;
  }

  @Override
  public void setAlpha(int alpha) {
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  public void setStyle(int i) {
    style = i;
    invalidateSelf();

  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = copyBounds();

    // At density 2.0 the centre sits 30 px right of and below the bounds' top-left, and the icon
    // half-size is 12 px.
    int backgroundRadius = (int) (backgroundSize * density / 2);
    int iconSize = (int) (cursorWidth * density / 2);

    int startColor;
    int endColor;
    // Every pair uses alpha 0x66, so the circle stays see-through; style values other than 1 and 2
    // fall back to the last pair.
    if (style == 1) {
      startColor = 0x66FF00FF;
      endColor = 0x66CC00CC;

    } else if (style == 2) {
      startColor = 0x6600FF00;
      endColor = 0x6600CC00;
    } else {
      startColor = 0x66FFFF00;
      endColor = 0x66CCCC00;
    }
    if (shape != 1) {
      // Draw plus symbol

      paint.setColor(Color.RED);
      paint.setStyle(Paint.Style.STROKE);

      paint.setStrokeWidth(density * 2);
      // Lengthens each arm by one pixel, so at density 2.0 the plus spans 26 px; the text offset
      // later uses this enlarged size too.
      iconSize++;
      canvas.drawLine(bounds.left - iconSize + backgroundRadius,
              bounds.top + backgroundRadius, bounds.left + iconSize + backgroundRadius, bounds.top
                      + backgroundRadius, paint);
      canvas.drawLine(bounds.left + backgroundRadius,
              bounds.top - iconSize + backgroundRadius, bounds.left + backgroundRadius, bounds.top
                      + iconSize + backgroundRadius, paint);
    } else {

              gradient = new RadialGradient(bounds.left + backgroundRadius,bounds.top +
                      backgroundRadius, iconSize,
                      startColor,
                      endColor,
                      Shader.TileMode.CLAMP);

      paint.setStyle(Paint.Style.FILL);
      paint.setShader(gradient);

      canvas.drawCircle(bounds.left + backgroundRadius,bounds.top +
              backgroundRadius, iconSize, paint);

      paint.setShader(null);
      paint.setColor(Color.BLACK);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(density * 1);
      canvas.drawCircle(bounds.left + backgroundRadius,bounds.top +
              backgroundRadius, iconSize, paint);
    }

      // Fill then stroke the same text at the same spot, giving black glyphs with a light outline;
      // the half-density width set here applies to the outline step.
      paint.setStrokeWidth(density / 2);
      paint.setTextSize(density * 20);
      paint.setColor(android.graphics.Color.BLACK);
      paint.setStyle(Paint.Style.FILL);
       // With the plus at density 2.0 the text starts 26 + 30 + 2 = 58 px right of the left edge,
       // with the badge's centre line as baseline.
       canvas.drawText(label ,
               (int) (bounds.left + 2 * iconSize + backgroundRadius + density),
               bounds.top + backgroundRadius, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(0xFFFFFF40);
        canvas.drawText(label ,
             (int) (bounds.left + 2 * iconSize + backgroundRadius + density),
                bounds.top + backgroundRadius, paint);

  }

  @Override
  public int getIntrinsicWidth() {
    return (int) (backgroundSize * density);
  }

  @Override
  public int getIntrinsicHeight() {
    return (int) (backgroundSize * density);
  }


}
