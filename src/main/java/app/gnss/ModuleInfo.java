/*
 * Reads the attitude fields out of a whole NAV-ATT frame with absolute gets and stores them.
 * handleFrame itself notifies no observer.
 */
package app.gnss;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The receiver's attitude, from UBX NAV-ATT (0x01 0x05): serialNumber is the heading (yaw),
 * firmwareVersion the roll and hardwareVersion the pitch, each in 1e-5 degrees. The vendor's
 * firmware fills NAV-ATT's reserved bytes: moduleType (byte 5) holds the valid bits (1 yaw,
 * 2 roll, 4 pitch) and protocolVersion (bytes 6-7) the tilt status flags << 8 | direction
 * (0-255 for 0-360 degrees). publish() hands it to the observers.
 */
public final class ModuleInfo extends ObserverHolder {
    public int iTow;
    public byte version;
    public int moduleType;
    public int protocolVersion;
    public int firmwareVersion;
    public int hardwareVersion;
    public int serialNumber;

    // frame: a whole UBX frame, sync bytes at 0.
    public final void handleFrame(ByteBuffer frame) {
        // Switches the caller's buffer to little-endian, the byte order of UBX fields. The change
        // stays on the buffer after return.
        frame.order(ByteOrder.LITTLE_ENDIAN);
        // 6 header bytes plus the 20 payload bytes read below. A shorter frame leaves every field
        // as it was.
        if (frame.limit() < 6 + 20) {
            return;
        }
        // Absolute gets leave the buffer position untouched.
        this.iTow = frame.getInt(6);
        this.version = frame.get(10);
        // Masking turns the valid bits into an unsigned 0-255 value.
        this.moduleType = frame.get(11) & 0xFF;
        // Example: 0x0240 gives status flags 0x02 and direction 0x40 = 64, which is 64 * 360 / 256
        // = 90 degrees.
        this.protocolVersion = frame.getShort(12) & 0xFFFF;
        this.firmwareVersion = frame.getInt(14);
        this.hardwareVersion = frame.getInt(18);
        this.serialNumber = frame.getInt(22);
    }
}
