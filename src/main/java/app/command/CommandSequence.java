/*
 * Holds a list of assistance packets and a send position. build never fills items and always
 * returns false, so callers find nothing to send.
 */
package app.command;

import app.gnss.Packet;
import java.util.ArrayList;

/**
 * The A-GNSS assistance packets UbxDevice sends one by one after connecting. The first commit names no
 * assistance source (no server address or token for the "gps,qzss,glo,gal,bds" list), so nothing can be
 * fetched: build() reports that no sequence is at hand and the sequence is skipped.
 */
public final class CommandSequence {
    public ArrayList<Packet> items;
    public int index;

    /** Fills items with the assistance packets for the given systems; false when there are none. */
    public boolean build(String systems) {
        return false;
    }
}
