/*
 * Configures a GNSS receiver over a Bluetooth link. It builds binary configuration messages from
 * the shared ReceiverSettings, encodes each into the connection buffer and flushes it.
 * performStartup drives the main path: it fetches session state, then processResponse detects the
 * firmware, copies mode bits into the settings through reset(), and handles the base, rover and
 * moving-base handoff cases. Otherwise processResponse walks a fixed sequence of configuration
 * sends and checks the cancelled flag between steps. Most senders batch key/value fields in a
 * FieldListMessage whose keys are offset by the settings' portMode. State is shared through the
 * settings object, the session builder's owner, and the mode and flags fields taken from the
 * device response.
 */
package app.config;

import android.content.Context;

import app.bluetooth.BluetoothConnection;
import app.gnss.AxisPair;
import app.gnss.ConfigPacket;
import app.gnss.DeviceInfo;
import app.gnss.FieldListMessage;
import app.gnss.ImuConfig;
import app.gnss.Int4Packet;
import app.gnss.NameList;
import app.gnss.ResetMessage;
import app.gnss.SerialConfig;
import app.gnss.SessionMessage;
import app.gnss.StatePacket;
import app.gnss.TimeStatus;

/**
 * Implements the UbxDevice hooks with key-based configuration batches; every send casts the
 * connection to BluetoothConnection, encodes into its buffer, then flushes.
 */
public class NavSession extends UbxDevice {
    /**
     * Copied from the response's flagsC in processResponse; bits 2 and 4 there turn on MSM and
     * iono output, and any value above 0 triggers reloadPreferences.
     */
    public byte flags;

    public NavSession(ReceiverSettings settings, BluetoothConnection connection) {
        super(settings, connection);
    }

    @Override // app.config.UbxDevice
    public final byte getFlags() {
        return this.flags;
    }

    @Override // app.config.UbxDevice
    public final void sendPacket(StatePacket pkt) {
        // encode(..., false) followed by flush(true) is the write pattern for one-way sends here;
        // encode(..., true) with flush(false) appears only where awaitPacket follows to collect a
        // reply.
        pkt.encode(((BluetoothConnection) this.connection).buffer, false);
        ((BluetoothConnection) this.connection).flush(true);
    }

    @Override // app.config.UbxDevice
    public final int computeState(int param, boolean save) {
        return this.session.sendFixMessage(param, save);
    }

    @Override // app.config.UbxDevice
    public final void sendMode(int mode) {
        UbxMessageBuilder msgBuilder = this.session;
        // Nothing is sent while the session builder is disabled; the message goes to the builder's
        // own device rather than this.connection.
        if (msgBuilder.enabled) {
            msgBuilder.buildConfigMessage(mode).encode(((BluetoothConnection) msgBuilder.device).buffer, false);
            ((BluetoothConnection) msgBuilder.device).flush(true);
        }
    }

    @Override // app.config.UbxDevice
    public final void sendNavConfig2() {
        UbxMessageBuilder msgBuilder = this.session;
        ReceiverSettings settings = (ReceiverSettings) msgBuilder.owner;
        // Sent only when flagE is set, which reset() derives from mode bit 64.
        if (settings.connState.flagE) {
            Int4Packet pkt = new Int4Packet();
            pkt.mode = 2;
            pkt.values = new int[4];
            pkt.extra = new int[4];
            // The four slots in values and the four in extra are filled in a fixed order, so the
            // receiving end depends on this order.
            pkt.msgClass = (byte) -78;
            pkt.length = 33;
            pkt.values[0] = settings.msgMasks.navMask;
            pkt.values[1] = settings.msgMasks.rtcmMask;
            pkt.values[2] = settings.msgMasks.nmeaMask;
            pkt.values[3] = settings.msgMasks.ubxMask;
            pkt.extra[0] = settings.msgMasks.satMask;
            pkt.extra[1] = settings.msgMasks.timeMask;
            pkt.extra[2] = settings.msgMasks.hpMask;
            pkt.extra[3] = settings.msgMasks.attMask;
            pkt.encode(((BluetoothConnection) msgBuilder.device).buffer, false);
            ((BluetoothConnection) msgBuilder.device).flush(true);
        }
    }

    @Override // app.config.UbxDevice
    public void queryDeviceInfo() {
        ReceiverSettings rs = (ReceiverSettings) this.settings;
        rs.msgMasks.rateToCount(rs.msgMasks.sbasRate);
        FieldListMessage batch = new FieldListMessage(0);
        // Each key is a base ID plus portMode, so the rate is written for the port selected in
        // settings; for example portMode 1 adds 1 to every key.
        int f1 = 546374308 + rs.portMode;
        // The first field takes its value from effectiveRate, unlike the four that follow, which
        // go through rateToCount.
        batch.addByteField(rs.msgMasks.effectiveRate(), f1);
        rs.msgMasks.effectiveRate();
        int f2 = 546374193 + rs.portMode;
        batch.addByteField(rs.msgMasks.rateToCount(rs.msgMasks.galileoRate), f2);
        rs.msgMasks.rateToCount(rs.msgMasks.galileoRate);
        int f3 = 546373703 + rs.portMode;
        batch.addByteField(rs.msgMasks.rateToCount(rs.msgMasks.beidouRate), f3);
        rs.msgMasks.rateToCount(rs.msgMasks.beidouRate);
        int f4 = 546374008 + rs.portMode;
        batch.addByteField(rs.msgMasks.rateToCount(rs.msgMasks.sbasRate), f4);
        rs.msgMasks.rateToCount(rs.msgMasks.sbasRate);
        int f5 = 546373683 + rs.portMode;
        batch.addByteField(rs.msgMasks.rateToCount(rs.msgMasks.nmeaGgaRate), f5);
        rs.msgMasks.rateToCount(rs.msgMasks.nmeaGgaRate);
        // All five fields leave in one batch and one flush.
        batch.encode(((BluetoothConnection) this.connection).buffer, false);
        ((BluetoothConnection) this.connection).flush(true);
    }

