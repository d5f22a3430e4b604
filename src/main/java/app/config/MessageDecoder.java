/*
 * Routes each incoming frame to a parser object by matching the header's frameType and two length
 * fields, and returns a code that tells the caller which kind was handled, or 0 when none matched.
 * The status frame is decoded inline from fixed little-endian offsets into statusFrame and then
 * published. Every other kind is handed to its holder's own parse method. reset swaps in fresh
 * holders and publishes fixEvent, so fixEvent has to be assigned before reset runs. statusFrame
 * and emptyMessage are never created here, so the caller must set them before their frames arrive.
 */
package app.config;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.gnss.ConfigMessage;
import app.gnss.ControlMessage;
import app.gnss.DeviceInfo;
import app.gnss.EmptyMessage;
import app.gnss.FrameHeader;
import app.gnss.GnssConfig;
import app.gnss.NameList;
import app.gnss.PortConfig;
import app.gnss.StatusFrame;
import app.gnss.SvInfo;
import status.GpsFixState;
import status.PositionFixEvent;

public final class MessageDecoder {
    public SvInfo svInfo;
    public NameList nameList;
    public ControlMessage controlMessage;
    public PortConfig portConfig;
    public ConfigMessage configMessage;
    public StatusFrame statusFrame;
    public GnssConfig gnssConfig;
    public EmptyMessage emptyMessage;
    public DeviceInfo deviceInfo;
    public PositionFixEvent fixEvent;
    public GpsFixState fixState;

    /**
     * fixEvent must already be set. statusFrame and emptyMessage are left as they are.
     */
    public final void reset() {
        // Each holder except statusFrame and emptyMessage is replaced by a new instance, so a
        // reference to an old holder kept elsewhere stops receiving parse results.
        this.nameList = new NameList();
        this.controlMessage = new ControlMessage();
        this.portConfig = new PortConfig();
        this.configMessage = new ConfigMessage();
        this.gnssConfig = new GnssConfig();
        this.svInfo = new SvInfo();
        this.deviceInfo = new DeviceInfo();
        // fixEvent is published twice, first with rate zeroed and then with both active flags
        // cleared, so observers see the rate drop before the flags go false.
        PositionFixEvent receiver = this.fixEvent;
        receiver.rate = 0.0F;
        receiver.publish();
        receiver.active = false;
        receiver.mockActive = false;
        receiver.publish();

    }

    /**
     * All kinds require frameType 2 plus a specific pair of length values. svInfo and nameList
     * frames both return 114, so the code alone does not tell them apart.
     */
    public final int decode(ByteBuffer buffer, FrameHeader header) {
        if (header.frameType == 2 && header.lengthLow == 1 && header.lengthHigh == 59) {
            StatusFrame frame = this.statusFrame;
            // With a null buffer nothing is parsed and statusFrame keeps its previous values, but
            // 117 is still returned.
            if (buffer != null) {
                // Changes the byte order of the caller's buffer itself. The reads below start at
                // absolute offset 6 whatever the buffer's previous position was.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) buffer).rewind();
                ((Buffer) buffer).position(6);
                // bytes and words that are read but not kept are skipped this way
                buffer.get();
                ((Buffer) buffer).position(buffer.position() + 3);
                // Offset trace: one byte at 6, 7–9 skipped, int at 10 not kept, seq 14, width 18,
                // height 22, offsetX 26, bytes 30–32 not kept, 33 skipped, offsetY 34, int at 38
                // not kept, kind 42, level 43.
                buffer.getInt();
                frame.seq = buffer.getInt();
                frame.width = buffer.getInt();
                frame.height = buffer.getInt();
                frame.offsetX = buffer.getInt();
                buffer.get();
                buffer.get();
                buffer.get();
                ((Buffer) buffer).position(buffer.position() + 1);
                frame.offsetY = buffer.getInt();
                buffer.getInt();
                frame.kind = buffer.get();
                frame.level = buffer.get();
                frame.publish();
            }
            String.format("Svin active=%s valid=%s dur=%d meanAcc=%d\r\nmeanX=%d meanY=%d meanZ=%d", frame.level == 1 ? "in-progress" : "deactive", frame.kind == 1 ? "Fixed ARP" : "No fixed ARP", frame.seq, frame.offsetY, frame.width, frame.height, frame.offsetX);
            return 117;
        } else if (header.frameType == 2 && header.lengthLow == 6 && header.lengthHigh == -122) {
            this.controlMessage.parse(buffer);
            return 111;
        } else if (header.frameType == 2 && header.lengthLow == 10 && header.lengthHigh == -85) {
            this.svInfo.parse(buffer);
            String.format("Esp32 hdVer=%d firmware version=%s", this.svInfo.type, this.svInfo.text);
            return 114;
        } else if (header.frameType == 2 && header.lengthLow == 10 && header.lengthHigh == 4) {
            this.nameList.parse(buffer);
            return 114;
        } else if (header.frameType == 2 && header.lengthLow == 6 && header.lengthHigh == 62) {
            this.gnssConfig.parse(buffer);
            return 112;
        } else if (header.frameType == 2 && header.lengthLow == 6 && header.lengthHigh == 1) {
            this.portConfig.parse(buffer);
            return 115;
        } else if (header.frameType == 2 && header.lengthLow == 6 && header.lengthHigh == 36) {
            this.configMessage.parse(buffer);
            return 113;
        } else if (header.frameType == 2 && header.lengthLow == 6 && header.lengthHigh == 113) {
            this.emptyMessage.parse(buffer);
            return 116;
        } else if (header.frameType == 2 && header.lengthLow == 6 && header.lengthHigh == -83) {
            this.deviceInfo.parse(buffer);
            return 128;
        } else {
            // 0 means no known kind matched and the buffer was not read.
            return 0;
        }
    }
}
