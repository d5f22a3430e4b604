/*
 * Base for payload entries: each holds an int offset and writes itself.
 */
package app.gnss;

import java.nio.ByteBuffer;

public abstract class PayloadField {
    public int offset;

    public abstract void write(ByteBuffer buffer);
}