    @Override // app.config.UbxDevice
    public void applyVersionRate(boolean powerSave, boolean power, String version) {
        // The comparison is lexicographic, so "2.10.0" sorts before "2.5.0" and takes this older
        // path; any version starting with BETA also takes it. The older path sends a single
        // sendNavConfig with stage byte 0.
        if (version.compareTo("2.5.0") < 0 || version.indexOf("BETA") == 0) {
            this.session.sendNavConfig(powerSave, power, (byte) 0);
            return;
        }
        // Newer firmware gets stage 1, then the config sequence only in power-save mode, then
        // stage 2, with a 100 ms pause before the sequence and another before stage 2.
        this.session.sendNavConfig(powerSave, power, (byte) 1);
        BluetoothConnection.sleep(100);
        if (powerSave) {
            runConfigSequence();
        }
        BluetoothConnection.sleep(100);
        this.session.sendNavConfig(powerSave, power, (byte) 2);
    }

    @Override // app.config.UbxDevice
    public int sendGnssConfig() {
        // A base result of 2 is passed back unchanged; every other base result is replaced by 0.
        int rc = super.sendGnssConfig();
        if (rc == 2) {
            return rc;
        }
        ReceiverSettings rs = (ReceiverSettings) this.settings;
        // Extra fields go out only when firmware detection set rwsOverride, and the third field
        // also needs rtkFlag. The first two keys both carry the ntripOn value.
        if (rs.rwsOverride) {
            FieldListMessage batch = new FieldListMessage(0);
            batch.addByteField(rs.ntripOn ? (byte) 1 : (byte) 0, 271646752);
            batch.addByteField(rs.ntripOn ? (byte) 1 : (byte) 0, 271646725);
            if (rs.rtkFlag) {
                batch.addByteField(rs.beidouGeoEnabled ? (byte) 1 : (byte) 0, 271843348);
            }
            batch.encode(((BluetoothConnection) this.connection).buffer, false);
            ((BluetoothConnection) this.connection).flush(true);
            return 0;
        }
        return 0;
    }

    @Override // app.config.UbxDevice
    public void setNavSatRate(boolean power) {
        super.setNavSatRate(power);
        // The rate stays 0 when power is off; when power is on it is whatever rateToCount returns
        // for the code -1.
        byte rate = 0;
        if (power) {
            rate = ((ReceiverSettings) this.settings).msgMasks.rateToCount((byte) -1);
        }
        // Sent after the base class has done its own rate update.
        sendCfgMessage((byte) 1, (byte) 67, rate);
        String.format("changeNavSigRate=%d %d", Integer.valueOf(rate), 1);
    }

    @Override // app.config.UbxDevice
    public int sendUbxPortCfg(int port, boolean updated) {
        // With no connection nothing is sent. The result is 0 either way, and the port and updated
        // arguments are not read.
        if (this.connection != null) {
            FieldListMessage batch = new FieldListMessage(0);
            ReceiverSettings rs = (ReceiverSettings) this.settings;
            // The flag is 1 when any of the low 13 bits of navMask or satMask is set; for example
            // navMask 8192 alone gives 0, because that bit lies outside 8191.
            int active = ((rs.msgMasks.navMask & 8191) > 0 || (rs.msgMasks.satMask & 8191) > 0) ? 1 : 0;
            // portMode is shifted left 17 bits to choose the key range; portMode 1 adds 131072 to
            // each of the six keys below.
            int idx = 0 + (((ReceiverSettings) this.settings).portMode << 17);
            batch.addByteField((byte) 1, 275906561 + idx);
            batch.addByteField((byte) active, 275906562 + idx);
            batch.addByteField((byte) 0, 275906564 + idx);
            batch.addByteField((byte) 1, 275841025 + idx);
            batch.addByteField((byte) 1, 275841026 + idx);
            batch.addByteField((byte) 1, 275841028 + idx);
            // This block uses fixed keys and is skipped when flagC (mode bit 32) is set. ext and
            // eph become 1 only while usbExtActive is true and their masks are nonzero; 81920
            // covers the bits with values 16384 and 65536.
            if (!rs.connState.flagC) {
                int ext = ((rs.msgMasks.miscMask & 81920) == 0 || !rs.usbExtActive) ? 0 : 1;
                int eph = (rs.msgMasks.ephMask == 0 || !rs.usbExtActive) ? 0 : 1;
                batch.addByteField((byte) 0, 276168705);
                batch.addByteField((byte) eph, 276168706);
                batch.addByteField((byte) ext, 276168708);
                batch.addByteField((byte) 1, 276103169);
                batch.addByteField((byte) 1, 276103170);
                batch.addByteField((byte) 1, 276103172);
            }
            // Serial port B settings are written when either the USB extension or the TCP route is
            // active; the baud rate goes in a wider int-pair field.
            if (rs.usbExtActive || rs.tcpRouteActive) {
                batch.addIntPairField(1079181313, rs.serialPortB.baudRate);
                batch.addByteField(rs.serialPortB.stopBit, 542310402);
                batch.addByteField(rs.serialPortB.dataBits, 542310403);
                batch.addByteField(rs.serialPortB.parity, 542310404);
            }
            batch.encode(((BluetoothConnection) this.connection).buffer, false);
            ((BluetoothConnection) this.connection).flush(true);
            return 0;
        }
        return 0;
    }

