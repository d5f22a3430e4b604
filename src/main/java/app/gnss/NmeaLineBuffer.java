/*
 * Holds text lines for stepping through: setSentences, under the object's lock, splits non-empty
 * text at newlines and rewinds lineIndex to 0, while an empty string sets lines to null.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class NmeaLineBuffer extends FrameHeader {
    public ByteBuffer buffer;
    public int lineIndex;
    public String[] lines;

    public final void setSentences(final String s) {
        synchronized (this) {
            // A null argument throws here, before any state changes.
            if (!s.equals("")) {
                this.lines = s.split("\n");
                int i = 0;
                while (true) {
                    while (i < this.lines.length) {
                        final String s2 = this.lines[i];
                        ++i;
                    }
                    break;
                }
                this.lineIndex = 0;
            } else {
                this.lines = null;
            }
        }
    }
}
