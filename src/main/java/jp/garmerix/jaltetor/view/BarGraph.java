/*
 * Draws up to four horizontal bars stacked top to bottom, each scaled against maxValue and painted
 * in its own colour. Callers feed it through setValues, setColors, setMax and setRText. Only
 * setValues and setMax trigger a redraw. onDraw skips zero or negative values, shades the
 * background dark gray when values[1] is -1, and adds vertical grid lines only while no text is
 * set.
 */
package jp.garmerix.jaltetor.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class BarGraph extends View {
    public int height;
    public int width;
    public final Rect bounds = new Rect();
    public final Paint paint = new Paint();
    /**
     * Used as a divisor in onDraw for both bar lengths and grid line positions, so it must stay
     * non-zero.
     */
    public int maxValue = 55;
    public final int[] values = new int[4];
    public final int[] colors = new int[4];
    public String text = "";

    public BarGraph(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void setMax(int val) {
        if (this.maxValue != val) {
            this.maxValue = val;
            invalidate();
        }
    }

    /**
     * Unlike setValues, this does not call invalidate, so new colours show only on the next redraw
     * triggered by something else.
     */
    public final void setColors(int col1, int col2, int col3, int col4) {
        int[] current = this.colors;
        if (current[0] != col1 || current[1] != col2 || current[2] != col3 || current[3] != col4) {
            this.colors[0] = col1;
            this.colors[1] = col2;
            this.colors[2] = col3;
            this.colors[3] = col4;
        }
    }

    public final void setValues(int v1, int v2, int v3, int v4) {
        int[] current = this.values;
        if (current[0] != v1 || current[1] != v2 || current[2] != v3 || current[3] != v4) {
            int[] target = this.values;
            target[0] = v1;
            target[1] = v2;
            target[2] = v3;
            target[3] = v4;
            invalidate();
        }
    }

    /**
     * The measured width is discarded. The visible effects are the 10sp text size and that any
     * non-empty text turns off the grid lines.
     */
    public void setRText(String txt) {
        this.text = txt;
        this.paint.measureText(this.text);
        this.paint.setTextSize(spToPx(getContext(), 10.0f));
    }

    @Override // android.view.View
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.bounds.left = 0;
        this.width = w;
        Rect rect = this.bounds;
        rect.right = this.width;
        rect.top = 0;
        this.height = h;
        rect.bottom = this.height;
        if (!this.text.equals("")) {
            this.paint.measureText(this.text);
            this.paint.setTextSize(spToPx(getContext(), 10.0f));
        }
    }

    public static float spToPx(Context context, float sp) {
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP. With a null context the system display metrics are
        // used instead.
        return TypedValue.applyDimension(2, sp, (context == null ? Resources.getSystem() : context.getResources()).getDisplayMetrics());
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        // The row count starts at 1 for values[0] whether or not it is positive, then adds one per
        // positive value among the other three. For values {40, 20, 0, 0} and height 100, grCount
        // is 2 and each row is 50 px, so a bar is 48 px tall.
        int grCount = 1;
        if (this.values[1] > 0) {
            grCount = 1 + 1;
        }
        if (this.values[2] > 0) {
            grCount++;
        }
        if (this.values[3] > 0) {
            grCount++;
        }
        this.bounds.top = 0;
        this.bounds.left = 0;
        this.bounds.right = this.width;
        this.bounds.bottom = this.height;
        // A -1 in values[1] marks the dark gray background. Otherwise the rect is drawn with
        // colour 0, which is fully transparent.
        if (this.values[1] == -1) {
            this.paint.setColor(Color.DKGRAY);
        } else {
            this.paint.setColor(0);
        }
        canvas.drawRect(this.bounds, this.paint);
        int hg = this.height / grCount;
        for (int i = 0; i < this.values.length; i++) {
            int[] vals = this.values;
            if (vals[i] > 0) {
                this.bounds.bottom = (this.bounds.top + hg) - 2;
                // Bar length is proportional to the value: value 40, width 550 and maxValue 55
                // give right = 400. Values above maxValue run past the right edge.
                this.bounds.right = (vals[i] * this.width) / this.maxValue;
                this.paint.setColor(this.colors[i]);
                canvas.drawRect(this.bounds, this.paint);
                this.bounds.top += hg;
            }
        }
        if (this.text.equals("")) {
            // Grid lines fall at 30, 40, 50 and so on below maxValue. With maxValue 55 and width
            // 550, they sit at x = 300, 400 and 500.
            for (int bsLev = 30; bsLev < this.maxValue; bsLev += 10) {
                this.paint.setColor(Color.LTGRAY);
                int lineX = (this.width * bsLev) / this.maxValue;
                this.paint.setStrokeWidth(2.0f);
                canvas.drawLine((float) lineX, 0.0f, (float) lineX, (float) this.height, this.paint);
                this.bounds.top += hg;
            }
        }
    }
}