    @Override // app.config.UbxDevice
    public final void reset() {
        ReceiverSettings rs = (ReceiverSettings) this.settings;
        // Mode bits: 1 keeps the moving-base role, 2 keeps pendingA for an NTRIP client, and 4
        // keeps pendingB and sets flagA. Bits 8, 16, 32 and 64 map to sdCardReady, flagD, flagC and
        // flagE.
        if ((this.mode & 2) == 0 && rs.gnssState.isNtripClient() && rs.connState.pendingA) {
            // These steps only clear flags when the matching bit is absent, so a set bit never
            // turns them on; flagA below is assigned outright instead.
            rs.connState.pendingA = false;
        }
        if ((this.mode & 4) == 0 && rs.connState.pendingB) {
            rs.connState.pendingB = false;
        }
        if ((this.mode & 1) == 0 && rs.gnssState.movingBaseRole > 0) {
            rs.gnssState.movingBaseRole = 0;
        }
        // Session mode bits mirrored into the connection state
        rs.connState.flagA = (this.mode & 4) > 0;
        rs.connState.sdCardReady = (this.mode & 8) > 0;
        rs.connState.flagD = (this.mode & 16) > 0;
        rs.connState.flagC = (this.mode & 32) > 0;
        // flagC forces movingBaseRole to 64 even after the clear above, so when bit 32 is set the
        // role is never left at 0.
        if (rs.connState.flagC) {
            rs.gnssState.movingBaseRole = 64;
        }
        rs.connState.flagE = (this.mode & 64) > 0;
    }

    /**
     * Sends nothing, so a commit request has no effect on this device.
     */
    @Override // app.config.UbxDevice
    public void sendCommitConfig() {
    }

    @Override // app.config.UbxDevice
    public void onConfigured() {
        // Order: port and power state with the nav rate messages first, then the signal and timing
        // batch, then the message mask computed from the current settings.
        addPowerState();
        addSigState();
        sendMode(((ReceiverSettings) this.settings).computeMsgMask());
    }

    @Override // app.config.UbxDevice
    public void onScreenStateChanged(boolean enable, boolean config) {
        ReceiverSettings rs = (ReceiverSettings) this.settings;
        // Applies only when msgRateScreenOff is set and the receiver is in mode 0 or is an NTRIP
        // client. Enabling restores the normal PVT rate. Disabling sends the value 20 through
        // sendCfgMessage for class 1, id 7.
        if (rs.msgRateScreenOff && (rs.gnssState.mode == 0 || rs.gnssState.isNtripClient())) {
            if (enable) {
                setNavPvtRate(true);
                return;
            }
            sendCfgMessage((byte) 1, (byte) 7, 20);
            String.format("changeNavPvtRate=%d %d", 20, 1);
        }
    }

    @Override // app.config.UbxDevice
    public final void resetState() {
        ReceiverSettings rs = (ReceiverSettings) this.settings;
        // The NMEA and four RTCM rates are cleared before everything is re-sent, so those outputs
        // come back disabled.
        rs.msgMasks.nmeaRmcRate = (byte) 0;
        rs.msgMasks.nmeaGsaRate = (byte) 0;
        rs.msgMasks.nmeaGsvRate = (byte) 0;
        rs.msgMasks.nmeaGllRate = (byte) 0;
        rs.msgMasks.nmeaVtgRate = (byte) 0;
        rs.msgMasks.rtcmRate1 = (byte) 0;
        rs.msgMasks.rtcmRate2 = (byte) 0;
        rs.msgMasks.rtcmRate3 = (byte) 0;
        rs.msgMasks.rtcmRate4 = (byte) 0;
        if (rs.gnssState.srvHost.equals("0.0.0.0") || rs.gnssState.p2pEnabled) {
            rs.setMode(6, rs.gnssState.p2pEnabled);
        } else {
            rs.setMode(2, false);
        }
        // After the mode change, nav config, PVT rate and rate settings are re-sent, then
        // onConfigured and sendNavConfig2, in that order.
        sendNavConfig();
        setNavPvtRate(true);
        sendRateSettings();
        onConfigured();
        sendNavConfig2();
    }

    /**
     * Sends a poll and waits up to 500 ms for the reply to fill the same message object. Returns 3
     * as soon as any entry's major value is 3 (labelled SHORT). A timeout, an empty list or no
     * such entry returns 0.
     */
    public int pollStatus() {
        FieldListMessage pkt = new FieldListMessage(1);
        pkt.encode(((BluetoothConnection) this.connection).buffer, true);
        ((BluetoothConnection) this.connection).flush(false);
        boolean received = ((BluetoothConnection) this.connection).awaitPacket(pkt, 500);
        Boolean.toString(received);
        FieldListMessage resp = pkt;
        // On timeout resp becomes null and the loop is skipped.
        if (!received) {
            resp = null;
        }
        if (resp != null) {
            resp.fields.size();
            for (int i = 0; i < resp.fields.size(); i++) {
                AxisPair pr = (AxisPair) resp.fields.get(i);
                String str1 = "";
                // Major values outside 0 to 4 leave the label empty.
                switch (pr.major) {
                    case 0:
                        str1 = "INIT";
                        break;
                    case 1:
                        str1 = "DONTKNOW";
                        break;
                    case 2:
                        str1 = "OK";
                        break;
                    case 3:
                        str1 = "SHORT";
                        break;
                    case 4:
                        str1 = "OPEN";
                        break;
                }
                String str2 = "";
                byte b = pr.minor;
                if (b == 0) {
                    str2 = "OFF";
                } else if (b == 1) {
                    str2 = "ON";
                }
                String.format("status = %s power", str1, str2);
                // The first SHORT entry returns 3; processResponse passes any result above 0
                // straight back to its caller.
                if (((AxisPair) resp.fields.get(i)).major == 3) {
                    return 3;
                }
            }
        }
        return 0;
    }

    public final void updateRate() {
        // A nav rate of 0 leaves every setting untouched and sends nothing.
        short rate = readNavRate();
        if (rate != 0) {
            ReceiverSettings rs = (ReceiverSettings) this.settings;
            // The same rate becomes both measureRate and msgMasks.rateBase.
            rs.measureRate = rate;
            rs.msgMasks.rateBase = rate;
            // gpsRate is -1 when the value-2 bit of gnssState.mode is set (modes 2 and 6, for
            // example), else 1.
            if ((rs.gnssState.mode & 2) > 0) {
                rs.msgMasks.gpsRate = (byte) -1;
            } else {
                rs.msgMasks.gpsRate = (byte) 1;
            }
            // Both rates are re-sent after the settings change; the sat rate follows the ready
            // flag.
            setNavPvtRate(true);
            setNavSatRate(this.ready);
        }
    }

