/*
 * Holds the mutable flags for one receiver inspection: which checks the chosen test requires and
 * which results have arrived so far. setLevel turns a level number into the seven requirement
 * flags. isComplete compares those requirements with the result flags to decide whether the test
 * may finish, and stage and level choose which rule applies.
 */
package app.diagnostic;

public final class InspectState {
    public boolean almanac;
    public boolean antennaOk;
    public boolean antennaPower;
    public double speedLimit;
    public boolean bluetoothFound;
    public boolean bluetoothLink;
    public boolean carrierPhase;
    public boolean clockSync;
    public boolean codeLock;
    public boolean cycleSlip;
    public boolean dataRate;
    public double distanceLimit;
    public boolean ephemeris;
    public boolean gpsFix;
    public boolean ionosphere;
    public double accuracyLimit;
    public double headingLimit;
    public double timeLimit;
    public String label;
    public double ageLimit;
    public boolean multipath;
    public boolean packetOk;
    public boolean positionOk;
    // When set, reaching 120 received messages also pauses and resumes NTRIP (DiagnosticTask 1).
    public boolean postOnComplete;
    public boolean pvtValid;
    public boolean rawData;
    public boolean receiverOk;
    public boolean reserved;
    public boolean rtkReady;
    public boolean satelliteLock;
    public boolean signalStrength;
    /**
     * Test variant; isComplete gives 1 and 2 their own rules, and its general rule rejects every
     * value above 1 except 5.
     */
    public int stage;
    public boolean timeOk;
    public String title;
    public boolean troposphere;
    public double rateLimit;
    public boolean velocityOk;
    /**
     * Written by setLevel; level 5 switches isComplete to a separate rule.
     */
    public int level;

    /**
     * Sets all seven requirement flags true, then clears a subset by level. Levels 0 and 6 clear
     * gpsFix, bluetoothLink, satelliteLock and signalStrength; 1 and 4 clear bluetoothLink and
     * signalStrength; 2 clears signalStrength; 3 clears bluetoothLink and satelliteLock; 5 clears
     * all seven; any other value keeps all seven.
     */
    public static void setLevel(InspectState inspectState, int i) {
        inspectState.level = i;
        inspectState.gpsFix = true;
        inspectState.bluetoothLink = true;
        inspectState.satelliteLock = true;
        inspectState.signalStrength = true;
        inspectState.clockSync = true;
        inspectState.rtkReady = true;
        inspectState.almanac = true;
        if (i == 0 || i == 6) {
            inspectState.gpsFix = false;
            inspectState.bluetoothLink = false;
            inspectState.satelliteLock = false;
            inspectState.signalStrength = false;
            return;
        }
        if (i == 1) {
            inspectState.bluetoothLink = false;
            inspectState.signalStrength = false;
            return;
        }
        if (i == 2) {
            inspectState.signalStrength = false;
            return;
        }
        if (i == 3) {
            inspectState.bluetoothLink = false;
            inspectState.satelliteLock = false;
            return;
        }
        if (i == 4) {
            inspectState.bluetoothLink = false;
            inspectState.signalStrength = false;
        } else {
            if (i != 5) {
                return;
            }
            inspectState.gpsFix = false;
            inspectState.bluetoothLink = false;
            inspectState.satelliteLock = false;
            inspectState.signalStrength = false;
            inspectState.clockSync = false;
            inspectState.rtkReady = false;
            inspectState.almanac = false;
        }
    }

    /**
     * The argument is the tick count and is used only at level 5, which needs more than 80 ticks
     * plus receiverOk, antennaOk, antennaPower, packetOk, rawData and pvtValid.
     */
    public final boolean isComplete(int i) {
        boolean z = this.reserved;
        int i2 = this.level;
        if (i2 == 5) {
            if (i > 80 && this.receiverOk && this.antennaOk && this.antennaPower && this.packetOk && this.rawData && this.pvtValid) {
                return true;
            }
            return false;
        }
        boolean z2 = true;
        // General rule: stage must be 1 or below, or exactly 5, and receiverOk, carrierPhase,
        // pvtValid, rawData, packetOk, antennaOk and antennaPower must be set. In addition,
        // almanac needs codeLock, rtkReady needs cycleSlip, clockSync needs reserved,
        // signalStrength needs dataRate, satelliteLock needs troposphere, bluetoothLink needs
        // ionosphere and gpsFix needs ephemeris.
        if ((this.stage > 1 && this.stage != 5) || !this.receiverOk || ((!this.codeLock && this.almanac) || !this.carrierPhase || !this.pvtValid || !this.rawData || !this.packetOk || ((!this.cycleSlip && this.rtkReady) || (!z && this.clockSync) || ((!this.dataRate && this.signalStrength) || ((!this.troposphere && this.satelliteLock) || ((!this.ionosphere && this.bluetoothLink) || (!this.ephemeris && this.gpsFix) || !this.antennaOk || !this.antennaPower)))))) {
            z2 = false;
        }
        int i3 = this.stage;
        if (i3 == 1) {
            // Stage 1 additionally needs the velocity, time and position results.
            if (z2 && this.velocityOk && this.timeOk && this.positionOk) {
                return true;
            }
            return false;
        }
        if (i3 != 2) {
            return z2;
        }
        // Stage 2 always fails the general rule, so it has its own: pvtValid is not needed, and
        // the satelliteLock and gpsFix pairings are skipped.
        if (this.receiverOk && this.carrierPhase && this.antennaOk && this.antennaPower && this.packetOk && this.rawData) {
            if ((this.codeLock || !this.almanac) && (this.cycleSlip || !this.rtkReady)) {
                if ((z || !this.clockSync) && ((this.ionosphere || !this.bluetoothLink) && (this.dataRate || !this.signalStrength))) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }
}
