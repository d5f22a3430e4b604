/*
 * Draws entries, which its owner appends, as a polyline over a four-line grid. setCLAS switches
 * the vertical scale between 50 and 100 and asks for a redraw. Each sample takes 4 pixels, so only
 * the last width/4+1 samples are drawn, oldest at the left.
 */
package jp.garmerix.jaltetor.inspect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Message-rate graph of the inspection screen: one sample (messages per second, as a byte) per
 * second, drawn as a line from left to right; the newest samples stay when the width is full.
 * A CLAS receiver sends more messages, so its graph has the larger scale.
 */
public class MsgGraph extends View {
    public final ArrayList<Byte> entries = new ArrayList<>();
    public boolean clas;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();

    public MsgGraph(Context context) {
        this(context, null);
    }

    public MsgGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.GREEN);
        linePaint.setStrokeWidth(3.0f);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStrokeWidth(1.0f);
    }

    public void setCLAS(boolean clas) {
        this.clas = clas;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        float scale = clas ? 100.0f : 50.0f;
        for (int i = 1; i < 5; i++) {
            float y = h * i / 5.0f;
            canvas.drawLine(0, y, w, y, gridPaint);
        }
        int step = 4;
        // Example: width 400 gives 400/4+1 = 101 points spanning x 0 to 400; with 150 entries,
        // first is 49 and the 101 newest are drawn.
        int count = Math.min(entries.size(), w / step + 1);
        int first = entries.size() - count;
        float lastX = 0;
        float lastY = 0;
        for (int i = 0; i < count; i++) {
            // Stored as a byte: read back unsigned.
            int value = entries.get(first + i) & 0xFF;
            float x = i * step;
            // Values above the scale are clamped to the top edge. Example: height 200, scale 50
            // and value 25 give y = 200 - 25*200/50 = 100, mid-height; a byte stored as -56 reads
            // as 200 and clamps to y 0.
            float y = h - Math.min(value, scale) * h / scale;
            // The first point only sets the start; each later point draws a segment from the
            // previous one.
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, linePaint);
            }
            lastX = x;
            lastY = y;
        }
    }
}