    @Override // app.config.UbxDevice
    public void sendClear() {
        FieldListMessage msg = new FieldListMessage(0);
        // Writes 0 to one portMode-offset key; processResponse zeroes the same key in its larger
        // batch, and addSigState writes it as well.
        msg.addByteField((byte) 0, 546373768 + ((ReceiverSettings) this.settings).portMode);
        msg.encode(((BluetoothConnection) this.connection).buffer, false);
        ((BluetoothConnection) this.connection).flush(true);
    }

    /**
     * Returns 5 when firmware detection fails. Returns 4 when the response hands off to a server,
     * client or moving-base setup, or when flags or device info end setup early. Returns 2 on
     * cancellation between steps, 6 for a moving-base role left set without mode bit 1, and
     * pollStatus's nonzero code. Otherwise it returns 0 after the full send sequence.
     */
    public final int processResponse(SerialConfig response, GpsService handler) {
        ReceiverSettings rs = (ReceiverSettings) this.settings;
        // portMode must be set before detection and before any keyed batch, since the keys are
        // offset by it.
        rs.portMode = response.protocol;
        if (!detectFirmware()) {
            return 5;
        }
        // mode and flags must be in place before reset(), which reads mode.
        this.mode = response.flagsB;
        this.flags = response.flagsC;
        // flagD is saved before reset() changes it, so that a change can trigger reloadPreferences
        // below.
        boolean blePairing = rs.connState.flagD;
        reset();
        if ((this.flags & 2) > 0) {
            rs.msgMasks.msmEnabled = true;
        }
        if ((this.flags & 4) > 0) {
            rs.msgMasks.ionoEnabled = true;
        }
        // A reload happens when flagD flipped or flags is above 0; for example flags 2 both
        // enables MSM and reloads.
        if (blePairing != rs.connState.flagD || this.flags > 0) {
            rs.reloadPreferences();
        }
        // Bit 2 or 4 of flagsA fetches session credentials, switches the owner to server or client
        // mode, and returns 4 without running the normal sequence.
        if ((response.flagsA & 2) != 0 || (response.flagsA & 4) != 0) {
            ReceiverSettings owner = (ReceiverSettings) this.session.owner;
            // Bit 2 of the old outputFlags is kept here, because the mode switch below may
            // overwrite outputFlags; it is OR-ed back afterwards.
            int outputFlag = (owner.outputFlags & 2) != 0 ? 2 : 0;
            SessionMessage msg2 = new SessionMessage();
            msg2.encode(((BluetoothConnection) this.session.device).buffer, true);
            ((BluetoothConnection) this.session.device).flush(false);
            BluetoothConnection conn = (BluetoothConnection) this.session.device;
            SessionMessage msg3;
            if (conn != null) {
                msg3 = new SessionMessage();
                // Waits up to 2 s. A timeout or a null device leaves msg3 null, and then only the
                // mode fields change.
                if (!conn.awaitPacket(msg3, 2000)) {
                    msg3 = null;
                }
            } else {
                msg3 = null;
            }
            if (msg3 != null) {
                // The byte arrays become strings in the platform default charset and are trimmed,
                // which strips trailing NUL and space padding.
                owner.connState.wifi.lineOne = new String(msg3.key).trim();
            }
            // Bit 2 takes priority over bit 4. Bit 128 upgrades mode 2 to 6 with outputFlags 16
            // and sets p2pEnabled. This branch fills srvHost and srvMountpoint, while the bit 4
            // branch fills host and mountpoint.
            if ((response.flagsA & 2) > 0) {
                owner.gnssState.mode = 2;
                if ((response.flagsA & 128) > 0) {
                    owner.gnssState.mode = 6;
                    owner.outputFlags = 16;
                }
                owner.gnssState.p2pEnabled = (response.flagsA & 128) > 0;
                if (msg3 != null) {
                    owner.gnssState.srvHost = new String(msg3.name).trim();
                    owner.gnssState.srvMountpoint = new String(msg3.token).trim();
                }
            } else if ((response.flagsA & 4) > 0) {
                owner.gnssState.mode = 1;
                owner.outputFlags = 0;
                owner.gnssState.p2pEnabled = false;
                if (msg3 != null) {
                    owner.gnssState.host = new String(msg3.name).trim();
                    owner.gnssState.mountpoint = new String(msg3.token).trim();
                }
            }
            // pendingA is set in both branches, then the saved bit is restored; for example old
            // outputFlags 2 with bit 128 ends as 16 | 2 = 18.
            owner.connState.pendingA = true;
            owner.outputFlags |= outputFlag;
            updateRate();
            return 4;
        }
        // Bits 8, 16 or 32 of flagsA start a moving-base handoff; alt marks bit 32.
        if ((response.flagsA & 8) != 0 || (response.flagsA & 16) != 0 || (response.flagsA & 32) != 0) {
            boolean alt = (response.flagsA & 32) != 0;
            ReceiverSettings rs2 = (ReceiverSettings) this.session.owner;
            // movingBaseRole first takes the raw flagsA and is then overwritten below with 32 or
            // 8.
            rs2.gnssState.movingBaseRole = response.flagsA;
            rs2.connState.pendingA = false;
            // &= -7 clears the value-2 and value-4 bits, and without alt &= -8 also clears bit 0.
            // For example mode 7 becomes 1 with alt and 0 otherwise.
            rs2.gnssState.mode &= -7;
            if (!alt) {
                rs2.gnssState.mode &= -8;
            }
            rs2.gnssState.movingBaseRole = alt ? 32 : 8;
            this.session.sendFixMessage(8, true);
            updateRate();
            return 4;
        }
        // A flags value above 1 stops here, after the MSM and iono flags were applied.
        if (this.flags > 1) {
            return 4;
        }
        DeviceInfo deviceInfo = (DeviceInfo) this.session.deviceState;
        // Bit 0 of the cached device info count also ends setup early with 4.
        if (deviceInfo != null && (deviceInfo.count & 1) > 0) {
            return 4;
        }
        if (this.session.enabled) {
            computeState(0, true);
        }
        if (this.cancelled) {
            return 2;
        }
        // reset() already clears the role when mode bit 1 is absent, unless flagC set it to 64, so
        // this return of 6 covers that case.
        if ((this.mode & 1) == 0 && rs.gnssState.movingBaseRole != 0) {
            return 6;
        }
        // Zeroes six portMode-offset rates before the staged configuration starts.
        FieldListMessage msg4 = new FieldListMessage(0);
        msg4.addByteField((byte) 0, 546374248 + rs.portMode);
        msg4.addByteField((byte) 0, 546373768 + rs.portMode);
        msg4.addByteField((byte) 0, 546374308 + rs.portMode);
        msg4.addByteField((byte) 0, 546373638 + rs.portMode);
        msg4.addByteField((byte) 0, 546373653 + rs.portMode);
        msg4.addByteField((byte) 0, 546374193 + rs.portMode);
        msg4.encode(((BluetoothConnection) this.connection).buffer, false);
        ((BluetoothConnection) this.connection).flush(true);
        // From here on each step is followed by a cancelled check, so cancellation stops between
        // sends; steps already sent are not undone.
        setNavSatRate(this.ready);
        if (this.cancelled) {
            return 2;
        }
        FieldListMessage msg5 = new FieldListMessage(0);
        msg5.addByteField((byte) 1, 279117871);
        msg5.addByteField((byte) 1, 279117870);
        msg5.addByteField((byte) 1, 279117875);
        msg5.encode(((BluetoothConnection) this.connection).buffer, false);
        ((BluetoothConnection) this.connection).flush(true);
        if (this.cancelled) {
            return 2;
        }
        sendRateSettings();
        if (this.cancelled) {
            return 2;
        }
        sendGnssConfig();
        if (this.cancelled) {
            return 2;
        }
        sendNavRate();
        if (this.cancelled) {
            return 2;
        }
        sendNavConfig();
        if (this.cancelled) {
            return 2;
        }
        // A pollStatus result above 0 (3 in the shown code) aborts before the final steps.
        int rc = pollStatus();
        if (rc > 0) {
            return rc;
        }
        if (this.cancelled) {
            return 2;
        }
        sendNavConfig2();
        // With assistedGnss set, the command sequence runs using the BLE pairing flag.
        if (rs.assistedGnss) {
            runCommandSequence(handler, rs.pairedIsBle);
        }
        if (this.cancelled) {
            return 2;
        }
        // The handler receives -2 before the final rate, port and info sends.
        handler.handleStatusCode(-2);
        setNavPvtRate(true);
        // These tests cover the low 16 bits, wider than the 13-bit test inside sendUbxPortCfg;
        // that method does not read the arguments passed here.
        boolean navActive = (rs.msgMasks.navMask & 65535) > 0;
        boolean satActive = (rs.msgMasks.satMask & 65535) > 0;
        sendUbxPortCfg(2000, navActive || satActive);
        if (this.cancelled) {
            return 2;
        }
        queryDeviceInfo();
        if (this.cancelled) {
            return 2;
        }
        onConfigured();
        return 0;
    }

