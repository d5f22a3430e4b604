/*
 * Passed by TextAppearance.applyFont to fetchFont. A retrieved font is applied to the paint
 * through applyTypeface before the result is forwarded. A failure is only forwarded, leaving the
 * paint with the fallback typeface applyFont set earlier.
 */
package app.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import callback.FontResultCallback;

public final class PaintFontCallback extends FontResultCallback {
    public final TextAppearance appearance;
    public final Context context;
    public final FontResultCallback callback;
    public final TextPaint paint;

    public PaintFontCallback(TextAppearance textAppearance, Context context, TextPaint textPaint, FontResultCallback fontResultCallback) {
        this.appearance = textAppearance;
        this.context = context;
        this.paint = textPaint;
        this.callback = fontResultCallback;
    }

    @Override
    public final void onFontRetrieved(Typeface f, boolean temp) {
        appearance.applyTypeface(context, this.paint, f);
        callback.onFontRetrieved(f, temp);
    }

    @Override
    public final void onFontFailed(int reason) {
        callback.onFontFailed(reason);
    }
}
