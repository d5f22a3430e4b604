package app.gnss;

import app.messages.FragmentProvider;
import java.nio.ByteBuffer;

public final class PositionRecord extends FragmentProvider {
    public float altitude;
    public float latitude;
    public float longitude;

    @Override
    public final void readFields(int vpPosition, ByteBuffer vpLinearBuffer) {
        vpLinearBuffer.getInt();
        vpLinearBuffer.getShort();
        vpLinearBuffer.get();
        vpLinearBuffer.get();
        this.latitude = ((float) ((int) vpLinearBuffer.getShort())) / 100.0f;
        vpLinearBuffer.getShort();
        this.longitude = ((float) ((int) vpLinearBuffer.getShort())) / 100.0f;
        this.altitude = ((float) ((int) vpLinearBuffer.getShort())) / 100.0f;
        vpLinearBuffer.getFloat();
        vpLinearBuffer.getFloat();
    }
}