    /**
     * Appends UBX rate fields for the port at offset to the caller's batch, sends it, then sends a
     * separate reference packet. addPowerState can call this twice with one batch, so the second
     * call encodes the fields from the first call again along with its own.
     */
    public final void addNavMessages(int offset, FieldListMessage batch) {
        ReceiverSettings rs = (ReceiverSettings) this.settings;
        batch.addByteField(rs.msgMasks.rateToCount(rs.msgMasks.ubxTimeRate), 546374333 + offset);
        // The att and misc rates are left out when firmware detection set sbasFlag.
        if (!rs.sbasFlag) {
            batch.addByteField(rs.msgMasks.rateToCount(rs.msgMasks.ubxAttRate), 546374398 + offset);
            batch.addByteField(rs.msgMasks.rateToCount(rs.msgMasks.ubxMiscRate), 546374529 + offset);
        }
        // The status rate is forced to 0 when srvRtcmType is 1.
        batch.addByteField(rs.gnssState.srvRtcmType != 1 ? rs.msgMasks.rateToCount(rs.msgMasks.ubxStatusRate) : (byte) 0, 546374403 + offset);
        // Each per-constellation PVT and HP rate is nonzero only when that constellation is
        // enabled and srvRtcmType is 0; the first entry of each group depends on gnssEnabled.
        byte gpsRate7 = (!rs.gnssEnabled || rs.gnssState.srvRtcmType != 0) ? (byte) 0 : rs.msgMasks.rateToCount(rs.msgMasks.ubxPvtRate);
        byte bds_pvt = (!rs.beidouEnabled || rs.gnssState.srvRtcmType != 0) ? (byte) 0 : rs.msgMasks.rateToCount(rs.msgMasks.ubxPvtRate);
        byte glo_pvt = (!rs.glonassEnabled || rs.gnssState.srvRtcmType != 0) ? (byte) 0 : rs.msgMasks.rateToCount(rs.msgMasks.ubxPvtRate);
        byte gal_pvt = (!rs.galileoEnabled || rs.gnssState.srvRtcmType != 0) ? (byte) 0 : rs.msgMasks.rateToCount(rs.msgMasks.ubxPvtRate);
        batch.addByteField(gpsRate7, 546374348 + offset);
        batch.addByteField(gal_pvt, 546374424 + offset);
        batch.addByteField(bds_pvt, 546374358 + offset);
        batch.addByteField(glo_pvt, 546374353 + offset);
        byte gpsRate6 = (!rs.gnssEnabled || rs.gnssState.srvRtcmType != 0) ? (byte) 0 : rs.msgMasks.rateToCount(rs.msgMasks.ubxHpRate);
        byte bds_hp = (!rs.beidouEnabled || rs.gnssState.srvRtcmType != 0) ? (byte) 0 : rs.msgMasks.rateToCount(rs.msgMasks.ubxHpRate);
        byte glo_hp = (!rs.glonassEnabled || rs.gnssState.srvRtcmType != 0) ? (byte) 0 : rs.msgMasks.rateToCount(rs.msgMasks.ubxHpRate);
        byte gal_hp = (!rs.galileoEnabled || rs.gnssState.srvRtcmType != 0) ? (byte) 0 : rs.msgMasks.rateToCount(rs.msgMasks.ubxHpRate);
        batch.addByteField(gpsRate6, 546374494 + offset);
        batch.addByteField(gal_hp, 546374504 + offset);
        batch.addByteField(bds_hp, 546374509 + offset);
        batch.addByteField(glo_hp, 546374499 + offset);
        batch.encode(((BluetoothConnection) this.connection).buffer, false);
        rs.msgMasks.rateToCount(rs.msgMasks.ubxAttRate);
        rs.msgMasks.rateToCount(rs.msgMasks.ubxMiscRate);
        ((BluetoothConnection) this.connection).flush(true);
        // The second packet lists up to five message codes in keyA, with keyB all ones; enabled is
        // true only when at least one code was filled.
        ConfigPacket ref = new ConfigPacket();
        ref.enabled = false;
        ref.keyA = new byte[32];
        ref.keyB = new byte[32];
        ref.msgClass = (byte) -77;
        ref.length = 66;
        // Both arrays are filled before the switch, so unused keyA slots stay 0.
        for (int i = 0; i < 32; i++) {
            ref.keyA[i] = 0;
            ref.keyB[i] = 1;
        }
        boolean z1 = false;
        int count = 0;
        // Type 1 writes codes 4 and 12 for enabled gnss and GLONASS, and type 2 writes up to five
        // codes. Codes are packed from index 0: type 2 with only GLONASS and BeiDou enabled gives
        // keyA 85, 125, 0 and so on, with count 2. Any other type leaves count 0 and enabled
        // false.
        switch (rs.gnssState.srvRtcmType) {
            case 1:
                if (rs.gnssEnabled) {
                    ref.keyA[0] = 4;
                    count = 0 + 1;
                }
                if (rs.glonassEnabled) {
                    int count2 = count + 1;
                    ref.keyA[count] = 12;
                    count = count2;
                    break;
                }
                break;
            case 2:
                if (rs.gnssEnabled) {
                    ref.keyA[0] = 75;
                    count = 0 + 1;
                }
                if (rs.glonassEnabled) {
                    int count3 = count + 1;
                    ref.keyA[count] = 85;
                    count = count3;
                }
                if (rs.galileoEnabled) {
                    int count4 = count + 1;
                    ref.keyA[count] = 95;
                    count = count4;
                }
                if (rs.gpsEnabled) {
                    int count5 = count + 1;
                    ref.keyA[count] = 115;
                    count = count5;
                }
                if (rs.beidouEnabled) {
                    int count6 = count + 1;
                    ref.keyA[count] = 125;
                    count = count6;
                    break;
                }
                break;
        }
        if (count > 0) {
            z1 = true;
        }
        ref.enabled = z1;
        ref.encode(((BluetoothConnection) this.connection).buffer, false);
        ((BluetoothConnection) this.connection).flush(true);
        Byte.toString(rs.msgMasks.rateToCount(rs.msgMasks.ubxTimeRate));
    }

