/*
 * Holds absolute positions for ByteBuffer reads, so the parser can take each NAV-PVT field
 * straight from the frame without moving the buffer. For example, a field at payload offset 24 is
 * read at frame offset 30.
 */
package app.gnss;

/**
 * Byte offsets of the UBX NAV-PVT fields in a whole frame (payload offset + 6), set by
 * GnssDataParser.initFieldOffsets. A negative satellitesOffset skips the satellite count.
 */
public final class FieldOffsets {
    public int iTowOffset;
    public int yearOffset;
    public int monthOffset;
    public int dayOffset;
    public int hourOffset;
    public int minuteOffset;
    public int secondOffset;
    public int flagsAOffset;
    public int nanoOffset;
    public int flagsBOffset;
    public int flagsCOffset;
    public int satellitesOffset;
    public int lonOffset;
    public int latOffset;
    public int altitudeOffset;
    public int ellipsoidOffset;
    public int hAccOffset;
    public int vAccOffset;
    public int groundSpeedOffset;
    public int speedAccOffset;
    public int headingAccOffset;
    public int headingOffset;
}
