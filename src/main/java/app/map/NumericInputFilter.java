package app.map;

import android.text.InputFilter;
import android.text.Spanned;

import util.NumberParser;

/* Accepts input only while the text that the edit would produce evaluates to at most 10. */
public final class NumericInputFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Returning source keeps the edit and "" drops it. Deletions pass an empty source, so
            // they go through either way.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            if (NumberParser.evaluate(result) <= 10.0) return source;
            return "";
        } catch (Exception ignored) {
            return "";
        }
    }
}