    @Override // app.config.UbxDevice
    public void sendNavConfig() {
        super.sendNavConfig();
        // This extra batch is sent only when the USB extension is active and flagC is clear; its
        // keys are fixed, not offset by portMode.
        if (((ReceiverSettings) this.settings).usbExtActive && !((ReceiverSettings) this.settings).connState.flagC) {
            MessageRateConfig rs = ((ReceiverSettings) this.settings).msgMasks;
            FieldListMessage batch = new FieldListMessage(0);
            batch.addByteField(rs.rateToCount(rs.ubxNavRate), 546373830);
            batch.addByteField(rs.rateToCount(rs.rtcmRate6), 546373805);
            batch.addByteField(rs.rateToCount(rs.rtcmRate7), 546373825);
            batch.addByteField(rs.rateToCount(rs.ubxRawRate), 546373835);
            batch.addByteField(rs.rateToCount(rs.rtcmRate5), 546373820);
            batch.addByteField(rs.rateToCount(rs.ubxSfrbxRate), 546373810);
            batch.addByteField(rs.rateToCount(rs.ubxObsRate), 546373815);
            batch.addByteField(rs.rateToCount(rs.ubxEphRate), 546373845);
            batch.addByteField(rs.rateToCount(rs.ubxIonRate), 546373850);
            batch.encode(((BluetoothConnection) this.connection).buffer, false);
            ((BluetoothConnection) this.connection).flush(true);
        }
    }

    @Override // app.config.UbxDevice
    public void sendEnable(boolean power) {
        FieldListMessage batch = new FieldListMessage(0);
        // Power off writes 0; power on writes the count for qzssRate, on the same portMode-offset
        // key.
        if (!power) {
            batch.addByteField((byte) 0, 546373773 + ((ReceiverSettings) this.settings).portMode);
        } else {
            batch.addByteField(((ReceiverSettings) this.settings).msgMasks.rateToCount(((ReceiverSettings) this.settings).msgMasks.qzssRate), 546373773 + ((ReceiverSettings) this.settings).portMode);
        }
        if (power) {
            ((ReceiverSettings) this.settings).msgMasks.rateToCount(((ReceiverSettings) this.settings).msgMasks.qzssRate);
        }
        batch.encode(((BluetoothConnection) this.connection).buffer, false);
        ((BluetoothConnection) this.connection).flush(true);
    }

