/*
 * Holds one satellite's identity, signal level, sky position and status bits. These are filled
 * either from a 12-byte binary record by readEntry or field by field by SatelliteList, and the
 * class gathers the SignalList entries that share its system and satellite id.
 */
package app.gnss;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class SatInfo {
    public byte sysId;
    public byte satId;
    public byte snr;
    public byte fixState;
    public byte signalId;
    public boolean rangeValid;
    public boolean searched;
    public boolean metricsValid;
    public boolean used;
    public boolean corrected;
    public short azimuth;
    public short elevation;
    public final ArrayList candidates = new ArrayList();

    public boolean seen = false;

    /**
     * Copies identity, level, position, used, fixState and signalId only. The four status
     * booleans, seen and candidates keep their old values.
     */
    public final void copyFrom(SatInfo o) {
        this.sysId = o.sysId;
        this.satId = o.satId;
        this.snr = o.snr;
        this.azimuth = o.azimuth;
        this.elevation = o.elevation;
        this.used = o.used;
        this.fixState = o.fixState;
        this.signalId = o.signalId;
    }

    public final String flagsString(){
        return (this.searched? "S":"") +(this.metricsValid? "M":"") + (this.rangeValid? " R":"") + (this.corrected? "C":"");
    }

    /**
     * Reads 12 bytes at an absolute offset: four single bytes, the azimuth, a skipped short and a
     * 32-bit flag word. This matches the 12-byte stride of the record loop in SatelliteList.parse.
     * Elevation is taken as a signed byte.
     */
    public final void readEntry(int offset, ByteBuffer buf) {
        ((Buffer) buf).position(offset);
        this.sysId = (byte) (buf.get() & 0xff);
        this.satId = (byte) (buf.get() & 0xff);
        this.snr = (byte) (buf.get() & 0xff);
        this.elevation = buf.get();
        this.azimuth = (short) (buf.getShort() & 65535);
        buf.getShort();
        // Bits 0-2 give fixState and bit 3 gives used; bits 16, 17, 18 and 23 give searched,
        // rangeValid, metricsValid and corrected.
        int stateFlags = buf.getInt();
        this.fixState = (byte) (stateFlags & 7);
        this.used = (stateFlags & 8) > 0;
        this.searched = (65536 & stateFlags) > 0;
        this.rangeValid = (131072 & stateFlags) > 0;
        this.metricsValid = (262144 & stateFlags) > 0;
        this.corrected = (8388608 & stateFlags) > 0;
    }

    /**
     * Refills and returns the one shared candidates list, so a returned list is overwritten by the
     * next call.
     */
    public final ArrayList matchingSignals(SignalList vSignalList) {
        ArrayList signals = vSignalList.signals;
        this.candidates.clear();
        for (int i = 0; i < signals.size(); i++) {
            SatSignal sat = (SatSignal) signals.get(i);
            if (sat.gnssId == this.sysId && sat.svId == this.satId) {
                this.candidates.add(sat);
            }
        }
        return this.candidates;
    }
}
