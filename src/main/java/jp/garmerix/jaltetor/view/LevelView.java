/*
 * Draws a bubble level: a filled outer circle, a small centre ring, dotted cross-hairs and a
 * bubble at bubbleX/bubbleY. The bubble position and colour are public fields, read only by
 * onDraw. onSizeChanged recomputes the geometry and puts the bubble back at the centre.
 */
package jp.garmerix.jaltetor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LevelView extends View {
    public final Paint paint = new Paint();
    public int viewHeight;
    public int viewWidth;

    public int centerX;
    public int centerY;

    public int scale;
    public double bubbleX = 0.0d;
    public double bubbleY = 0.0d;
    public double lastRoll = 0.0d;
    public double lastPitch = 0.0d;
    public int bubbleRadius;
    public int bubbleColor = -1;
    public int ringRadius;

    public LevelView(Context context, AttributeSet atts) {
        super(context, atts);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.viewWidth = w;
        this.viewHeight = h;
        this.centerX = this.viewWidth / 2;
        this.centerY = this.viewHeight / 2;
        // The outer circle's radius is 90% of half the height: h=400 gives scale 180.
        this.scale = (int) ((((double) h) * 0.9d) / 2.0d);
        this.bubbleX = (double) this.centerX;
        this.bubbleY = (double) this.centerY;
        // Converts dp to pixels: the bubble radius is 16dp and the centre ring is 20dp.
        this.bubbleRadius = (int) (getResources().getDisplayMetrics().density * 16.0f);
        this.ringRadius = (int) (20.0f * getResources().getDisplayMetrics().density);
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.paint.setStrokeWidth(1.5f);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(Color.YELLOW);
        // Outlines are drawn first, then the outer circle is filled over its own outline.
        canvas.drawCircle((float) this.centerX, (float) this.centerY, (float) this.scale, this.paint);
        canvas.drawCircle((float) this.centerX, (float) this.centerY, (float) this.ringRadius, this.paint);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(301989632);
        canvas.drawCircle((float) this.centerX, (float) this.centerY, (float) this.scale, this.paint);
        this.paint.setColor(Color.YELLOW);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(1.5f);
        // Dots every 5 px along the horizontal and vertical diameters form the cross-hairs,
        // limited to the outer circle's span.
        for (int i = this.centerX - this.scale; i < this.centerX + this.scale; i += 5) {
            canvas.drawPoint((float) i, (float) this.centerY, this.paint);
        }
        for (int j = this.centerY - this.scale; j < this.centerY + this.scale; j += 5) {
            canvas.drawPoint((float) this.centerX, (float) j, this.paint);
        }
        this.paint.setStrokeWidth(3.0f);
        this.paint.setStyle(Paint.Style.FILL);
        Paint dotPaint = this.paint;
        int cc = this.bubbleColor;
        // A bubbleColor of -1 means "use the default". Since opaque white is also the ARGB int -1,
        // white cannot be chosen as a bubble colour.
        if (cc == -1) {
            cc = 1342177280;
        }
        dotPaint.setColor(cc);
        // Bubble coordinates are truncated to whole pixels before drawing.
        canvas.drawCircle((float) ((int) this.bubbleX), (float) ((int) this.bubbleY), (float) this.bubbleRadius, this.paint);
        // A white outline is drawn over the filled bubble.
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle((float) ((int) this.bubbleX), (float) ((int) this.bubbleY), (float) this.bubbleRadius, this.paint);
    }
}