    /**
     * The first field is 1 in NTRIP server or rover-flag mode; its port-shifted key is the same
     * one sendUbxPortCfg writes 0 to.
     */
    public void addPowerState() {
        FieldListMessage batch = new FieldListMessage(0);
        ReceiverSettings rs = (ReceiverSettings) this.settings;
        batch.addByteField((rs.gnssState.isNtripServer() || rs.gnssState.isRoverFlag()) ? (byte) 1 : (byte) 0, 275906564 + (((ReceiverSettings) this.settings).portMode << 17));
        // Nav messages go out for the current port, and again with offset 2 when misc mask bits
        // 16384 or 65536 are set and the USB extension is active.
        addNavMessages(rs.portMode, batch);
        if (((rs.msgMasks.miscMask & 81920) != 0) && rs.usbExtActive) {
            addNavMessages(2, batch);
        }
        // Mode bit 1, which reset() treats as keeping the moving-base role, also sends a
        // TimeStatus built from the moving-base settings; the initial rate and flagsA are
        // overwritten below.
        if ((this.mode & 1) > 0) {
            UbxMessageBuilder sessBuilder = this.session;
            TimeStatus msg = new TimeStatus();
            msg.rate = (byte) 1;
            msg.timestamp = 0;
            msg.flagsA = (byte) 0;
            msg.flagsB = (byte) 0;
            msg.flagsC = (byte) 0;
            msg.offset = 0;
            msg.length3 = 0;
            msg.msgClass = (byte) -82;
            msg.length = 16;
            ReceiverSettings rs2 = (ReceiverSettings) sessBuilder.owner;
            // Only the low 8 bits of movingBaseRole fit in the channel byte; a role of 64 stays
            // 64.
            msg.channel = (byte) (rs2.gnssState.movingBaseRole & 255);
            msg.rate = rs2.gnssState.movingBaseChannel;
            msg.flagsA = rs2.gnssState.rtcmFlags;
            msg.timestamp = 0;
            msg.flagsB = rs2.msgMasks.rateToCount((byte) -4);
            msg.encode(((BluetoothConnection) sessBuilder.device).buffer, false);
            ((BluetoothConnection) sessBuilder.device).flush(true);
        }
    }

    /**
     * Chooses rtk_mode 1 for survey-in, 2 for an NTRIP server not in survey-in, and 0 otherwise;
     * survey-in wins when both apply.
     */
    public void addSigState() {
        ReceiverSettings settings = (ReceiverSettings) this.settings;
        boolean surveyInOn = settings.gnssState.surveyIn;
        boolean fixedOn = settings.gnssState.isNtripServer() && !surveyInOn;
        int rtk_mode = surveyInOn ? 1 : fixedOn ? 2 : 0;
        FieldListMessage batch = new FieldListMessage(0);
        batch.addByteField((byte) rtk_mode, 537067521);
        int f2 = 546373768 + settings.portMode;
        // The portMode-offset rate is nonzero only during survey-in.
        byte sigRate = surveyInOn ? settings.msgMasks.rateToCount((byte) -1) : (byte) 0;
        batch.addByteField(sigRate, f2);
        if (surveyInOn) {
            batch.addIntPairField(1073938448, settings.gnssState.surveyInMinDur);
            // The accuracy limit is multiplied by 100 before sending; for example 2 becomes 200.
            batch.addIntPairField(1073938449, settings.gnssState.surveyInAccLimit * 100);
        } else if (fixedOn) {
            batch.addByteField((byte) 1, 537067522);
            // Coordinates are rounded to 1e-9 degrees, then split into a whole part in 1e-7
            // degrees and a two-digit remainder. Example: lat 47.123456789 gives 471234567 and 89.
            // Longitude up to 180 gives 1.8e9, which still fits an int. For negative values both
            // parts keep the sign, because / truncates toward zero and % keeps the dividend's sign.
            batch.addIntPairField(1073938441, (int) (Math.round(settings.gnssState.tmodeLat * 1.0E9d) / 100));
            batch.addIntPairField(1073938442, (int) (Math.round(settings.gnssState.tmodeLon * 1.0E9d) / 100));
            // Height uses the same split at 1e-4 scale: 12.3456 gives 1234 and a remainder of 56.
            batch.addIntPairField(1073938443, (int) (Math.round(settings.gnssState.tmodeHeight * 10000.0d) / 100));
            batch.addByteField((byte) (Math.round(settings.gnssState.tmodeLat * 1.0E9d) % 100), 537067532);
            batch.addByteField((byte) (Math.round(settings.gnssState.tmodeLon * 1.0E9d) % 100), 537067533);
            batch.addByteField((byte) (Math.round(settings.gnssState.tmodeHeight * 10000.0d) % 100), 537067534);
        }
        batch.encode(((BluetoothConnection) this.connection).buffer, false);
        ((BluetoothConnection) this.connection).flush(true);
    }

