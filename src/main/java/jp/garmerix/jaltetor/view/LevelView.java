package jp.garmerix.jaltetor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LevelView extends View {
    public final Paint paint = new Paint();
    public int height;
    public int width;

    public int centerX;
    public int centerY;

    public int outerRadius;
    public double dotX = 0.0d;
    public double dotY = 0.0d;
    public double sensorX = 0.0d;
    public double sensorY = 0.0d;
    public int dotRadius;
    public int dotColor = -1;
    public int ringRadius;

    public LevelView(Context context, AttributeSet atts) {
        super(context, atts);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.width = w;
        this.height = h;
        this.centerX = this.width / 2;
        this.centerY = this.height / 2;
        // The radius comes from height only: h=400 gives 180.
        this.outerRadius = (int) ((((double) h) * 0.9d) / 2.0d);
        this.dotX = (double) this.centerX;
        this.dotY = (double) this.centerY;
        // The dot is 16dp and the ring 20dp, so a centred dot fits inside the ring. Density 2
        // gives 32 px and 40 px. The dot is reset to the centre on every resize.
        this.dotRadius = (int) (getResources().getDisplayMetrics().density * 16.0f);
        this.ringRadius = (int) (20.0f * getResources().getDisplayMetrics().density);
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.paint.setStrokeWidth(1.5f);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(-256);
        canvas.drawCircle((float) this.centerX, (float) this.centerY, (float) this.outerRadius, this.paint);
        canvas.drawCircle((float) this.centerX, (float) this.centerY, (float) this.ringRadius, this.paint);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(301989632);
        canvas.drawCircle((float) this.centerX, (float) this.centerY, (float) this.outerRadius, this.paint);
        this.paint.setColor(-256);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(1.5f);
        // Dotted cross hairs: one point every 5 px along both diameters.
        for (int i = this.centerX - this.outerRadius; i < this.centerX + this.outerRadius; i += 5) {
            canvas.drawPoint((float) i, (float) this.centerY, this.paint);
        }
        for (int j = this.centerY - this.outerRadius; j < this.centerY + this.outerRadius; j += 5) {
            canvas.drawPoint((float) this.centerX, (float) j, this.paint);
        }
        this.paint.setStrokeWidth(3.0f);
        this.paint.setStyle(Paint.Style.FILL);
        Paint dotPaint = this.paint;
        int cc = this.dotColor;
        // -1 is the sentinel for the default fill, so opaque white, which is also -1, cannot be
        // chosen as the dot colour.
        if (cc == -1) {
            cc = 1342177280;
        }
        dotPaint.setColor(cc);
        // The position is truncated to whole pixels, and the outline is drawn in white after the
        // fill.
        canvas.drawCircle((float) ((int) this.dotX), (float) ((int) this.dotY), (float) this.dotRadius, this.paint);
        this.paint.setColor(-1);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle((float) ((int) this.dotX), (float) ((int) this.dotY), (float) this.dotRadius, this.paint);
    }
}
