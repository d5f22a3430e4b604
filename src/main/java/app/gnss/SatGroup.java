/*
 * Groups a satellite's signal slots and finds or appends the slot for a given type id.
 */
package app.gnss;

import java.util.ArrayList;

public final class SatGroup {
    public byte sysId;
    public byte satId;
    public byte type;
    public ArrayList signals;
    public boolean active;

    /**
     * A linear search keeps the first slot with a matching typeId, and a miss appends a new slot
     * marked invalid, so repeated calls never add duplicates. signals must be set before calling.
     */
    public final SignalSlot findOrAddSignal(byte typeId) {
        int slot = -1;
        for (int i = 0; i < this.signals.size(); i++) {
            if (((SignalSlot) this.signals.get(i)).typeId == typeId) {
                slot = i;
                break;
            }
        }
        SignalSlot sig;
        if (slot == -1) {
            sig = new SignalSlot();
            sig.valid = false;
            sig.typeId = typeId;
            this.signals.add(sig);
        } else {
            sig = (SignalSlot) this.signals.get(slot);
            sig.typeId = typeId;
        }
        return sig;
    }
}
