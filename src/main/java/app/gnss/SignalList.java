/*
 * Decodes a little-endian signal report into SatSignal records and derives text summaries from
 * them. parse fills signals, deriving each sigCode from gnssId and sigId and keeping only records
 * with a positive cno. summary counts qualifying signals per gnssId, and signalLabels lists the
 * distinct band tags present. copyFrom replaces this list's contents with independent copies of
 * another list's records.
 */
package app.gnss;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public final class SignalList {
    /**
     * Every method casts each element to SatSignal, so only SatSignal objects may be added.
     */
    public final ArrayList signals = new ArrayList();
    /**
     * The record count from the last parse header, capped at 120; it can exceed signals.size()
     * because filtered records are not added.
     */
    public byte count;
    /**
     * When false, parse drops records whose sigId is 0.
     */
    public boolean keepAll = true;

    /**
     * Adds tag plus a space unless tag followed by a space is already present: ("L1 ", "L2") gives
     * "L1 L2 " and ("L1 L2 ", "L1") is unchanged. The trailing-space test stops "L1" from matching
     * inside "L1OF ".
     */
    public static String appendTag(String value, String tag) {
        return value.indexOf(tag + " ") == -1 ? value + tag + " " : value;
    }

    /**
     * Replaces the contents with new SatSignal copies of each source record, so later edits to
     * either list's records do not affect the other; count and keepAll are copied as well.
     */
    public final void copyFrom(SignalList source) {
        signals.clear();
        for (int index = 0; index < source.signals.size(); index++) {
            SatSignal signal = new SatSignal();
            SatSignal value = (SatSignal) source.signals.get(index);
            signal.gnssId = value.gnssId;
            signal.svId = value.svId;
            signal.sigId = value.sigId;
            signal.sigCode = value.sigCode;
            signal.cno = value.cno;
            signal.quality = value.quality;
            signal.corrSource = value.corrSource;
            signal.flags = value.flags;
            signal.selected = value.selected;
            signals.add(signal);
        }
        count = source.count;
        count = source.count;
        keepAll = source.keepAll;
    }

    /**
     * Counts records for one gnssId that have sigId 0 or 1, a quality of 5 or more, and corrSource
     * 4, 5 or 8.
     */
    public final int countByGnss(int gnssId) {
        int count = 0;
        for (int index = 0; index < signals.size(); index++) {
            SatSignal signal = (SatSignal) signals.get(index);
            if (signal.gnssId == gnssId && signal.sigId <= 1 && signal.quality >= 5 &&
                    (signal.corrSource == 4 || signal.corrSource == 5 || signal.corrSource == 8)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first record matching gnssId, svId and the stored sigCode, or null if none
     * matches; the third argument is compared with sigCode, not with the raw sigId.
     */
    public final SatSignal find(int gnssId, int svId, int sigId) {
        for (int index = 0; index < signals.size(); index++) {
            SatSignal signal = (SatSignal) signals.get(index);
            if (signal.gnssId == gnssId && signal.svId == svId && signal.sigCode == sigId) {
                return signal;
            }
        }
        return null;
    }

    /**
     * Appends prefix:count for gnssIds 0, 6, 2, 5 and 3 in that order, skipping zero counts. With
     * 7 qualifying records for gnssId 0 and 3 for gnssId 2, it returns "G:7 E:3 "; with none, it
     * returns the empty string.
     */
    public final String summary() {
        String result = "";
        int count = countByGnss(0);
        if (count > 0) result += "G:" + count + " ";
        count = countByGnss(6);
        if (count > 0) result += "R:" + count + " ";
        count = countByGnss(2);
        if (count > 0) result += "E:" + count + " ";
        count = countByGnss(5);
        if (count > 0) result += "Q:" + count + " ";
        count = countByGnss(3);
        if (count > 0) result += "B:" + count + " ";
        return result;
    }

    /**
     * Builds the distinct band tags in order of first appearance; records whose gnssId is not 0,
     * 2, 3, 5 or 6 add nothing.
     */
    public final String signalLabels() {
        String result = "";
        for (int index = 0; index < signals.size(); index++) {
            SatSignal signal = (SatSignal) signals.get(index);
            if (signal.gnssId == 0) {
                // For gnssId 0, sigId 0 gives L1, sigId 6 or 7 keeps L5, and any other sigId gives
                // L2.
                String tag = "L5";
                if (signal.sigId == 0) tag = "L1";
                else if (signal.sigId != 6 && signal.sigId != 7) tag = "L2";
                result = appendTag(result, tag);
            } else if (signal.gnssId == 2) {
                String tag = "E5b";
                if (signal.sigId <= 1) tag = "E1";
                else if (signal.sigId == 3 || signal.sigId == 4) tag = "E5a";
                result = appendTag(result, tag);
            } else if (signal.gnssId == 5) {
                String tag = "L5";
                if (signal.sigId <= 1) tag = "L1";
                else if (signal.sigId != 8 && signal.sigId != 9) tag = "L2";
                result = appendTag(result, tag);
            } else if (signal.gnssId == 3) {
                // sigId 0 or 1 gives B1, 7 or 8 gives B2a, 9 gives B3I, and anything else gives
                // B2I.
                String tag = "B2I";
                if (signal.sigId <= 1) tag = "B1";
                else if (signal.sigId == 7 || signal.sigId == 8) tag = "B2a";
                else if (signal.sigId == 9) tag = "B3I";
                result = appendTag(result, tag);
            } else if (signal.gnssId == 6) {
                String tag = "L2OF";
                if (signal.sigId == 0) tag = "L1OF";
                result = appendTag(result, tag);
            }
        }
        return result;
    }

    public final void parse(ByteBuffer buffer) {
        if (buffer == null) return;
        // Sets little-endian order on the caller's buffer and reads from the start, so the
        // buffer's previous position does not matter; bytes 0 to 5 are skipped.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();
        buffer.position(6);
        buffer.getInt();
        buffer.get();
        // The header ends at offset 14, after this count byte and a skipped short; the count is
        // capped at 120 records.
        count = (byte) Math.min(120, buffer.get());
        buffer.getShort();
        signals.clear();
        for (int index = 0; index < count; index++) {
            SatSignal signal = new SatSignal();
            signal.gnssId = buffer.get();
            signal.svId = buffer.get();
            signal.sigId = buffer.get();
            // Derives sigCode from gnssId and sigId; for example, gnssId 2 with sigId 5 gives 27.
            // An unlisted sigId within a listed gnssId gives 0, gnssId 1 with sigId 0 keeps the
            // initial 1, and any other gnssId gives 0.
            byte sigCode = 1;
            if (signal.gnssId == 0) {
                if (signal.sigId == 0) {
                    sigCode = 1;
                } else if (signal.sigId == 3) {
                    sigCode = 17;
                } else if (signal.sigId == 4) {
                    sigCode = 16;
                } else if (signal.sigId == 6) {
                    sigCode = 24;
                } else if (signal.sigId == 7) {
                    sigCode = 25;
                } else {
                    sigCode = 0;
                }
            } else if (signal.gnssId == 6) {
                if (signal.sigId == 0) {
                    sigCode = 1;
                } else if (signal.sigId == 2) {
                    sigCode = 14;
                } else {
                    sigCode = 0;
                }
            } else if (signal.gnssId == 2) {
                if (signal.sigId == 0) {
                    sigCode = 1;
                } else if (signal.sigId == 1) {
                    sigCode = 11;
                } else if (signal.sigId == 3) {
                    sigCode = 24;
                } else if (signal.sigId == 4) {
                    sigCode = 25;
                } else if (signal.sigId == 5) {
                    sigCode = 27;
                } else if (signal.sigId == 6) {
                    sigCode = 28;
                } else {
                    sigCode = 0;
                }
            } else if (signal.gnssId == 5) {
                if (signal.sigId == 0) {
                    sigCode = 1;
                } else if (signal.sigId == 1) {
                    sigCode = 13;
                } else if (signal.sigId == 4) {
                    sigCode = 16;
                } else if (signal.sigId == 5) {
                    sigCode = 17;
                } else if (signal.sigId == 8) {
                    sigCode = 24;
                } else if (signal.sigId == 9) {
                    sigCode = 25;
                } else {
                    sigCode = 0;
                }
            } else if (signal.gnssId == 3) {
                if (signal.sigId == 0 || signal.sigId == 1) {
                    sigCode = 40;
                } else if (signal.sigId == 2 || signal.sigId == 3) {
                    sigCode = 27;
                } else if (signal.sigId == 5) {
                    sigCode = 1;
                } else if (signal.sigId == 7) {
                    sigCode = 25;
                } else if (signal.sigId == 8) {
                    sigCode = 57;
                } else if (signal.sigId == 9) {
                    sigCode = 42;
                } else {
                    sigCode = 0;
                }
            } else if (signal.gnssId != 1 || signal.sigId != 0) {
                sigCode = 0;
            }
            signal.sigCode = sigCode;
            // Each record is 16 bytes, and unused fields are still read so the next record starts
            // at the right offset, even after a record that is filtered out.
            buffer.get();
            buffer.getShort();
            signal.cno = buffer.get();
            signal.quality = buffer.get();
            signal.corrSource = buffer.get();
            buffer.get();
            signal.flags = buffer.getShort();
            buffer.getInt();
            // A record is kept only when cno is positive and either keepAll is true or sigId is
            // nonzero.
            if (keepAll || signal.sigId != 0) {
                if (signal.cno > 0) signals.add(signal);
            }
        }
    }
}
