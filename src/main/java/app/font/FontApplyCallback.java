/*
 * Applies a font result to the TextViewState held as the Dispatcher's target: the retrieved
 * typeface on success, the constructor's typeface on failure. The view is refreshed only when
 * updateTypeface reports a change. Once cancelled is set, both callbacks do nothing, so a late
 * result cannot overwrite newer state.
 */
package app.font;

import android.graphics.Typeface;

import callback.FontResultCallback;
import text.TextViewState;
import app.ui.Dispatcher;

public final class FontApplyCallback extends FontResultCallback {
    public final Dispatcher holder;
    public boolean cancelled;
    public final Typeface typeface;

    public FontApplyCallback(Dispatcher dispatcher, Typeface typeface) {
        this.typeface = typeface;
        holder = dispatcher;
    }

    @Override
    public final void onFontRetrieved(Typeface retrieved, boolean fromCache) {
        if (!cancelled) {
            // The target must be a TextViewState; any other type fails the cast.
            final TextViewState textState = (TextViewState) holder.target;
            if (textState.updateTypeface(retrieved)) {
                textState.refresh(false);
            }
        }
    }

    // On failure the typeface passed to the constructor is applied instead.
    @Override
    public final void onFontFailed(final int reason) {
        if (!cancelled) {
            final TextViewState textState = (TextViewState) holder.target;
            if (textState.updateTypeface(typeface)) {
                textState.refresh(false);
            }
        }
    }
}
