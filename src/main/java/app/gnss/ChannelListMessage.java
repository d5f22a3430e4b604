/*
 * Decodes a per-satellite signal report into channels, a list of SatGroup objects that is kept
 * between calls and must exist before readFields runs. readFields clears every group's active
 * flag. Then, for each channel block, it finds or creates the group by satellite id, stores its
 * own-type signal and any signal records as SignalSlot entries, drops slots not marked valid and
 * sorts the rest. Groups are then sorted and inactive ones removed. decodeLevel and channelTable
 * are shared with SignalSlot.
 */
package app.gnss;

import app.messages.FragmentProvider;
import app.sorting.SignalComparator;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public final class ChannelListMessage extends FragmentProvider {

    public ArrayList channels;

    // Per signal type: {system id, label}; type 31 uses the rows from 32 on
    public static final byte[][] channelTable = {
            {0, 1},
            {0, 3},
            {0, 20},
            {0, 17},
            {0, 25},
            {0, 8},

            {5, 1},
            {5, 17},

            {6, 1},
            {6, 2},
            {6, 19},
            {6, 14},
            {6, 45},

            {3, 2},
            {3, 58},

            {7, 49},
            {(byte) 255, 0},

            {2, 1},
            {(byte) 255, 0},
            {2, 32},
            {2, 25},
            {2, 28},
            {2, 38},
            {(byte) 255, 0},

            {1, 1},
            {1, 24},

            {5, 25},
            {5, 36},

            {3, 40},
            {3, 27},
            {3, 42},
            {(byte) 255, 0},

            {5, 8},
            {5, 13},

            {3, 61},
            {(byte) 255, 0},

            {7, 52}
    };

    // Maps a raw index by range; 0 for ranges without a mapping
    public static int mapIndex(int index) {
        // Example: 50 gives 13, 100 gives 30, 130 stays 130, 200 gives 143 and 220 gives 12. The
        // values 62, 69 to 70, 107 to 119, 188 to 190 and anything above 245 give 0. Values up to
        // 37, negatives included, pass through unchanged.
        if (index <= 37) return index;
        if (index <= 61) return index - 37;
        if (index <= 62) return 0;
        if (index <= 68) return index - 38;
        if (index <= 70) return 0;
        if (index <= 106) return index - 70;
        if (index <= 119) return 0;
        if (index <= 140) return index;
        if (index <= 180) return index - 140;
        if (index <= 187) return index - 180;
        if (index <= 190) return 0;
        if (index <= 197) return index - 190;
        if (index <= 215) return index - 57;
        if (index <= 222) return index - 208;
        if (index <= 245) return index - 182;

        return 0;
    }



    public static byte decodeLevel(byte type, byte raw) {
        byte offset = 0;
        int id = type & 31;
        if (id != 1 && id != 2) {
            offset = 10;
        }

        // The unsigned raw value is quartered and truncated, then 10 is added unless the low five
        // type bits are 1 or 2; e.g. raw 200 with type 5 gives 60, and raw 255 with type 1 gives
        // 63.
        return (byte) (((int) ((double) (raw & 255) * 0.25)) + offset & 255);
    }

    @Override
    public final void readFields(int length, ByteBuffer buffer) {
        // 1. Reset active status for all existing channels
        for (int i = 0; i < channels.size(); ++i) {
            SatGroup sat = (SatGroup) channels.get(i);
            sat.active = false;
        }

        // 2. Read Header
        buffer.getInt();
        buffer.getShort();
        // numChannels is unsigned, 0 to 255; the header spans 12 bytes in all.
        int numChannels = buffer.get() & 0xFF;
        byte channelLen = buffer.get();
        byte signalLen = buffer.get();
        buffer.get();
        buffer.get();
        buffer.get();

        // 3. Process Channels
        for (int chIdx = 0; chIdx < numChannels; ++chIdx) {
            // Channel Header
            buffer.get();
            byte type = buffer.get(); // Signal type
            byte svId = buffer.get(); // Satellite ID

            // 4. Peek at the byte 15 positions ahead without moving the cursor
            int startPos = buffer.position();
            // Offset 15 from here is the byte later read as masterQuality, so for type 31 the
            // system id comes from the same bits that SignalSlot.getLabel uses for the label.
            buffer.position(startPos + 15);
            byte peekByte = buffer.get();
            buffer.position(startPos); // Jump back

            int sigCode = type & 31;
            byte mappedSysId;

            // Determine system ID from the table
            if (sigCode == 31) {
                // Type 31: row chosen by the peeked byte
                int sigIndex = (peekByte >> 3 & 31) + 32;
                // Example: a peeked 0x18 gives 3 + 32 = row 35, system id 255; a field value of 5
                // or more runs past the 37-row table and also gives 255. Types 0 to 30 index the
                // table directly.
                mappedSysId = sigIndex < channelTable.length ? channelTable[sigIndex][0] : (byte) 255;
            } else {
                mappedSysId = channelTable[sigCode][0];
            }

            // Find or Create Channel Object
            int chanObjIdx = -1;
            // Groups match on satellite id alone, so an existing group keeps its slots and has its
            // system id and type overwritten.
            for (int k = 0; k < channels.size(); ++k) {
                if (((SatGroup) channels.get(k)).satId == svId) {
                    chanObjIdx = k;
                    break;
                }
            }

            SatGroup targetChannel;
            if (chanObjIdx == -1) {
                targetChannel = new SatGroup();
                targetChannel.signals = new ArrayList();
                targetChannel.active = false;
                targetChannel.satId = svId;
                targetChannel.sysId = mappedSysId;
                targetChannel.type = type;
                channels.add(targetChannel);
            } else {
                targetChannel = (SatGroup) channels.get(chanObjIdx);
                targetChannel.satId = svId;
                targetChannel.sysId = mappedSysId;
                targetChannel.type = type;
            }

            int channelSubBlockLen = channelLen & 255;
            int signalBlockLen = signalLen & 255;

            // Invalidate existing signals in this channel
            for (int sIdx = 0; sIdx < targetChannel.signals.size(); ++sIdx) {
                // Slots start invalid here; the own-type slot is always revalidated, record slots
                // only when their level is above zero, and the rest are dropped below.
                SignalSlot sig = (SignalSlot) targetChannel.signals.get(sIdx);
                sig.valid = false;
            }

            // Start of the channel block, including the three header bytes already read
            int recordSnapshotStart = buffer.position() - 3;

            buffer.get(); // skip 1
            buffer.getInt(); // skip 4

            buffer.getInt(); // skip 4

            // Signal for the channel's own type
            SignalSlot masterSignal = targetChannel.findOrAddSignal(targetChannel.type);

            buffer.getShort(); // skip
            buffer.get(); // skip
            byte masterLevelRaw = buffer.get();
            masterSignal.level = decodeLevel(targetChannel.type, masterLevelRaw);

            buffer.getShort(); // skip
            byte masterQuality = buffer.get();
            masterSignal.quality = masterQuality;
            masterSignal.valid = true;

            // Read Active Signal Records
            int numSignalRecords = buffer.get() & 255;
            // Always 20: the 3 channel header bytes plus 17 fixed bytes through the record count.
            int bytesReadForRecord = buffer.position() - recordSnapshotStart;

            // Each record is signalBlockLen bytes, counting its type byte. After the records the
            // cursor moves on by channelLen minus 20, so the next channel starts channelLen bytes
            // plus the records past this one's start; e.g. channelLen 24 skips 4 unread bytes.
            for (int sigRec = 0; sigRec < numSignalRecords; ++sigRec) {
                byte sigType = buffer.get();
                SignalSlot activeSignal = targetChannel.findOrAddSignal(sigType);
                activeSignal.readRecord(signalBlockLen, buffer);
            }

            // Seek to end of signal block to align for next channel
            buffer.position(buffer.position() + channelSubBlockLen - bytesReadForRecord);

            // Cleanup Logic
            targetChannel.active = targetChannel.signals.size() > 0;

            // active was set from the slot count before this removal; walking backwards keeps the
            // indices of unvisited slots valid.
            for (int rem = targetChannel.signals.size() - 1; rem >= 0; --rem) {
                if (!((SignalSlot) targetChannel.signals.get(rem)).valid) {
                    targetChannel.signals.remove(rem);
                }
            }

            // Sort signals
            Collections.sort(targetChannel.signals, new SignalComparator(7, targetChannel));
        }

        // Groups are sorted first, then inactive ones are removed backwards for the same index
        // reason.
        Collections.sort(this.channels, new SignalComparator(6, this));

        // Remove inactive channels
        for (int cIdx = this.channels.size() - 1; cIdx >= 0; --cIdx) {
            SatGroup checkChannel = (SatGroup) this.channels.get(cIdx);
            if (!checkChannel.active) {
                this.channels.remove(cIdx);
            }
        }
    }
}
