package app.ui3;

import android.content.res.TypedArray;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Helper attached to a TextView that forwards filter, all-caps and enabled
 * settings to the shared emoji support.
 */
public final class TextViewEmojiHelper {

    public final TextView textView;
    public final compat.ValueHolder emojiHelper;

    public TextViewEmojiHelper(TextView textView) {
        this.textView = textView;
        this.emojiHelper = new compat.ValueHolder(textView);
    }

    public final InputFilter[] processFilters(InputFilter[] filters) {
        // The filter array passes through the emoji support, which may return a different array.
        return ((emoji.EmojiSupport) emojiHelper.value).getFilters(filters);
    }

    /** Reads attribute 14 (enabled when absent) and applies it via {@link #setEnabled(boolean)}. */
    public final void loadAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = textView.getContext().obtainStyledAttributes(
                attrs, styles.Styleables.APP_COMPAT_TEXT_VIEW, defStyleAttr, 0);
        boolean isEnabled;
        try {
            isEnabled = a.hasValue(14) ? a.getBoolean(14, true) : true;
        } finally {
            // The TypedArray is recycled in finally, so it is released even if reading it throws.
            a.recycle();
        }
        setEnabled(isEnabled);
    }

    /**
     * Forwards the flag as the all-caps setting, not as the enabled state.
     */
    public final void setEnabledInternal(boolean enabled) {
        ((emoji.EmojiSupport) emojiHelper.value).setAllCaps(enabled);
    }

    public final void setEnabled(boolean enabled) {
        ((emoji.EmojiSupport) emojiHelper.value).setEnabled(enabled);
    }
}
