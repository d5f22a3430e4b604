/*
 * Carries an asynchronously retrieved font back into a TextAppearance and on to a
 * FontResultCallback. Success stores the typeface recreated with the appearance's textStyle and
 * reports it with false, whereas the immediate path in fetchFont reports true. Both outcomes set
 * fontLoaded, so later getFont calls return the stored typeface instead of loading again.
 */
package app.font;

import android.graphics.Typeface;

import callback.FontResultCallback;
import resources.FontRetrievalCallback;

public final class AppearanceFontCallback extends FontRetrievalCallback {
    public final TextAppearance appearance;
    public final FontResultCallback callback;

    public AppearanceFontCallback(TextAppearance appearance, FontResultCallback callback) {
        this.appearance = appearance;
        this.callback = callback;
    }

    @Override
    public final void onFontRetrieved(Typeface typeface) {
        TextAppearance textAppearance = appearance;
        textAppearance.typeface = Typeface.create(typeface, textAppearance.textStyle);
        textAppearance.fontLoaded = true;
        callback.onFontRetrieved(textAppearance.typeface, false);
    }

    @Override
    public final void onFontFailed(int reason) {
        appearance.fontLoaded = true;
        callback.onFontFailed(reason);
    }
}
