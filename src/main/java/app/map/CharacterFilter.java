/*
 * Filters each typed or pasted chunk and keeps only the characters a file name may hold.
 */
package app.map;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for names that become file names (data file, session and settings file names):
 * drops the characters a file name cannot hold (path separators, \ : * ? " < > | and control
 * characters). kind tells the callers' fields apart; every kind filters the same way.
 */
public final class CharacterFilter implements InputFilter {
    public final int kind;

    public CharacterFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            // Characters below ' ' are dropped along with the listed ones. Example: pasting
            // "a:b/c" keeps "abc", and since 3 is less than 5, that text replaces the paste.
            if (c >= ' ' && "/\\:*?\"<>|".indexOf(c) == -1) {
                kept.append(c);
            }
        }
        // null keeps the typed text as it is
        return kept.length() == end - start ? null : kept;
    }
}
