/*
 * Maintains the current satellite list (sats, whose first satCount entries are valid) and a
 * per-signal view (satView). parse updates them from three kinds of input: GSV text sentences, a
 * binary record list in type 2 frames, and a pair of type 4 messages. GSV sentences arrive in
 * sequences per system; parseGsv slots them into per-system blocks sized by perSysCounts and
 * returns the list only on a sequence's last sentence. For type 4, the length-4027 message
 * (readGroups) creates or refreshes satellites and their signals. The length-4013 message
 * (applySignals) then sets each signal's status and drops the signals it did not report, so it
 * relies on the earlier message having filled both lists.
 */
package app.gnss;

import app.sorting.SignalComparator;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public final class SatelliteList extends ObserverHolder {

    public SatelliteList() {
        this.sats.clear();
    }

    /**
     * One SatSignal per system, satellite and band label. readGroups adds and updates entries;
     * applySignals marks the ones still reported and removes the rest.
     */
    public final SignalList satView = new SignalList();
    /**
     * GSV layout, indexed by system index: how many slots each system occupies in sats. Systems
     * sit in consecutive blocks in index order, so a system's first slot is the sum of the counts
     * below it.
     */
    public final int[] perSysCounts = new int[8];
    /**
     * Number of valid leading entries in sats. After a GSV block shrinks, the list can still hold
     * stale entries past this count, which getSat refuses.
     */
    public int satCount;
    public final ArrayList sats = new ArrayList();

    /**
     * Accepts a type 2 frame with length bytes 1 and 53, or a type 4 frame of length 4027 or 4013.
     * && binds tighter than ||, so each pair of tests is one alternative.
     */
    public static boolean isSupported(FrameHeader h) {
        if ((h.frameType == (byte) 2 && h.lengthLow == (byte) 1 && h.lengthHigh == (byte) 53) || (h.frameType == (byte) 4 && h.getLength() == 4027) || h.frameType == (byte) 4 && h.getLength() == 4013) {
            return true;
        }
        return false;
    }

    /**
     * Empties both lists and zeroes every per-system count, so the next GSV sequence rebuilds the
     * block layout from offset 0.
     */
    public final void reset() {
        this.satCount = 0;
        this.sats.clear();
        for (int i = 0; i < this.perSysCounts.length; i++) {
            this.perSysCounts[i] = 0;
        }
        this.satView.signals.clear();
        this.satView.count = 0;
    }

    /**
     * null and "" give 0. Any other non-numeric text throws NumberFormatException, which parse
     * turns into a null result.
     */
    public static int parseIntOrZero(String str) {
        if (str == null) {
            return 0;
        }
        if (!str.equals("")) {
            return Integer.parseInt(str);
        }
        return 0;
    }

    /**
     * Returns this only when the sentence is the last of its sequence, otherwise null. A rejected
     * sentence also returns null and changes nothing.
     */
    public final SatelliteList parseGsv(String line) {
        int satId;
        int elevation;
        int azimuth;
        int blocksPerSentence;
        String[] tokens = line.split(",");
        // The talker letter is the third character and the type starts at the fourth: "$GPGSV"
        // gives talker "P" and type "GSV".
        if (!tokens[0].substring(3).equals("GSV")) {
            return null;
        }
        int totalMessages = Integer.parseInt(tokens[1]);
        int messageIndex = Integer.parseInt(tokens[2]);
        int satellitesInView = Integer.parseInt(tokens[3]);
        // Four header tokens, then four tokens per satellite, plus an optional extra trailing
        // field. For example, 4 satellites with the extra field give 21 tokens: (21-5) % 4 == 0,
        // so 4 blocks. Without it there are 20 tokens: (20-5) % 4 != 0, so (20-4)/4 = 4 blocks.
        if ((tokens.length - 5) % 4 == 0) {
            blocksPerSentence = (tokens.length - 5) / 4;
            String lastField = tokens[tokens.length - 1];
            if (!(lastField == null || lastField.equals(""))) {
                int starIndex = lastField.indexOf("*");
                if (starIndex != -1) {
                    lastField = lastField.substring(0, starIndex);
                }
            }
            // An extra trailing field above 1, after stripping the checksum, rejects the sentence
            // before any state is touched.
            if (parseIntOrZero(lastField) > 1) {
                return null;
            }
        } else {
            blocksPerSentence = (tokens.length - 4) / 4;
        }
        String talkerId = tokens[0].substring(2, 3);
        // Talkers not listed here, and "P", map to system index 0.
        byte systemIndex = (byte) 0;
        if (talkerId.equals("P")) {
            systemIndex = (byte) 0;
        } else if (talkerId.equals("A")) {
            systemIndex = (byte) 2;
        } else if (talkerId.equals("B")) {
            systemIndex = (byte) 3;
        } else if (talkerId.equals("L")) {
            systemIndex = (byte) 6;
        } else if (talkerId.equals("Q")) {
            systemIndex = (byte) 5;
        } else if (talkerId.equals("I")) {
            systemIndex = (byte) 7;
        }
        // For example, with 10 slots for system 0 and none for system 1, system 2 starts at offset
        // 10.
        int offset = 0;
        for (int s = 0; s < systemIndex; s++) {
            offset += perSysCounts[s];
        }
        ArrayList sats = this.sats;
        // Only the first sentence of a sequence resizes this system's block to the in-view count.
        // Later sentences write into the layout it set.
        if (messageIndex == 1) {
            int delta = satellitesInView - perSysCounts[systemIndex];
            int start = offset + perSysCounts[systemIndex];
            if (delta > 0) {
                // Growing: the list is first extended, then every later system's entries are moved
                // up by delta, copying from the end backwards so none is overwritten before it is
                // moved. For example, system 0 at 0..9, system 3 at 10..14, satCount 15, and
                // system 2 now reporting 12: entries 14..10 go to 26..22, leaving 10..21 for
                // system 2.
                while (sats.size() < this.satCount + delta) {
                    sats.add(new SatInfo());
                }
                for (int s = this.satCount - 1; s >= start; s--) {
                    ((SatInfo) sats.get(s + delta)).copyFrom((SatInfo) sats.get(s));
                }
            } else if (delta < 0) {
                // Shrinking: later systems move down by -delta, copying forwards, which is the
                // order that avoids overwriting. The list itself keeps its length. Only the fields
                // copied by copyFrom move.
                for (int s = start; s < this.satCount; s++) {
                    ((SatInfo) sats.get(s + delta)).copyFrom((SatInfo) sats.get(s));
                }
            }
            perSysCounts[systemIndex] = satellitesInView;
            this.satCount += delta;
        }
        // Block s uses tokens 4s+4 to 4s+7: id, elevation, azimuth, SNR. The last SNR of a
        // sentence without the extra field carries the "*checksum" suffix, which is stripped.
        for (int s = 0; s < blocksPerSentence; s++) {
            satId = parseIntOrZero(tokens[(s * 4) + 4]);
            elevation = parseIntOrZero(tokens[(s * 4) + 5]);
            azimuth = parseIntOrZero(tokens[(s * 4) + 6]);
            String snrText = tokens[(s * 4) + 7];
            if (!(snrText == null || snrText.equals(""))) {
                int asterisk = snrText.indexOf("*");
                if (asterisk != -1) {
                    snrText = snrText.substring(0, asterisk);
                }
            }
            int snr = snrText.equals("") ? 0 : parseIntOrZero(snrText);
            // Each sentence holds up to four satellites. For example, offset 10, third sentence,
            // block 2 gives 10 + 2 + 8 = 20.
            int idx = (offset + s) + ((messageIndex - 1) * 4);
            // Extends the list when a sentence reaches past it, so the index is always valid.
            while (idx >= sats.size()) {
                sats.add(new SatInfo());
            }
            SatInfo satellite = (SatInfo) sats.get(idx);
            satellite.sysId = (byte) (systemIndex & 0xff);
            satellite.satId = (byte) (satId & 0xff);
            satellite.snr = (byte) (snr & 0xff);
            satellite.azimuth = (short) (azimuth & 65535);
            satellite.elevation = (short) (elevation & 0xff);
            satellite.used = true;
            // Every listed satellite is marked used. fixState is 2 when the SNR is empty or 0,
            // otherwise 7.
            satellite.fixState = (byte) (satellite.snr == (byte) 0 ? 2 : 7);
        }
        if (totalMessages == messageIndex) {
            return this;
        }
        return null;
    }

    /**
     * Rebuilds sats from a channel-group message. Does nothing when the message cannot be read.
     */
    public final void readGroups(ByteBuffer buffer) {
        ChannelListMessage channelList = new ChannelListMessage();
        ArrayList channelClusters = new ArrayList();
        channelList.channels = channelClusters;
        if (channelList.readFrom(buffer) != null) {
            int groupIdx;
            SatGroup clusterEntry;
            byte bandTag;
            SatInfo satInfo;
            int idx;
            SatSignal oldSig;
            // parse overwrites this with sats.size() once this method returns.
            this.satCount = channelClusters.size();
            ArrayList sats = this.sats;
            // Clears seen on the existing entries; any entry still unseen at the end is removed.
            for (groupIdx = 0; groupIdx < sats.size(); groupIdx++) {
                ((SatInfo) sats.get(groupIdx)).seen = false;
            }

            for (groupIdx = 0; groupIdx < channelClusters.size(); groupIdx++) {
                clusterEntry = (SatGroup) channelClusters.get(groupIdx);
                if (clusterEntry.signals.size() > 0) {
                    satInfo = null;
                    int desiredSystem = clusterEntry.sysId;
                    int desiredSignal = clusterEntry.satId;
                    // Satellites are matched by system and signalId against the group's satId;
                    // satId itself is derived through ChannelListMessage.mapIndex.
                    for (idx = 0; idx < sats.size(); idx++) {
                        satInfo = (SatInfo) sats.get(idx);
                        if (satInfo.sysId == desiredSystem && satInfo.signalId == desiredSignal) {
                            break;
                        }
                        satInfo = null;
                    }
                    if (satInfo == null) {
                        satInfo = new SatInfo();
                        satInfo.sysId = clusterEntry.sysId;
                        satInfo.signalId = clusterEntry.satId;
                        satInfo.satId = (byte) ChannelListMessage.mapIndex(satInfo.signalId & 0xff);
                        // keep the list ordered by system, then by satellite id
                        for (idx = 0; idx < sats.size(); idx++) {
                            SatInfo other = (SatInfo) sats.get(idx);
                            if (other.sysId == satInfo.sysId && other.satId >= satInfo.satId && other.satId > satInfo.satId) {
                                break;
                            } else if (other.sysId > satInfo.sysId) {
                                break;
                            }
                        }
                        // A new entry lands before the first entry of the same system with a
                        // larger satId, or of a higher system. Equal ids go after the existing
                        // ones. With no such entry, idx equals the size and the entry is appended.
                        sats.add(idx, satInfo);
                    }
                    // Status flags and fixState are reset here so that only applySignals sets them
                    // for this message pair.
                    satInfo.sysId = clusterEntry.sysId;
                    satInfo.signalId = clusterEntry.satId;
                    satInfo.satId = (byte) ChannelListMessage.mapIndex(satInfo.signalId & 0xff);
                    satInfo.seen = true;
                    satInfo.fixState = 0;
                    satInfo.searched = false;
                    satInfo.rangeValid = false;
                    satInfo.metricsValid = false;
                    satInfo.corrected = false;
                    ArrayList signalList = clusterEntry.signals;
                    // The first slot is the primary signal. Its level becomes both the satellite's
                    // snr and that signal's cno.
                    SignalSlot bandEntry = (SignalSlot) signalList.get(0);
                    bandTag = bandEntry.getLabel();
                    oldSig = this.satView.find(satInfo.sysId, satInfo.satId, bandEntry.getLabel());
                    // A newly created primary signal starts at quality 0; an existing one keeps
                    // its quality.
                    if (oldSig == null) {
                        oldSig = new SatSignal();
                        this.satView.signals.add(oldSig);
                        oldSig.quality = 0;
                    }
                    oldSig.gnssId = satInfo.sysId;
                    oldSig.svId = satInfo.satId;
                    byte z = (byte) (bandTag & 0xff);
                    oldSig.sigCode = z;
                    oldSig.sigId = oldSig.bandIndex();
                    satInfo.snr = bandEntry.level;
                    oldSig.cno = bandEntry.level;
                    if (oldSig.signalCode().equals("")) {
                        oldSig.sigCode = z;
                    }
                    // The remaining slots become further signals of the same satellite. Newly
                    // created ones start at quality 4.
                    for (idx = 1; idx < signalList.size(); idx++) {
                        SignalSlot bandSlot = (SignalSlot) signalList.get(idx);
                        bandTag = bandSlot.getLabel();
                        SatSignal sigData = this.satView.find(satInfo.sysId, satInfo.satId, bandSlot.getLabel());
                        if (sigData == null) {
                            sigData = new SatSignal();
                            this.satView.signals.add(sigData);
                            sigData.quality = 4;
                        }
                        sigData.gnssId = satInfo.sysId;
                        sigData.svId = satInfo.satId;
                        z = (byte) (bandTag & 0xff);
                        sigData.sigCode = z;
                        sigData.sigId = sigData.bandIndex();
                        sigData.cno = bandSlot.level;
                        if (sigData.signalCode().equals("")) {
                            sigData.sigCode = z;
                        }
                    }
                }
            }
            // Groups with no signals leave their satellites unseen, so they are dropped here. The
            // loop runs backwards so removals do not shift unvisited indices.
            for (groupIdx = sats.size() - 1; groupIdx >= 0; groupIdx--) {
                if (!((SatInfo) sats.get(groupIdx)).seen) {
                    sats.remove(groupIdx);
                }
            }
        }
    }

    /**
     * Sets sky position and per-signal status for satellites already in the list, then keeps only
     * the signals this message reported. Does nothing if the payload cannot be read.
     */
    public final void applySignals(ByteBuffer buffer, boolean attachSbas, boolean attachDgps) {
        PayloadDecoder payload = new PayloadDecoder(1);
        if (payload.readFrom(buffer) != null) {
            int i;
            // Starts every signal as unselected; only those reached below survive the final
            // pruning.
            for (i = 0; i < this.satView.signals.size(); i++) {
                SatSignal sig = (SatSignal) this.satView.signals.get(i);
                sig.selected = false;
            }

            for (int satIndex = 0; satIndex < this.satCount; satIndex++) {
                SatInfo sat = getSat(satIndex);
                i = 0;
                while (i < ((ArrayList) payload.payload).size()) {
                    SignalBlock block = (SignalBlock) ((ArrayList) payload.payload).get(i);
                    // Blocks are matched on signalId, the same key readGroups uses. Only the first
                    // matching block is used.
                    if (sat.signalId == block.type) {
                        int bandIndex;
                        // fixState 4 is set before any status is read, so a matched satellite with
                        // no signal at status 2 ends with fixState 4.
                        sat.azimuth = block.offset;
                        sat.elevation = block.flag;
                        sat.fixState = (byte) 4;
                        // Up to four signals per satellite. Pass n takes the n-th satView entry
                        // with this system and id, in list order. With fewer entries, the later
                        // passes find nothing.
                        for (bandIndex = 0; bandIndex < 4; bandIndex++) {
                            SatSignal oldSig = null;
                            int idx = 0;
                            byte sys = sat.sysId;
                            byte satId = sat.satId;
                            // i serves as scratch here and below. The block search never resumes
                            // afterwards, because the break after the band loop leaves it.
                            for (i = 0; i < this.satView.signals.size(); i++) {
                                SatSignal candidate = (SatSignal) this.satView.signals.get(i);
                                if (candidate.gnssId == sys && candidate.svId == satId) {
                                    if (idx == bandIndex) {
                                        oldSig = candidate;
                                        break;
                                    }
                                    idx++;
                                }
                            }
                            // Signals of a block with no sub-entries stay unselected and are
                            // pruned.
                            if (oldSig != null && block.subs.size() > 0) {
                                oldSig.selected = true;
                                SubBlock payloadEntry = (SubBlock) block.subs.get(0);
                                byte sigCode = oldSig.sigCode;
                                // position of this signal's two status bits, by system and signal code;
                                // an unmatched code falls through to the next table
                                int offset = 0;
                                // For example, sysId 0 with sigCode 2 matches nothing in the
                                // system 0 table, reaches the system 6 table and gets offset 1.
                                // sysId 4 or 7 has no case and keeps offset 0.
                                switch (sat.sysId) {
                                    case 0:
                                        if (sigCode == 1) {
                                            break;
                                        }
                                        if (sigCode == 3) {
                                            offset = 1;
                                            break;
                                        }
                                        if (sigCode == 20) {
                                            offset = 2;
                                            break;
                                        }
                                        if (sigCode == 17) {
                                            offset = 3;
                                            break;
                                        }
                                        if (sigCode == 25) {
                                            offset = 4;
                                            break;
                                        }
                                        if (sigCode == 8) {
                                            offset = 5;
                                            break;
                                        }
                                        // falls through
                                    case 6:
                                        if (sigCode == 1) {
                                            break;
                                        }
                                        if (sigCode == 2) {
                                            offset = 1;
                                            break;
                                        }
                                        if (sigCode == 19) {
                                            offset = 2;
                                            break;
                                        }
                                        if (sigCode == 14) {
                                            offset = 3;
                                            break;
                                        }
                                        if (sigCode == 45) {
                                            offset = 4;
                                            break;
                                        }
                                        // falls through
                                    case 2:
                                        if (sigCode == 10) {
                                            break;
                                        }
                                        if (sigCode == 1) {
                                            offset = 1;
                                            break;
                                        }
                                        if (sigCode == 13) {
                                            offset = 2;
                                            break;
                                        }
                                        if (sigCode == 32) {
                                            offset = 3;
                                            break;
                                        }
                                        if (sigCode == 25) {
                                            offset = 4;
                                            break;
                                        }
                                        if (sigCode == 28) {
                                            offset = 5;
                                            break;
                                        }
                                        if (sigCode == 38) {
                                            offset = 6;
                                            break;
                                        }
                                        // falls through
                                    case 1:
                                        if (sigCode == 1) {
                                            break;
                                        }
                                        if (sigCode == 24) {
                                            offset = 1;
                                            break;
                                        }
                                        // falls through
                                    case 3:
                                        if (sigCode == 40) {
                                            break;
                                        }
                                        if (sigCode == 27) {
                                            offset = 1;
                                            break;
                                        }
                                        if (sigCode == 42) {
                                            offset = 2;
                                            break;
                                        }
                                        if (sigCode == 2) {
                                            offset = 3;
                                            break;
                                        }
                                        if (sigCode == 58) {
                                            offset = 4;
                                            break;
                                        }
                                        if (sigCode == 61) {
                                            offset = 5;
                                            break;
                                        }
                                        // falls through
                                    case 5:
                                        if (sigCode == 1) {
                                            break;
                                        }
                                        if (sigCode == 17) {
                                            offset = 1;
                                            break;
                                        }
                                        if (sigCode == 25) {
                                            offset = 2;
                                            break;
                                        }
                                        if (sigCode == 36) {
                                            offset = 3;
                                            break;
                                        }
                                        if (sigCode == 8) {
                                            offset = 4;
                                            break;
                                        }
                                        if (sigCode == 13) {
                                            offset = 5;
                                            break;
                                        }
                                        break;
                                }
                                // Each signal owns two bits of the status word. For example,
                                // offset 2 reads bits 4-5, so value 0x20 gives (32 >> 4) & 3 = 2.
                                int qualShift = offset * 2;
                                i = (payloadEntry.value >> qualShift) & 3;
                                oldSig.flags = (short) (i == 2 ? 8 : 0);
                                // Status 2 sets flags to 8, the satellite to fixState 7 and used,
                                // and the signal to quality 7. corrSource becomes 8 when DGPS is
                                // on, else 4 when SBAS is on, and otherwise stays as it was.
                                if (i == 2) {
                                    sat.fixState = (byte) 7;
                                    sat.used = true;
                                    oldSig.quality = (byte) 7;
                                    if (attachDgps) {
                                        oldSig.corrSource = (byte) 8;
                                    } else if (attachSbas) {
                                        oldSig.corrSource = (byte) 4;
                                    }
                                    // Only the first band sets the satellite's correction flags:
                                    // DGPS sets corrected, SBAS without DGPS sets rangeValid, and
                                    // searched is cleared.
                                    if (bandIndex == 0) {
                                        sat.corrected = attachDgps;
                                        sat.rangeValid = attachDgps ? false : attachSbas;
                                        sat.searched = false;
                                    }
                                } else if (i == 1) {
                                    // Status 1 gives quality 4. Statuses 0 and 3 leave the quality
                                    // unchanged and the flags at 0.
                                    oldSig.quality = (byte) 4;
                                }
                                if (sat.sysId == 3) {
                                    String.format("sat=%d sig.obsSigId=%d PVTStatus=%d", new Object[]{Byte.valueOf(sat.satId), Byte.valueOf(oldSig.sigCode), Short.valueOf(payloadEntry.value)});
                                }
                            }
                        }
                        // Leaves the block search after the first match, which is also why reusing
                        // i above does not matter.
                        break;
                    }
                    i++;
                }
            }
            // Removes signals of satellites with no matching block, signals beyond the fourth, and
            // signals of blocks without sub-entries. The loop runs backwards so indices stay
            // valid.
            for (i = this.satView.signals.size() - 1; i >= 0; i--) {
                if (!((SatSignal) this.satView.signals.get(i)).selected) {
                    this.satView.signals.remove(i);
                }
            }
            // After this sort, satView order comes from the comparator, and the next call's band
            // passes walk that order.
            Collections.sort(this.satView.signals, new SignalComparator(8, this.satView));
        }
    }

    /**
     * Dispatches on frame type and length. Returns this when the list is complete, and null for
     * unsupported frames, for the first message of a type 4 pair, and on any exception.
     */
    public final SatelliteList parse(ByteBuffer buf, FrameHeader header, boolean SBASEnabled, boolean DGPSEnabled) {
        try {
            // Decodes the first extraA bytes of the backing array as text. A buffer without an
            // accessible array throws, which yields null.
            if (header.frameType == (byte) 1) {
                return parseGsv(new String(buf.array(), 0, header.extraA));
            }
            ArrayList sats = this.sats;
            int offset;
            if (header.frameType == (byte) 4) {
                // Groups are stored but null is returned, so callers see no result until the
                // length-4013 message applies status.
                if (header.getLength() == 4027) {
                    readGroups(buf);
                    this.satCount = sats.size();
                    return null;
                } else if (header.getLength() != 4013) {
                    return null;
                } else {
                    applySignals(buf, SBASEnabled, DGPSEnabled);
                }
            } else if (!isSupported(header)) {
                return null;
            } else {
                // In a type 2 frame the count byte is at 11 and the 12-byte records start at 14.
                // For example, a count of 3 reads records at 14, 26 and 38.
                buf.getInt(6);
                buf.get(10);
                this.satCount = (byte) (buf.get(11) & 0xff);
                // Each type 2 frame rebuilds sats from new objects, discarding any earlier GSV or
                // group state.
                sats.clear();
                offset = 14;
                for (int i = 0; i < this.satCount; i++) {
                    SatInfo sat = new SatInfo();
                    sat.readEntry(offset, buf);
                    // Records with snr 0 or below are skipped, so satCount ends as the number kept
                    // rather than the count byte.
                    if (sat.snr > (byte) 0) {
                        sats.add(sat);
                    }
                    offset += 12;
                }
                this.satCount = sats.size();
            }
            return this;
        } catch (Exception ex) {
            ex.getMessage();
        }
        // Reached only after an exception such as bad number text, a short buffer or an index out
        // of range.
        return null;
    }

    /**
     * Returns null outside 0..satCount-1. It also returns null, via the caught
     * IndexOutOfBoundsException, when satCount exceeds the list size.
     */
    public final SatInfo getSat(int i) {
        try {
            if (i < 0) {
                return null;
            }
            if (i >= this.satCount) {
                return null;
            }
            return (SatInfo) this.sats.get(i);
        } catch (Exception e) {
            return null;
        }
    }
}
