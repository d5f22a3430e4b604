/*
 * Keeps seven numbered slots and serialises only the enabled ones. configureSlot decides whether a
 * slot is enabled, adjusts its config bits from the constrained, autoMode and enabled switches,
 * and grows length by 8 for each enabled slot. writeBody then recounts the enabled slots and
 * writes a four-byte header followed by one eight-byte record per enabled slot. parse refills
 * slots from a received list but leaves every slot it fills disabled.
 */
package app.gnss;

import java.nio.ByteBuffer;

public final class GnssConfig extends Packet {
    public byte activeCount = 1;
    public boolean autoMode = true;
    public boolean constrained = false;
    public byte extraValue = 0;
    public byte filter = -1;
    public byte flags = 0;
    public final SlotConfig[] slots = new SlotConfig[7];
    public byte maxChannels = 32;
    public boolean enabled = true;

    public GnssConfig() {
        this.msgClass = 62;
        this.length = (short) 12;
        // Every slot starts disabled with id -1, so a fresh object writes a header with an active
        // count of zero.
        for (int i = 0; i <= 6; i++) {
            SlotConfig c = new SlotConfig();
            c.prn = -1;
            c.rate = (byte) 3;
            c.channel = (byte) 3;
            c.config = 327681;
            c.enabled = false;
            this.slots[i] = c;
        }
    }

    @Override
    public final void writeBody(ByteBuffer b) {
        b.put(this.flags);
        b.put(this.maxChannels);
        b.put(this.filter);
        // The count is recomputed here from the enabled flags, overwriting whatever configureSlot,
        // parse or a caller left in activeCount.
        this.activeCount = (byte) 0;
        for (int i = 0; i <= 6; i++) {
            if (this.slots[i].enabled) {
                this.activeCount = (byte) (this.activeCount + 1);
            }
        }
        b.put(this.activeCount);
        for (int i2 = 0; i2 <= 6; i2++) {
            SlotConfig s = this.slots[i2];
            if (s.enabled) {
                b.put(s.prn);
                b.put(s.rate);
                b.put(s.channel);
                // The fourth record byte is extraValue only for slot index 5 and zero for every
                // other slot.
                b.put(i2 == 5 ? this.extraValue : 0);
                b.putInt(s.config);
            }
        }
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        if (b == null) {
            return null;
        }
        Packet.readPayloadLength(b);
        this.flags = b.get();
        this.maxChannels = b.get();
        this.filter = b.get();
        this.activeCount = b.get();
        // Ids are reset to -1 first, so slots missing from the received list keep id -1. A record
        // with id 3 fills slots[3], and a repeated id overwrites the earlier record.
        for (int i = 0; i <= 6; i++) {
            SlotConfig s = this.slots[i];
            if (s != null) {
                s.prn = -1;
            }
        }
        for (int i2 = 0; i2 < this.activeCount; i2++) {
            byte prn = b.get();
            if (prn >= 0 && prn <= 6) {
                SlotConfig s2 = this.slots[prn];
                s2.prn = prn;
                s2.rate = b.get();
                s2.channel = b.get();
                b.get();
                s2.config = b.getInt();
                s2.enabled = false;
            }
        }
        return this;
    }

    public final void configureSlot(byte prn, int rate, int minChannel, int config, boolean doGps) {
        SlotConfig s = this.slots[prn];
        if (this.constrained && prn == 4) {
            s.enabled = false;
        } else if (this.constrained && prn == 1) {
            s.enabled = false;
        } else if (this.enabled && (prn == 1 || prn == 4 || prn == 2)) {
            s.enabled = false;
        } else {
            s.enabled = true;
        }
        s.prn = prn;
        s.rate = (byte) rate;
        s.channel = (byte) minChannel;
        if (this.enabled && prn == 5) {
            config &= -262145;
        }
        // This block runs after the enabled-field clear, so for id 5 it can set 0x40000 again.
        // Example: constrained, autoMode and the enabled field all true, id 5, config 1 and doGps
        // true; the bit is cleared, then set to give 0x40001, then 0x200000 is added, storing
        // 0x240001.
        if (this.constrained) {
            if (prn == 5) {
                if (!this.autoMode || config == 0) {
                    config &= -262145;
                } else {
                    config |= 262144;
                }
            }
            switch (prn) {
                case 0:
                case 5:
                    config |= doGps ? 2097152 : 1048576;
                    break;
                case 2:
                    config |= doGps ? 1048576 : 2097152;
                    break;
                case 3:
                    config |= doGps ? 8388608 : 1048576;
                    break;
                case 6:
                    config |= 1048576;
                    break;
            }
        }
        s.config = config;
        // Eight is added on every call that leaves the slot enabled, so configuring the same slot
        // twice counts it twice in length.
        if (s.enabled) {
            this.length = (short) (this.length + 8);
        }
    }
}
