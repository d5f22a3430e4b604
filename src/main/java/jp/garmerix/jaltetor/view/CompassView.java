/*
 * Renders a compass. The dial is painted once into an offscreen bitmap whenever the size or
 * display mode changes, and onDraw copies that bitmap and draws a red needle from the latest
 * azimuth. In fixed mode the dial stays still and the needle turns. In rotateScale mode the dial
 * turns by -azimuth and the needle points up. A tap toggles rotateScale and a long press toggles
 * flipped, which swaps the N and S labels. Both repaint the buffer before invalidating, because
 * the dial's content depends on these flags.
 */
package jp.garmerix.jaltetor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class CompassView extends View implements View.OnClickListener, View.OnLongClickListener {
    public int centerX;
    public int centerY;

    /**
     * Field initializers run after the View superclass constructor, so getContext() is already
     * available here.
     */
    public final float scaledDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
    public final Paint paint = new Paint();
    public final RectF bounds = new RectF();
    public float innerRadius;
    public float azimuth;
    public boolean rotateScale = false;
    public Bitmap buffer = null;
    public boolean flipped = false;
    public Canvas bufferCanvas = null;

    public CompassView(Context context, AttributeSet atts) {
        super(context, atts);
        setOnClickListener(this);
        setOnLongClickListener(this);
        setLongClickable(true);
    }

    @Override
    public final void onClick(View v) {
        rotateScale ^= true;
        if (bufferCanvas != null) {
            drawCompass(bufferCanvas);
        }
        invalidate();
    }

    @Override
    public final boolean onLongClick(View v) {
        flipped ^= true;
        if (bufferCanvas != null) {
            drawCompass(bufferCanvas);
        }
        invalidate();
        // Returning true consumes the long press, so the same gesture does not also fire onClick
        // and toggle rotateScale.
        return true;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The dial is a square of side w-10 centred vertically, which assumes the view is at least
        // as tall as it is wide. For w=300 and h=400, bounds are 5..295 by 55..345, giving
        // centerX=150 and centerY=200. Drawing uses centerX as the radius.
        bounds.left = 5;
        bounds.top = (h - (w - 10)) / 2;
        bounds.right = bounds.left + (w - 10);
        bounds.bottom = bounds.top + (w - 10);
        centerX = (int) ((bounds.width() / 2) + bounds.left);
        centerY = (int) ((bounds.height() / 2) + bounds.top);
        onConfigurationChanged(getResources().getConfiguration());
        // The previous bitmap is recycled before being replaced, so it never lingers alongside the
        // new one.
        if (buffer != null) {
            buffer.recycle();
        }
        buffer = null;
        bufferCanvas = null;

        try {
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError ignored) {
            // without a buffer only the needle is drawn
        }

        if (buffer != null) {
            bufferCanvas = new Canvas(buffer);
            // Clearing to transparent lets the area outside the dial circle show the views
            // underneath.
            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawCompass(bufferCanvas);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (buffer != null) {
            // In fixed mode the bitmap is drawn upright, or turned 180° about the centre when
            // flipped. The canvas is rotated back afterwards so the needle drawn later is not
            // affected.
            if (!rotateScale) {
                if (flipped && !rotateScale)
                    canvas.rotate(180, centerX, centerY);
                canvas.drawBitmap(buffer, 0, 0, paint);
                if (flipped && !rotateScale)
                    canvas.rotate(-180, centerX, centerY);

            } else {
                // In rotateScale mode the dial turns opposite to the azimuth so its N label tracks
                // north, and the rotation is undone before the needle is drawn.
                float degree = 0;
                degree = azimuth + degree;
                canvas.rotate(-degree, centerX, centerY);
                canvas.drawBitmap(buffer, 0, 0, paint);
                canvas.rotate(degree, centerX, centerY);

            }
        }

        // Canvas angle 0 points right with y downward, so subtracting 90 makes azimuth 0 point
        // straight up. Flipped fixed mode adds 90 instead, pointing down. At azimuth 90 in normal
        // fixed mode the angle is 0, and the tip lands at (2*centerX, centerY). In rotateScale
        // mode the angle is always -90.
        double rad = (float) Math.toRadians((!rotateScale ? azimuth : 0) - (flipped && !rotateScale ? -90 : 90));
        double x1 = Math.cos(rad) * centerX + centerX;
        double y1 = Math.sin(rad) * centerX + centerY;
        paint.setStrokeWidth(scaledDensity * 4);
        paint.setColor(0xffff2222);
        // In rotateScale mode the needle starts at x=centerX, y=centerX*0.25 and runs to the tip.
        if (rotateScale)
            canvas.drawLine(centerX, (float) (centerX * 0.25), (float) x1, (float) y1, paint);
        else
            canvas.drawLine(centerX, centerY, (float) x1, (float) y1, paint);
    }

    public final void drawCompass(Canvas canvas) {
        // Draws the filled disc and 24 spokes every 15°, thicker at multiples of 90°. A CLEAR-mode
        // circle at 0.85 of the radius then erases the spokes' inner parts so only tick marks
        // remain, and the hole is refilled with a translucent dark colour.
        paint.setStyle(Paint.Style.FILL);

        if (!rotateScale) {
            paint.setColor(0xaa808080);
        } else {
            paint.setColor(0xff444444);
        }
        canvas.drawCircle(centerX, centerY, centerX, paint);
        paint.setColor(0xffffffff);
        for (int i = 0; i < 360; i += 15) {
            if (i % 90 == 0)
                paint.setStrokeWidth(scaledDensity * 3);
            else
                paint.setStrokeWidth(scaledDensity);
            double x = Math.cos(Math.toRadians(i)) * centerX + centerX;
            double y = Math.sin(Math.toRadians(i)) * centerX + centerY;
            canvas.drawLine(centerX, centerY, (float) x, (float) y, paint);
        }

        innerRadius = (float) (centerX * 0.85);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawCircle(centerX, centerY, innerRadius, paint);
        paint.setXfermode(null);
        paint.setColor(0x88222222);
        canvas.drawCircle(centerX, centerY, innerRadius, paint);

        // The small central disc appears only in fixed mode, where the needle starts at the
        // centre.
        if (!rotateScale) {
            paint.setColor(0xaa808080);
            canvas.drawCircle(centerX, centerY, (float) (centerX * 0.25), paint);
        }

        Rect r = new Rect();
        paint.setTextSize(scaledDensity * 8 * 2);
        // The width of "W" centres every single-letter label horizontally, using fX as half a
        // letter width.
        paint.getTextBounds("W", 0, 1, r);

        int fX = r.width() / 2;

        float radius = centerX * 0.85f;
        paint.setColor(0xff00b41e);
        // Normally N and the red triangle go at the top and S at the bottom. When flipped, the top
        // gets S and the N with its triangle is drawn after two quarter turns, at the bottom.
        if (!flipped) {
            paint.setColor(0xffff0000);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            canvas.drawText("▲", centerX - fX - fX / 4, centerY - radius + r.height() * 5 / 4 + r.height(), paint);
            paint.setColor(0xff00b41e);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            canvas.drawText("N", centerX - fX, centerY - radius + r.height() * 5 / 4, paint);
        } else {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            canvas.drawText("S", centerX - fX, centerY - radius + r.height() * 5 / 4, paint);
        }

        // Each 90° turn about the centre puts the next label in the next quadrant. The four turns
        // total 360°, which leaves the reused buffer canvas in its original orientation for the
        // next call.
        canvas.rotate(90, centerX, centerY);

        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.drawText("E", centerX - fX, centerY - radius + r.height() * 5 / 4, paint);
        canvas.rotate(90, centerX, centerY);
        if (!flipped) {
            canvas.drawText("S", centerX - fX, centerY - radius + r.height() * 5 / 4, paint);
        } else {
            paint.setColor(0xffff0000);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            canvas.drawText("▲", centerX - fX - fX / 4, centerY - radius + r.height() * 5 / 4 + r.height(), paint);
            paint.setColor(0xff00b41e);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            canvas.drawText("N", centerX - fX, centerY - radius + r.height() * 5 / 4, paint);

        }
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.rotate(90, centerX, centerY);
        canvas.drawText("W", centerX - fX, centerY - radius + r.height() * 5 / 4, paint);
        canvas.rotate(90, centerX, centerY);

    }


    public void setRotateScale(boolean flag) {
        this.rotateScale = flag;
        if (bufferCanvas != null) {
            drawCompass(bufferCanvas);
        }
        invalidate();
    }

    public void setSensorData(float azimuth) {
        // NaN readings are dropped, so the last valid azimuth stays displayed.
        if (Float.isNaN(azimuth)) {
            return;
        }
        this.azimuth = azimuth;
        invalidate();
    }
}
