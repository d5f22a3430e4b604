/*
 * Classifies incoming receiver frames by type and message id and hands position frames to the one
 * GnssDataParser this instance owns. decodeFrame is the only parsing path; the static tests only
 * report what a frame carries, so callers can route other frames elsewhere. For NMEA, extraA is
 * the sentence length. All the tests read payload.array() from index 0, so payloads must be
 * array-backed with the frame at the start.
 */
package app.ui3;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import app.gnss.FrameHeader;
import app.gnss.GnssDataParser;
import app.gnss.SatelliteList;

/**
 * Sorts the session's frames by what they carry and turns position frames into a fix.
 * Frame types: 1 NMEA, 2 UBX (lengthLow class, lengthHigh id), 3 RTCM, 4 SBF (block number in
 * getLength()). The position frames are NMEA sentences, UBX NAV-PVT and SBF PVTGeodetic / DOP;
 * the static tests pick the holder for the others.
 */
public final class Solver {
    /** the session's position parser (a GnssDataParser) */
    public final Object parser;

    public Solver(int kind) {
        this.parser = new GnssDataParser();
    }

    /** The fix this frame completes, or null when it is no position frame or completes none. */
    public final GnssDataParser decodeFrame(int receiverKind, FrameHeader frame, ByteBuffer payload, boolean fromEngine) {
        GnssDataParser p = (GnssDataParser) this.parser;
        if (frame.frameType == 1) {
            return p.parseSentence(new String(payload.array(), 0, frame.extraA, StandardCharsets.US_ASCII));
        }
        if ((frame.frameType == 2 && frame.lengthLow == 1 && frame.lengthHigh == 7)
                || (frame.frameType == 4 && (frame.getLength() == 4007 || frame.getLength() == 4001))) {
            return p.parseBinary(payload, frame.frameType);
        }
        return null;
    }

    /** A proprietary NMEA sentence ("$P..."): the receiver's per-signal counters. */
    public static boolean isSbasFrame(FrameHeader frame, ByteBuffer payload) {
        // Byte 1 is the character after the leading '$', e.g. "$PXXX" matches. The length test
        // keeps index 1 inside the sentence.
        return frame.frameType == 1 && frame.extraA > 2 && payload.array()[1] == 'P';
    }

    /** Satellites in view: NMEA GSV, UBX NAV-SAT / NAV-SIG, SBF MeasEpoch / ChannelStatus. */
    public static boolean isFixFrame(int receiverKind, FrameHeader frame, ByteBuffer payload) {
        if (frame.frameType == 1) {
            // Characters 3 to 5 hold the sentence type, e.g. "$GPGSV" gives "GSV", so any talker
            // id matches. More than six bytes are required before the read.
            return frame.extraA > 6 && new String(payload.array(), 3, 3, StandardCharsets.US_ASCII).equals("GSV");
        }
        return SatelliteList.isSupported(frame) || (frame.frameType == 2 && frame.lengthLow == 1 && frame.lengthHigh == 0x43);
    }

    /**
     * Receiver state and configuration answers: NAV-SVIN, MON-VER, the vendor's 0A/AB, CFG-MSG,
     * CFG-NAV5, CFG-GNSS, CFG-TMODE3, CFG-PMS and the vendor's 06/AA, 06/AB, 06/AD.
     */
    public static boolean isNavFrame(FrameHeader frame) {
        if (frame.frameType != 2) {
            return false;
        }
        // id is a signed byte, so ids above 0x7F are compared as (byte) casts; 0xAB as a plain int
        // would never equal a byte.
        byte id = frame.lengthHigh;
        switch (frame.lengthLow) {
            case 1:
                return id == 0x3B;
            case 10:
                return id == 4 || id == (byte) 0xAB;
            case 6:
                return id == 1 || id == 0x24 || id == 0x3E || id == 0x71 || id == (byte) 0x86
                        || id == (byte) 0xAA || id == (byte) 0xAB || id == (byte) 0xAD;
            default:
                return false;
        }
    }

    /** The receiver's correction channel list (vendor UBX 0A/7A). */
    public static boolean isChannelFrame(FrameHeader frame) {
        return frame.frameType == 2 && frame.lengthLow == 10 && frame.lengthHigh == 122;
    }

    /** Attitude, UBX NAV-ATT (01/05). */
    public static boolean isRateFrame(FrameHeader frame) {
        return frame.frameType == 2 && frame.lengthLow == 1 && frame.lengthHigh == 5;
    }

    /** Relative position to the base, UBX NAV-RELPOSNED (01/3C) or SBF BaseVectorGeod (4028). */
    public static boolean isMeasureFrame(FrameHeader frame) {
        // && binds tighter than ||, so this is either the UBX test or the SBF test.
        return frame.frameType == 2 && frame.lengthLow == 1 && frame.lengthHigh == 0x3C
                || frame.frameType == 4 && frame.getLength() == 4028;
    }
}