    /**
     * Returns true only when the firmware capabilities are known, and then sets rwsOverride,
     * rtkFlag and sbasFlag. Cached device info with bit 23 set is used first. Otherwise a name
     * list is polled with up to two 1 s waits and its text is searched for a version tag.
     */
    public boolean detectFirmware() {
        if (this.connection == null) {
            return false;
        }
        DeviceInfo deviceInfo = (DeviceInfo) this.session.deviceState;
        if (deviceInfo != null && (deviceInfo.count & 8388608) > 0) {
            ReceiverSettings rs = (ReceiverSettings) this.settings;
            rs.rwsOverride = (deviceInfo.count & 16777216) > 0;
            rs.rtkFlag = (deviceInfo.count & 33554432) > 0;
            rs.sbasFlag = (deviceInfo.count & 67108864) > 0;
            return true;
        }
        NameList dev_key = jp.garmerix.jaltetor.JalteTorLocationService.syncGpsState().nameList; // the status panel shows the reply
        dev_key.encode(((BluetoothConnection) this.connection).buffer, true);
        ((BluetoothConnection) this.connection).flush(false);
        boolean ok = ((BluetoothConnection) this.connection).awaitPacket(dev_key, 1000);
        if (!ok) {
            ok = ((BluetoothConnection) this.connection).awaitPacket(dev_key, 1000);
        }
        if (!ok) {
            return false;
        }
        try {
            // indexOf > 0 means a tag found at index 0 is not accepted.
            if (dev_key.entries.indexOf("FWVER=HPGL1L5 ") > 0) {
                ((ReceiverSettings) this.settings).rwsOverride = true;
                ((ReceiverSettings) this.settings).rtkFlag = true;
                ((ReceiverSettings) this.settings).sbasFlag = true;
                return true;
            }
            int start = dev_key.entries.indexOf("FWVER=HPG ");
            if (start > 0) {
                ReceiverSettings rs2 = (ReceiverSettings) this.settings;
                String str = dev_key.entries;
                // Five characters after the 10-character tag are parsed. For example "FWVER=HPG
                // 1.13 " gives 1.13, which sets rwsOverride (above 1.125) but not rtkFlag (above
                // 1.29). Text too short for that throws, is caught, and yields false.
                int start2 = start + 10;
                rs2.rwsOverride = Float.parseFloat(str.substring(start2, start + 15)) > 1.125d;
                ((ReceiverSettings) this.settings).rtkFlag = Float.parseFloat(dev_key.entries.substring(start2, start + 15)) > 1.29d;
                ((ReceiverSettings) this.settings).sbasFlag = false;
                return true;
            }
        } catch (Exception ex) {
            // unparsable version string: firmware not recognised
        }
        return false;
    }

    /**
     * Resets the input stream, ignoring errors, fetches session state (5 if there is none), then
     * runs processResponse with recording into a fresh 4096-byte buffer. The connection is
     * released and the port config is restored on both normal and exceptional exit. When the
     * session is enabled, sendPortConfig(true) before and sendPortConfig(false) after bracket the
     * whole run.
     */
    @Override // app.config.UbxDevice
    public final int performStartup(Context ctx, GpsService handler) {
        try {
            try {
                ((BluetoothConnection) this.connection).inputStream.reset();
            } catch (Exception e) {
            }
            SerialConfig ref = fetchSessionState();
            if (ref == null) {
                return 5;
            }
            if (this.session.enabled) {
                this.session.sendPortConfig(true);
            }
            ((BluetoothConnection) this.connection).recording = true;
            ((BluetoothConnection) this.connection).recordPos = 0;
            ((BluetoothConnection) this.connection).recordBuf = new byte[4096];
            int rc = processResponse(ref, handler);
            ((BluetoothConnection) this.connection).release();
            if (this.session.enabled) {
                this.session.sendPortConfig(false);
            }
            return rc;
        } catch (Exception th) {
            ((BluetoothConnection) this.connection).release();
            if (this.session.enabled) {
                this.session.sendPortConfig(false);
            }
            throw th;
        }
    }

    @Override // app.config.UbxDevice
    public final void stopTracking() {
        this.session.requestPortMessage(false);
    }

    @Override // app.config.UbxDevice
    public final void resetDevice() {
        sendConfigReset();
    }

    /**
     * Handles modes 1, 2, 4 and 8; any other value sends nothing.
     */
    @Override // app.config.UbxDevice
    public void sendPowerSave(int mode) {
        // Mode 1 sends a reset with mask 0 and reset mode 2, then waits 150 ms.
        if (mode == 1) {
            ResetMessage msg = new ResetMessage();
            msg.resetMask = 0;
            msg.resetMode = 2;
            msg.encode(((BluetoothConnection) this.connection).buffer, false);
            ((BluetoothConnection) this.connection).flush(true);
            BluetoothConnection.sleep(150);
            return;
        }
        if (mode == 2) {
            UbxMessageBuilder msgBuilder = this.session;
            if (msgBuilder.enabled) {
                // Unlike sendMode, this writes the builder message to this.connection rather than
                // to the builder's device.
                msgBuilder.buildConfigMessage(16384).encode(((BluetoothConnection) this.connection).buffer, false);
                ((BluetoothConnection) this.connection).flush(true);
                return;
            }
            return;
        }
        // Mode 4 sends a reset with every mask bit set (-1), waits 1 s, then sends the same
        // builder message as mode 2 if the builder is enabled.
        if (mode == 4) {
            ResetMessage msg3 = new ResetMessage();
            msg3.resetMask = -1;
            msg3.resetMode = 0;
            msg3.encode(((BluetoothConnection) this.connection).buffer, false);
            ((BluetoothConnection) this.connection).flush(true);
            BluetoothConnection.sleep(1000);
            UbxMessageBuilder msgBuilder2 = this.session;
            if (msgBuilder2.enabled) {
                msgBuilder2.buildConfigMessage(16384).encode(((BluetoothConnection) this.connection).buffer, false);
                ((BluetoothConnection) this.connection).flush(true);
                return;
            }
            return;
        }
        // Mode 8 sends an ImuConfig only when the session builder is enabled.
        if (mode == 8) {
            UbxMessageBuilder msgBuilder3 = this.session;
            if (msgBuilder3.enabled) {
                ImuConfig msg5 = new ImuConfig();
                msg5.mode = 3;
                msg5.yOffset = 0;
                msg5.xOffset = 65535;
                msg5.zOffset = 65535;
                msg5.encode(((BluetoothConnection) this.connection).buffer, false);
                ((BluetoothConnection) this.connection).flush(true);
            }
        }
    }
}
