/*
 * Reads dilution-of-precision values from a fixed-layout record at the buffer's current position,
 * skipping the surrounding fields with relative reads of exact widths so the later fields stay
 * aligned.
 */
package app.gnss;

import app.messages.FragmentProvider;
import java.nio.ByteBuffer;

public final class PositionRecord extends FragmentProvider {
    public float vdop;
    public float pdop;
    public float hdop;

    @Override
    public final void readFields(int vpPosition, ByteBuffer vpLinearBuffer) {
        vpLinearBuffer.getInt();
        vpLinearBuffer.getShort();
        vpLinearBuffer.get();
        vpLinearBuffer.get();
        // Raw values are hundredths, so 150 becomes 1.5.
        this.pdop = ((float) ((int) vpLinearBuffer.getShort())) / 100.0f;
        vpLinearBuffer.getShort();
        this.hdop = ((float) ((int) vpLinearBuffer.getShort())) / 100.0f;
        this.vdop = ((float) ((int) vpLinearBuffer.getShort())) / 100.0f;
        vpLinearBuffer.getFloat();
        vpLinearBuffer.getFloat();
    }
}
