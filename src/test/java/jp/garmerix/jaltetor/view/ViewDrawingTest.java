/*
 * Renders LevelView, CompassView and BarGraph into ARGB bitmaps under Robolectric's native
 * graphics and checks single pixels, so the tests cover the geometry that is actually drawn. Each
 * test sets the state, renders at a known size and checks pixels whose positions follow from that
 * size. Fields such as scale, bubbleX and azimuth are read and set directly to drive a view into a
 * known state.
 */
package jp.garmerix.jaltetor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The custom views laid out and drawn into a bitmap, as the main screen does (density 1). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewDrawingTest {

    /**
     * Measure must come before layout. EXACTLY specs force the view to w by h whatever size it
     * would ask for, and layout at the origin gives the view its final size before anything is
     * drawn.
     */
    private static Bitmap render(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void levelBubbleAtFullRollSitsOnTheOuterCircleInItsColour() {
        LevelView level = new LevelView(RuntimeEnvironment.getApplication(), null);
        // Rendered once only so the view gets its size and derives scale and bubbleRadius from it;
        // this bitmap is not used.
        render(level, 200, 200);
        // 200 px high: the outer circle (the full-deflection scale) is 90 px, the bubble 16 px.
        assertEquals(90, level.scale);
        assertEquals(16, level.bubbleRadius);
        // Full roll to the right, as ViewUpdater sets it, in the levelled green.
        level.bubbleX = level.centerX + level.scale;
        level.bubbleY = level.centerY;
        level.bubbleColor = Color.GREEN;
        // A fresh bitmap is needed because the bubble fields were changed after the first draw.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        level.draw(new Canvas(bitmap));
        // The centre is at (100, 100), so the bubble centre lies at x 100 + 90 = 190 and that
        // pixel must be green.
        assertEquals(Color.GREEN, bitmap.getPixel(190, 100));
        // The centre pixel must not be green, which shows the bubble moved rather than also being
        // drawn in the middle.
        assertNotEquals(Color.GREEN, bitmap.getPixel(100, 100));
        // A new size puts the bubble back in the centre.
        level.layout(0, 0, 100, 100);
        // The new 100 by 100 size gives a centre of 100 / 2 = 50 on each axis.
        assertEquals(50.0, level.bubbleX, 0.0);
        assertEquals(50.0, level.bubbleY, 0.0);
    }

    @Test
    public void compassNeedlePointsAlongTheAzimuthAndTurnsOverWhenFlipped() {
        CompassView compass = new CompassView(RuntimeEnvironment.getApplication(), null);
        compass.setSensorData(90f);
        Bitmap bitmap = render(compass, 200, 200);
        // The needle's opaque ARGB value; each test pixel must match it exactly.
        int needle = 0xffff2222;
        // Fixed dial: azimuth 90 points right (east), not up.
        assertEquals(needle, bitmap.getPixel(170, 100));
        assertNotEquals(needle, bitmap.getPixel(100, 30));
        // Taller than wide, as in portrait: the dial stays centred across the width.
        assertEquals(needle, render(compass, 200, 300).getPixel(120, 150));
        // A NaN reading keeps the last heading.
        compass.setSensorData(Float.NaN);
        // The field still holds 90 after the NaN reading.
        assertEquals(90f, compass.azimuth, 0f);
        // Flipped (long click), the needle turns half round: azimuth 90 now points left.
        compass.performLongClick();
        bitmap = render(compass, 200, 200);
        // (30, 100) lies 70 px left of the centre, so the flipped needle now covers it and no
        // longer covers the right-hand pixel.
        assertEquals(needle, bitmap.getPixel(30, 100));
        assertNotEquals(needle, bitmap.getPixel(170, 100));
    }

    @Test
    public void barLengthIsTheValueOverTheMaximumOfTheWidth() {
        BarGraph graph = new BarGraph(RuntimeEnvironment.getApplication(), null);
        // Only the first slot gets a colour; the others are 0, fully transparent.
        graph.setColors(Color.BLUE, 0, 0, 0);
        graph.setValues(40, 0, 0, 0);
        Bitmap bitmap = render(graph, 550, 20);
        // 40 of 55 on 550 px ends at x 400; grid lines at 30 and 40 dBHz (x 300, 400) cross it.
        assertEquals(Color.BLUE, bitmap.getPixel(350, 10));
        // On 550 px each dBHz is 10 px, so 40 fills up to x 400. Pixel 395 is still inside the bar
        // and 450 is past its end, so it is still transparent.
        assertEquals(Color.BLUE, bitmap.getPixel(395, 10));
        assertEquals(0, bitmap.getPixel(450, 10));
        // x 500 is the 50 dBHz grid line, drawn in light grey where no bar covers it.
        assertEquals(0xffcccccc, bitmap.getPixel(500, 10));
        // An empty second slot leaves the third its own row below the first.
        graph.setColors(Color.RED, 0, Color.BLUE, 0);
        graph.setValues(30, 0, 40, 0);
        bitmap = render(graph, 550, 20);
        // The red 30 reaches x 300, so x 250 is inside it. y 4 is in the upper half of the 20 px
        // height and y 14 in the lower half, where the blue bar for slot three is expected.
        assertEquals(Color.RED, bitmap.getPixel(250, 4));
        assertEquals(Color.BLUE, bitmap.getPixel(350, 14));
    }
}
