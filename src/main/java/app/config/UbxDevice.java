/*
 * Configures a UBX-protocol GNSS receiver over a Bluetooth connection. Each send method fills a
 * message object from ReceiverSettings, encodes it into the connection's shared ByteBuffer and
 * flushes it. performStartup and runConfigSequence call those senders in a fixed order, with short
 * sleeps between writes to pace the link. The session builder holds whether the extended session
 * is enabled and the last device state; fetchSessionState sets both, and several senders check the
 * enabled flag first. downloadFirmware streams an image from an HTTPS connection to the receiver
 * in checksummed chunks and posts progress to a shared LiveData. Every message is built in place
 * in the one buffer before its flush, so one send must finish before the next begins.
 */
package app.config;

import android.content.Context;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.DownloadStatus;
import app.bluetooth.FirmwareDownloader;
import app.command.CommandSequence;
import app.device.ReceiverDevice;
import app.gnss.ConfigMessage;
import app.gnss.ControlMessage;
import app.gnss.DeviceInfo;
import app.gnss.FileGroup;
import app.gnss.FixedText;
import app.gnss.FlagMessage;
import app.gnss.GnssConfig;
import app.gnss.ImuConfig;
import app.gnss.ModelInfo;
import app.gnss.NameList;
import app.gnss.PortConfig;
import app.gnss.PortConfigMessage;
import app.gnss.RateMessage;
import app.gnss.ResetMessage;
import app.gnss.SerialConfig;
import app.gnss.SetPortMessage;
import app.gnss.ShortPacket;
import app.gnss.SvInfo;
import app.gnss.Packet;
import util.NumberParser;

public class UbxDevice extends ReceiverDevice
{
    /**
     * Last screen state handled by onScreenStateChanged; it starts true, so a first unforced call
     * with true changes nothing.
     */
    public boolean active = true;

    /**
     * The session builder starts disabled with no device state and shares this device; it stays
     * that way until fetchSessionState reads the receiver's flags.
     */
    public UbxDevice(ReceiverSettings settings, BluetoothConnection device) {
        super(settings, device);
        mode = 0;
        ready = true;
        btnConfig = null;
        UbxMessageBuilder builder = new UbxMessageBuilder();
        builder.deviceState = null;
        builder.enabled = false;
        builder.owner = settings;
        builder.device = device;
        session = builder;
    }

    /**
     * The button FlagMessage is created on first use and then reused for every later flush.
     */
    @Override
    public final void flushConfig() {
        if (btnConfig == null) {
            btnConfig = new FlagMessage(1);
        }

        FlagMessage message = btnConfig;
        BluetoothConnection device = (BluetoothConnection) connection;
        // Uses the encode(true) and flush(false) pairing, the same one the request-style senders
        // such as readNavRate and sendConfigReset use.
        message.encode(device.buffer, true);
        device.flush(false);
    }

    /**
     * Does nothing unless the session is enabled; sends a ModelInfo in mode 1 that carries the
     * suffix as its name.
     */
    @Override
    public final void sendButtonSuffix(String suffix) {
        UbxMessageBuilder s = session;
        if (s.enabled) {
            ModelInfo p = new ModelInfo();
            p.name = suffix;
            p.mode = 1;
            String.format("UbxCfgBtnSuffix suffix:%s", suffix);
            p.encode(((BluetoothConnection) s.device).buffer, false);

            ((BluetoothConnection) s.device).flush(true);
        }
    }

    /**
     * Like sendButtonSuffix, but mode 2 with the enabled flag set and no name; it is skipped when
     * the session is disabled.
     */
    @Override
    public final void sendButtonAction() {
        UbxMessageBuilder s = session;
        if (s.enabled) {
            ModelInfo p = new ModelInfo();
            p.enabled = true;
            p.mode = 2;
            p.encode(((BluetoothConnection) s.device).buffer, false);

            ((BluetoothConnection) s.device).flush(true);
        }
    }

    /**
     * Sets output rates for two class-2 message ids. The first rate comes straight from
     * effectiveRate, and the second is galileoRate converted by rateToCount.
     */
    @Override
    public void queryDeviceInfo() {
        ReceiverSettings cfg = (ReceiverSettings)settings;
        byte rate = cfg.msgMasks.effectiveRate();

        // The rate byte is passed as an int, and sendCfgMessage keeps only its low 8 bits.
        sendCfgMessage((byte) 2, (byte) 21, rate);
        Integer.toString(rate);
        MessageRateConfig m = cfg.msgMasks;
        rate = m.rateToCount(m.galileoRate);
        sendCfgMessage((byte) 2, (byte) 19, rate);
        Integer.toString(rate);
    }

    /**
     * Writes three text commands, each copied over the start of the buffer with its own length
     * written, and waits 1.5 s after each. performStartup wraps this call between
     * sendEscapeSequence and sendExitSequence.
     */
    public final void sendDeviceSetup(ByteBuffer buf) {
        String cmd;

        // Rewinding before each put makes each command overwrite the previous one from position 0,
        // so write(len) sends only the new text.
        buf.rewind();
        cmd = String.format("SN,%s\r", "SAMPLE-RECEIVER");

        buf.put(cmd.getBytes());
        ((BluetoothConnection) connection).write(cmd.length(), false);
        BluetoothConnection.sleep(1500);

        buf.rewind();
        cmd = "SU,96\r";
        buf.put(cmd.getBytes());
        ((BluetoothConnection) connection).write(cmd.length(), false);
        BluetoothConnection.sleep(1500);

        buf.rewind();
        cmd = "R,1\r";
        buf.put(cmd.getBytes());
        ((BluetoothConnection) connection).write(cmd.length(), false);
        BluetoothConnection.sleep(1500);
    }

    /**
     * Enters the escape sequence first but does not leave it; the caller is expected to exit or
     * send further text commands. performStartup passes "9600" and then "115K".
     */
    public final void sendBaudRate(ByteBuffer buf, String baudRate) {
        if (connection == null) return;
        sendEscapeSequence(buf);

        buf.rewind();
        String s = String.format("U,%s,N\r", baudRate);
        buf.put(s.getBytes());
        ((BluetoothConnection) connection).write(s.length(), false);
        BluetoothConnection.sleep(150);
    }

    /**
     * Returns 1 after sending and 0 when there is no connection, without waiting for any reply.
     */
    public int sendGnssConfig() {
        int ret = 0;
        if (connection != null) {
            GnssConfig p = new GnssConfig();
            ReceiverSettings cfg = (ReceiverSettings)settings;
            boolean z4 = cfg.isRwsReceiver;
            boolean z3 = cfg.qzssL1s;
            p.constrained = z4;
            p.autoMode = z3;
            // The channel count is 60 for RWS receivers and 32 otherwise. The next line also
            // stores ublox8p in p.enabled, and when that is true it forces 28; for example, an RWS
            // receiver with ublox8p set ends up with 28.
            p.maxChannels = (byte)(z4 ? 60 : 32);
            p.maxChannels = (byte) ((p.enabled = cfg.ublox8p) ? 28 : p.maxChannels);

            // All seven slots, 0 through 6, are cleared first; the seven configureSlot calls below
            // then set each of them from the settings.
            for(int j = 0; j <= 6; j ++) p.slots[j].enabled = false;
            p.length = 4;

            // Each slot gets its system id, two channel numbers, a flag word that is nonzero only
            // when that system is enabled, and the shared sbasFlag. Slot 5 uses a different
            // enabled value from the others.
            p.configureSlot((byte) 0, 8, 16, cfg.gnssEnabled ? 65537 : 0, cfg.sbasFlag);
            p.configureSlot((byte) 5, 3, 3, cfg.gpsEnabled ? 327681 : 0, cfg.sbasFlag);
            p.configureSlot((byte) 1, 1, 3, cfg.sbasEnabled ? 65537 : 0, cfg.sbasFlag);
            p.configureSlot((byte) 6, 8, 14, cfg.glonassEnabled ? 65537 : 0, cfg.sbasFlag);
            p.configureSlot((byte) 2, 4, 8, cfg.galileoEnabled ? 65537 : 0, cfg.sbasFlag);
            p.configureSlot((byte) 3, 8, 16, cfg.beidouEnabled ? 65537 : 0, cfg.sbasFlag);
            p.configureSlot((byte) 4, 0, 8, cfg.imesEnabled ? 65537 : 0, cfg.sbasFlag);
            // Packs three flags into bits 0 to 2 of extraValue; for example, qzssClas and sasAuth
            // set give 1 | 4 = 5.
            byte bit0 = (byte)(cfg.qzssClas ? 1 : 0);
            byte bit1 = (byte)(cfg.qzssMadoca ? 2 : 0);
            byte bit2 = (byte)(cfg.sasAuth ? 4 : 0);

            p.extraValue = (byte)(bit0 | bit1 | bit2);
            p.encode(((BluetoothConnection) connection).buffer, false);
            ((BluetoothConnection) connection).flush(true);
            ret = 1;
        }
        return ret;
    }

    /**
     * Sets the class 1, id 7 output rate. A false argument sends 0, while true converts gpsRate
     * through rateToCount.
     */
    public void setNavPvtRate(boolean enabled) {
        byte count = 0;
        if (enabled) {
            MessageRateConfig m = ((ReceiverSettings)settings).msgMasks;
            count = m.rateToCount(m.gpsRate);
        }

        sendCfgMessage((byte) 1, (byte) 7, count);
        String.format("CMD changeNavPvtRate=%d %d", count, 1);
    }

    /**
     * Sets the class 1, id 53 output rate. True asks rateToCount for the count of rate -1, and
     * false sends 0; callers pass the ready flag or a user flag.
     */
    public void setNavSatRate(boolean z) {
        byte count = 0;
        if (z) {
            MessageRateConfig m = ((ReceiverSettings)settings).msgMasks;
            count = m.rateToCount((byte)-1);
        }
        sendCfgMessage((byte) 1, (byte) 53, count);
        String.format("CMD changeNavSatRate=%d %d", count, 1);
    }

    /**
     * Shared with the session-gated senders; its enabled flag decides whether button, text and
     * recording steps run.
     */
    public final UbxMessageBuilder session;

    public byte mode;
    /**
     * Starts true and is cleared by initialize, after which setNavSatRate(ready) in the startup
     * and config sequences sends 0.
     */
    public boolean ready;
    /**
     * Created lazily by flushConfig and reused afterwards.
     */
    public FlagMessage btnConfig;

    /**
     * Empty hook called first in runConfigSequence; it is not final, so a subclass can override
     * it.
     */
    public void reset() {
    }

    /**
     * Sends the measurement rate from the settings and does nothing without a connection.
     */
    public void sendNavRate() {
        if (connection == null) return;

        RateMessage p = new RateMessage();
        ReceiverSettings cfg = (ReceiverSettings)settings;
        p.measRate = cfg.measureRate;
        p.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);
    }

    /**
     * Packs class, id and the low byte of the rate into a PortConfig; for example, 300 would go
     * out as 44. It needs a live connection because it casts and uses it directly.
     */
    public final void sendCfgMessage(byte cls, byte id, int packLen) {
        PortConfig p = new PortConfig();
        p.mode = (byte)( cls & 0xFF);
        p.flags = (byte)( id & 0xFF);
        p.status = (byte) (packLen & 0xFF);
        p.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);
    }

    /**
     * Sends a ConfigMessage with C/N0 and elevation limits, static-hold values and dynamics, then
     * a PortConfigMessage carrying the C/N0 threshold again.
     */
    public void sendRateSettings() {
        if (connection == null) return;

        ConfigMessage p = new ConfigMessage();
        ReceiverSettings cfg = (ReceiverSettings)settings;
        p.cnoThresh = (byte)cfg.cnoThreshold;
        p.minElevation = (byte)cfg.minElevation;

        MessageRateConfig m = cfg.msgMasks;
        int i3 = 0;
        boolean z3 = cfg.staticHold;
        // utcStandard is 30 only when static hold is on, and 0 otherwise.
        int s = (z3 ? 30 : 0);
        p.utcStandard = (short)s;

        if (z3) {
            int i5 = m.rateBase;

            // The static-hold threshold falls as rateBase rises. For example, 50 gives 250, 120
            // gives 180, 300 gives 30 through the final else, and 600 gives 20.
            if (i5 <= 56)
                i3 = 250;
            else if (i5 <= 100)
                i3 = 200;
            else if (i5 <= 125)
                i3 = 180;
            else if (i5 <= 200)
                i3 = 100;
            else if (i5 <= 250)
                i3 = 80;
            else if (i5 > 500)
                i3 = 20;
            else
                i3 = 30;
        }

        p.staticHoldThresh = (byte)i3;
        // NTRIP server or static-rover settings override the configured dynamics with 2.
        byte x = (byte)cfg.nav5Dynamics;
        if (cfg.gnssState.isNtripServer() || cfg.staticRover)
            x = (byte)2;
        p.validityMask = x;
        p.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);
        // Pause so the first message is sent before the second one is encoded into the same
        // buffer.
        BluetoothConnection.sleep(150);

        if (connection != null) {
            PortConfigMessage p2 = new PortConfigMessage();
            p2.flagsB = (byte) cfg.cnoThreshold;
            p2.encode(((BluetoothConnection) connection).buffer, false);
            ((BluetoothConnection) connection).flush(true);
        }
    }

    /**
     * Returns 0 without a connection and 4 when no reply is awaited (timeout 0). Otherwise it
     * returns the code from readResponse, which performStartup treats as success only when it is
     * 1.
     */
    public int sendUbxPortCfg(int timeout, boolean deepSleep) {
        if (connection == null) return 0;
        ReceiverSettings cfg = (ReceiverSettings)settings;
        int baudRate = cfg.baudRate;
        SerialConfig p = new SerialConfig();
        p.protocol = (byte)cfg.portMode;
        p.baudRate = baudRate;

        if (cfg.ublox8p) {
            p.dataBits = 51;
        }
        // stopBits is 3 for deep sleep, but the NTRIP server and base check below runs later and
        // overrides it to 51.
        if (deepSleep) {
            p.stopBits = 3;
        }
        if (cfg.gnssState.isNtripServer() || cfg.gnssState.isBaseFlag()) {
            p.stopBits = 51;
        }
        p.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);

        int ret;

        // With a positive timeout it waits for the receiver's answer. Otherwise it only sleeps 150
        // ms so the write can drain.
        if (timeout > 0) {
            ret = ((BluetoothConnection) connection).readResponse(timeout);
        }
        else {
            BluetoothConnection.sleep(150);
            ret = 4;
        }
        String.format("CMD changeUbxPortCfg %d", ret);

        return ret;
    }

    /**
     * Reuses one PortConfig, reconfiguring it and flushing before each of nine rate messages, then
     * sends a SetPortMessage built from the NMEA settings. Each flush must happen before the next
     * configure, because encode only reads the object's current fields.
     */
    @Override
    public void sendNavConfig() {
        ReceiverSettings cfg = (ReceiverSettings) settings;
        MessageRateConfig m = cfg.msgMasks;
        PortConfig p = new PortConfig();
        // Each rate field goes through rateToCount before it is paired with its own message id.
        byte rate = m.rateToCount(m.nmeaGsaRate);
        p.configure((byte) 4, rate);
        p.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);
        rate = m.rateToCount(m.nmeaGsvRate);
        p.configure((byte) 2, rate);
        p.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);
        rate = m.rateToCount(m.nmeaVtgRate);
        p.configure((byte) 1, rate);

        p.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);
        rate = m.rateToCount(m.nmeaRmcRate);
        p.configure((byte) 0, rate);

        p.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);
        rate = m.rateToCount(m.rtcmRate1);
        p.configure((byte) 5, rate);

        p.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);
        rate = m.rateToCount(m.nmeaGllRate);
        p.configure((byte) 3, rate);

        p.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);
        rate = m.rateToCount(m.rtcmRate2);
        p.configure((byte) 13, rate);
        p.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);

        rate = m.rateToCount(m.rtcmRate3);
        p.configure((byte) 7, rate);
        p.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);
        rate = m.rateToCount(m.rtcmRate4);
        p.configure((byte) 8, rate);
        p.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);

        // portCode, rate and dataCode are replaced below from the NMEA state, so only msgClass 23
        // and length 20 keep these initial values.
        SetPortMessage step2 = new SetPortMessage();
        step2.portCode = 65;
        step2.rate = 2;
        step2.dataCode = 0;
        step2.msgClass = (byte)23;
        step2.length = 20;

        final NmeaState nmea = cfg.nmeaConfig;

        step2.portCode = nmea.statusChar;
        step2.dataCode = (byte)(nmea.rmcOn ? 1 : 0);

        final byte bit1 = (byte) (nmea.nmeaOn ? 1 : 0);
        final byte bit2 = (byte) (nmea.gsvOn ? 4 : 0);

        // Bit 1 is always set; bit 0 follows nmeaOn, bit 2 gsvOn and, on the next line, bit 3
        // ggaOn. For example, nmeaOn and ggaOn give 1 | 2 | 8 = 11.
        int r = bit1 | 0x2 | bit2;

        step2.rate = (byte) (r | (byte) (nmea.ggaOn ? 8 : 0));
        step2.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);
    }

    /**
     * Sends a class-1 PortConfig for the given id in the request pairing, then waits 150 ms.
     */
    @Override
    public void sendNavType(byte subType) {
        PortConfig p = new PortConfig();
        p.mode = 1;
        p.flags = subType;
        p.encode(((BluetoothConnection) connection).buffer, true);
        ((BluetoothConnection) connection).flush(false);
        BluetoothConnection.sleep(150);
    }

    /**
     * Delegates to the session with false and sends nothing through this class.
     */
    @Override
    public void stopTracking() {

        session.requestPortMessage(false);
    }

    /**
     * Sends the same header fields as sendGnssConfig (RWS channel count, QZSS L1S), but with no
     * slots, no ublox8p override and the request pairing.
     */
    @Override
    public void sendNavOptions() {
        GnssConfig p = new GnssConfig();
        ReceiverSettings cfg = (ReceiverSettings)settings;
        boolean rwsReceiver = cfg.isRwsReceiver;
        boolean qzssL1s = cfg.qzssL1s;
        p.constrained = rwsReceiver;
        p.autoMode = qzssL1s;
        p.maxChannels = (byte)(rwsReceiver ? 60 : 32);
        p.encode(((BluetoothConnection) connection).buffer, true);
        ((BluetoothConnection) connection).flush(false);
    }

    /**
     * Goes through session.device rather than connection and skips the send when that is null.
     */
    @Override
    public final void sendFlush() {
        UbxMessageBuilder s = session;
        if (s.device != null) {
            SvInfo p = new SvInfo();
            p.encode(((BluetoothConnection) s.device).buffer, true);
            ((BluetoothConnection) s.device).flush(false);
        }
    }

    /**
     * Sends an empty ControlMessage in the request pairing; resetDevice calls it after
     * sendConfigReset.
     */
    public void sendCommitConfig() {
        if (connection == null) return;
        ControlMessage p = new ControlMessage();
        p.encode(((BluetoothConnection) connection).buffer, true);
        ((BluetoothConnection) connection).flush(false);
    }

    /**
     * The order matters: the reset message goes out before the commit.
     */
    @Override
    public void resetDevice() {

        sendConfigReset();
        sendCommitConfig();
    }

    /**
     * Sends a RateMessage with measRate 0 and waits up to 2000 ms for a reply packet to fill the
     * same object. It returns the received rate, or 0 on timeout or without a connection.
     */
    public short readNavRate() {
        short ret = 0;
        if (connection != null) {
            RateMessage p = new RateMessage();
            p.measRate = 0;
            p.encode(((BluetoothConnection) connection).buffer, true);
            ((BluetoothConnection) connection).flush(false);
            // awaitPacket writes into p, so p.measRate stays 0 unless a reply arrived.
            boolean resp = ((BluetoothConnection) connection).awaitPacket(p, 2000);
            String.format("readNaviRate rate=%d", p.measRate);
            if (resp) {
                ret = p.measRate;
            }
        }

        return ret;
    }

    /**
     * Sends empty ConfigMessage and PortConfigMessage requests, with 150 ms after each;
     * performStartup runs this after queryDeviceInfo.
     */
    public void sendMeasurementConfig() {
        BluetoothConnection connect = (BluetoothConnection) connection;
        if (connect != null) {
            ConfigMessage message2 = new ConfigMessage();
            message2.encode(connect.buffer, true);
            ((BluetoothConnection) connection).flush(false);
            BluetoothConnection.sleep(150);
            PortConfigMessage p = new PortConfigMessage();
            p.encode(((BluetoothConnection) connection).buffer, true);
            ((BluetoothConnection) connection).flush(false);
            BluetoothConnection.sleep(150);
        }
    }

    /**
     * Sends an empty NameList in the request pairing, only when connected.
     */
    public final void sendConfigReset() {
        if (connection != null) {
            NameList p = new NameList();
            p.encode(((BluetoothConnection) connection).buffer, true);
            ((BluetoothConnection) connection).flush(false);
        }
    }

    /**
     * Returns the state last stored by fetchSessionState; that is null when the session is
     * disabled or the state has not been fetched yet.
     */
    @Override
    public final DeviceInfo getDeviceStatus() {
        return (DeviceInfo)session.deviceState;
    }

    /**
     * Empty hook called after queryDeviceInfo for RWS, ublox8p and RZS-D receivers in
     * runConfigSequence.
     */
    public void onConfigured() {

    }

    /**
     * Sends the NMEA and port rates, turns off the id 7 and id 53 outputs, clears ready so later
     * sequences keep id 53 off, then sends the port config with deepSleep and waits up to 2000 ms.
     */
    @Override
    public final void initialize() {
        sendNavConfig();
        setNavPvtRate(false);
        ready = false;
        setNavSatRate(false);

        // The return code is not checked here.
        sendUbxPortCfg(2000, true);
    }

    /**
     * Sends an ImuConfig in mode 1 with fixed offsets 0, 27 and 0 for x, y and z.
     */
    public final void sendNavSetting() {
        ImuConfig p = new ImuConfig();
        p.mode = 1;
        p.xOffset = 0;
        p.zOffset = 0;
        p.yOffset = 27;
        p.encode(((BluetoothConnection) connection).buffer, false);
        ((BluetoothConnection) connection).flush(true);
    }

    /**
     * Runs only when the state changes or force is set. It sends a power packet (code 4 on, 1
     * off), the power interval, new link timeouts and the IMU setting, in that order.
     */
    @Override
    public void onScreenStateChanged(boolean z, boolean force) {
        if ((active != z) || force) {
            active = z;
            ReceiverSettings cfg = (ReceiverSettings)settings;
            // The interval comes from pmsPowerOn or pmsPowerOff and is handed to sendNavInterval,
            // which splits values above 200.
            int rate = z ? cfg.pmsPowerOn : cfg.pmsPowerOff;
            short status = z ? (short)4 : (short)1;
            BluetoothConnection device = (BluetoothConnection) connection;
            if (device != null) {
                ShortPacket short2 = new ShortPacket();
                short2.msgClass = 17;
                short2.length = 2;
                short2.code = (byte)status;
                short2.encode(device.buffer, false);
                ((BluetoothConnection) connection).flush(true);
            }
            sendNavInterval(rate);
            sendNavInterval(rate);
            BluetoothConnection device2 = (BluetoothConnection) connection;
            if (device2 != null) {
                // Timeouts are 4000 ms with the screen on and 30000 ms off. defaultTimeout is only
                // ever raised, so after one off transition it stays at least 30000 even when the
                // screen comes back on.
                int r = z ? 4000 : 30000;
                device2.timeout = r;
                if (device2.defaultTimeout < r) {
                    device2.defaultTimeout = r;
                }
            }
            sendNavSetting();
        }
    }

    /**
     * Skipped entirely for RWS receivers.
     */
    public final void sendNavInterval(int interval) {
        ReceiverSettings cfg = (ReceiverSettings)settings;
        if (!cfg.isRwsReceiver) {
            int rateA;
            int rateB;
            // intervals above 200 are sent as command 2 with the excess in rateA
            if (interval > 200) {
                interval -= 200;
                rateB = 1;
                rateA = interval;
                interval = 2;
            }
            else {
                rateA = 0;
                rateB = 0;
            }

            ControlMessage p = new ControlMessage();
            p.command = (byte)(interval & 0xFF);
            p.rateA = (short)rateA;
            p.rateB = (short)rateB;
            p.encode(((BluetoothConnection) connection).buffer, false);
            ((BluetoothConnection) connection).flush(true);
        }
    }

    /**
     * Runs only on a connected device. It resets, optionally records session traffic, then sends
     * sat rate, rate settings, GNSS config, nav rate, port rates, PVT rate, enable, port config,
     * model info, mode mask, a second nav config and the power interval. The recording session is
     * released at the end.
     */
    @Override
    public final void runConfigSequence() {
        BluetoothConnection device = (BluetoothConnection) connection;
        if (device != null) {
            if (device.isConnected()) {
                reset();

                DeviceInfo status = (DeviceInfo)session.deviceState;
                if (status != null) {
                    // -2 clears only bit 0 of count; for example, 7 becomes 6.
                    status.count &= -2;
                }

                // When the session is enabled, port config is opened and a fresh 4096-byte
                // recording buffer starts at position 0. The final block releases it and closes
                // port config.
                if (session.enabled) {
                    session.sendPortConfig(true);
                    BluetoothConnection bt = (BluetoothConnection) connection;
                    bt.recording = true;
                    bt.recordPos = 0;
                    bt.recordBuf = new byte[0x1000];
                }

                setNavSatRate(ready);
                if (session.enabled) {
                    session.sendFixMessage(0, true);
                }
                sendRateSettings();
                sendGnssConfig();

                sendNavRate();

                sendNavConfig();

                setNavPvtRate(true);

                ReceiverSettings cfg = (ReceiverSettings)settings;

                // Enable is sent for rovers or when bit 3 of movingBaseRole is set; for example,
                // role 8 or 12 qualifies and 4 does not.
                if (cfg.gnssState.isRoverFlag() || (cfg.gnssState.movingBaseRole & 8) > 0) {
                    sendEnable(true);
                }

                // Only the low 16 bits of each mask count. Deep-sleep port config is requested
                // when either mask is nonzero.
                int dat = cfg.msgMasks.navMask & 0xFFFF;
                int mask = cfg.msgMasks.satMask & 0xFFFF;

                sendUbxPortCfg(2000, dat > 0 || mask > 0);

                // Device info and the onConfigured hook run only for these three receiver kinds.
                if (cfg.isRwsReceiver || cfg.ublox8p || cfg.isRzsD) {

                    queryDeviceInfo();
                    onConfigured();
                }

                sendMode(cfg.computeMsgMask());

                sendNavConfig2();

                // The power-on interval is applied only while the screen state flag is active.
                if (active) {
                    int p = cfg.pmsPowerOn;
                    sendNavInterval(p);
                }

                // Releasing the device before closing port config ends the recording that was
                // started above.
                if (session.enabled) {
                    device.release();

                    session.sendPortConfig(false);
                }
            }
        }
    }

    /**
     * Only mode 1 sends anything: a ResetMessage with mask 0 and mode 2, followed by a 150 ms
     * pause.
     */
    @Override
    public void sendPowerSave(int mode) {
        if (mode == 1) {
            ResetMessage p = new ResetMessage();
            p.resetMask = 0;
            p.resetMode = 2;
            p.encode(((BluetoothConnection) connection).buffer, false);
            ((BluetoothConnection) connection).flush(true);
            BluetoothConnection.sleep(150);
        }
    }

    /**
     * Sent only when messagesEnabled, which fetchSessionState takes from bit 3 of the port flags.
     * Types 0 and 4 send the whole text as one entry, types 1 and 2 send one entry per non-empty
     * split piece, and any other type sends an empty group.
     */
    @Override
    public final void sendTextMessage(byte type, String text) {
        UbxMessageBuilder s = session;
        if (((ReceiverSettings) s.owner).connState.messagesEnabled) {
            FileGroup fg = new FileGroup();
            fg.type = type;
            fg.entries.clear();

            // Type 0 is handled here and then also goes through the following if chain, which adds
            // nothing more for it.
            if (type == 0) {
                FixedText p = new FixedText();
                p.setText(text);
                fg.entries.add(p);
            }
            if (type == 4) {
                FixedText p = new FixedText();
                p.setText(text);
                fg.entries.add(p);
            } else if ((type == 2) || (type == 1)) {
                // Empty pieces are dropped, so consecutive separators do not produce blank
                // entries.
                String[] lines = NumberParser.split(10, text);
                for (int j = 0; j < lines.length; j ++) {
                    String line = lines[j];
                    if ( !line.equals("")) {
                        FixedText p2 = new FixedText();
                        p2.setText(line);
                        fg.entries.add(p2);
                    }
                }
            }

            fg.encode(((BluetoothConnection) s.device).buffer, false);
            ((BluetoothConnection) s.device).flush(true);
        }
    }

    /**
     * Gated on messagesEnabled; it sends a type-8 group with the text as its only entry and the
     * given list attached as svIds.
     */
    @Override
    public final void sendPlainMessage(String textContent, ArrayList arr) {
        UbxMessageBuilder s = session;
        if (((ReceiverSettings) s.owner).connState.messagesEnabled) {
            FileGroup p = new FileGroup();
            p.type = 8;
            p.entries.clear();
            FixedText p2 = new FixedText();
            p2.setText(textContent);
            p.entries.add(p2);
            p.svIds = arr;
            p.encode(((BluetoothConnection) s.device).buffer, false);
            ((BluetoothConnection) s.device).flush(true);
        }
    }

    /**
     * Passes the flag straight to setNavSatRate, so true enables the id 53 output and false sends
     * 0.
     */
    @Override
    public final void onUserFlagReceived(boolean z) {
        setNavSatRate(z);
    }

    /**
     * Returns false only on an I/O error. An HTTP error, a latest-version reply, a timeout or a
     * data error post code -2 with a message and still return true. Progress is posted as a
     * percentage, and completion as 202.
     */
    @Override
    public final boolean downloadFirmware(Context context, int version) {
        UbxMessageBuilder s = session;

        FirmwareDownloader fd = new FirmwareDownloader(context);
        BluetoothConnection conn = (BluetoothConnection) s.device;
        androidx.lifecycle.MutableLiveData api = FirmwareDownloader.appState;
        DownloadStatus st = fd.status;
        HttpsURLConnection conn1 = null;
        boolean flag = true;
        try {
            conn1  = fd.downloadFirmware(version);
            long lastUpdateTime = System.currentTimeMillis();
            // Any status outside 200 to 299 posts -2 with the code and returns before anything is
            // sent to the receiver.
            if (conn1.getResponseCode() / 100 != 2) {
                st.code =  -2;
                st.message = String.format("http error:%d", conn1.getResponseCode());
                api.postValue(st);
                conn1.getResponseCode();
                return flag;
            }
            InputStream is = conn1.getInputStream();
            int length = conn1.getContentLength();
            // The header is written little-endian, so the 4-byte image length follows the 4 fixed
            // bytes and the first image bytes start at offset 8.
            ByteBuffer buf = conn.buffer;
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.position(0);
            byte[] buf2 = conn.buffer.array();
            // UBX sync chars, class 0x06, id 0xAB, then the firmware size
            buf.put((byte) 0xB5);
            buf.put((byte) 0x62);
            buf.put((byte) 0x06);
            buf.put((byte) 0xAB);
            buf.putInt(length);
            // Up to 300 image bytes go into this first packet; len is what the stream actually
            // returned.
            int len = is.read(buf2, 8, 300);

            // Two checksum bytes are appended after the len + 8 bytes, which is why len + 10 bytes
            // are sent below.
            FirmwareDownloader.addChecksum(buf2, len + 8);

            // Mode-1 send with no data, then a 300 ms pause and an input-stream reset, so stale
            // bytes are not read as the answer to the header. Reset failures are ignored.
            conn.sendData(null, 0, 1);
            BluetoothConnection.sleep(300);

            try {
                conn.inputStream.reset();
            } catch (Exception e) {
            }

            conn.sendData(buf2, len + 10, 2);

            // Waits up to 30 s: 0 means already up to date and 2 means timeout, both ending the
            // update; any other code continues with the chunks.
            int result = conn.readResponse(30000);
            if (result == 0) {
                throw new Exception("Current version is the latest firmware. No need update.");
            }
            if (result == 2) {
                throw new Exception("Firmware update check timeout.");
            }

            // the header chunk already carried the first bytes
            for (int processed = len; processed < length; ) {
                int len2 = length - processed;
                // Chunks are at most 1022 bytes, so with 2 checksum bytes a packet is at most
                // 1024. For example, a 3000-byte image with 300 bytes in the header sends 1022,
                // 1022 and 656.
                if (len2 > 1022) {
                    len2 = 1022;
                }
                int s9 = 0;
                // Reads until the chunk is full, pausing 1 ms between short reads; end of stream
                // throws "Data error".
                do {
                    int r = is.read(buf2, s9, len2 - s9);
                    s9 += r;
                    if (len2 == s9) {
                        break;
                    }

                    BluetoothConnection.sleep(1);
                    if (r == -1) {
                        throw new Exception("Data error");
                    }
                } while (true);

                // The checksum is appended after the s9 data bytes, so s9 + 2 bytes are sent.
                FirmwareDownloader.addChecksum(buf2, s9);

                // The same chunk is resent until readResponse gives 1 or 2 within 500 ms; any
                // other code repeats the send.
                do {
                    conn.sendData(buf2, s9 + 2, 2);
                    int r2 = conn.readResponse(500);
                    // A 2 ends the retry loop. If the chunk is not the final one, an error status
                    // is posted, and the loop then moves on to the next chunk.
                    if (r2 == 2) {
                        if ((processed + s9) != length) {
                            st.code = -2;
                            st.message = String.format("Blutooth error ocurred", new Object[0]);
                            api.postValue(st);
                            conn1.getResponseCode();
                        }
                        break;
                    }
                    if (r2 == 1) {
                        break;
                    }
                } while (true);

                processed += s9;

                long now = System.currentTimeMillis();
                long lastUpdate = lastUpdateTime;
                long timeDelta = now - lastUpdate;
                // Progress is posted at most about once per second. For example, 1322 of 3000
                // bytes gives 132200 / 3000 = 44.
                if (timeDelta > 1000) {
                    lastUpdateTime = System.currentTimeMillis();
                    int progress = processed * 100;
                    st.code = progress / length;
                    api.postValue(st);
                }
                BluetoothConnection.sleep(20);
            }

            is.close();
            BluetoothConnection.sleep(3000);
            // 202 marks completion after a 3 s pause for the receiver.
            st.code = 202;
            api.postValue(st);
            return flag;
        }
        catch (IOException e2) {
            conn.firmwareMode = false;
            st.code = -2;
            st.message = "I/O error" + e2.getMessage();
            api.postValue(st);
            e2.getMessage();
            return false;
        }
        catch (Exception e) {
            st.code = -2;
            st.message = e.getMessage();
            api.postValue(st);
            e.getMessage();
        }
        finally {
            // Runs on every exit, including the early HTTP-error return, so the HTTPS connection
            // is always disconnected once opened.
            conn.firmwareMode = false;
            if (conn1 != null) {
                conn1.disconnect();
            }
        }
        return flag;
    }

    /**
     * True when fetchSessionState found nonzero port flags.
     */
    @Override
    public final boolean isSessionActive() {
        return session.enabled;
    }

    /**
     * Runs only with assisted GNSS and settings flag 1. It builds a packet list from the GNSS
     * system list and sends it in order, reporting status codes 0, 1 and 2 to the service along
     * the way and -1 at the end. A true return from handleStatusCode stops the sequence early.
     */
    public final void runCommandSequence(GpsService service, boolean hasFlag) {
        ReceiverSettings cfg = (ReceiverSettings)settings;
        if (cfg.assistedGnss && cfg.hasFlag(1)) {
            // A true answer to status 0 cancels before anything is sent.
            if (service != null && service.handleStatusCode(0)) {
                return;
            }
            BluetoothConnection.sleep(100);
            try {
                BluetoothConnection.sleep(100);
                CommandSequence seq = new CommandSequence();
                ArrayList<Packet> calls = new ArrayList<Packet>();
                seq.items = calls;

                // Nothing is sent when build fails or yields no packets, but status -1 is still
                // reported.
                if (seq.build(cfg.getGnssSystemList()) && calls.size() > 0) {
                    BluetoothConnection device = (BluetoothConnection) connection;
                    seq.index = 0;
                    calls.get(0).encode(device.buffer, false);
                    seq.index++;
                    // A failed flush returns at once, without the final -1 status.
                    if (!device.flush(false)) {
                        return;
                    }

                    BluetoothConnection.sleep(150);

                    // f is the service's stop answer and m the last status code reported; without
                    // a service, f stays false and no codes are sent.
                    boolean f;
                    int m;
                    if (service != null) {
                        f = service.handleStatusCode(1);
                        m = 1;
                    } else {
                        f = false;
                        m = 0;
                    }

                    // The loop ends when every packet is sent or the service asks to stop.
                    while ((seq.index != calls.size()) && !f) {
                        BluetoothConnection device2 = (BluetoothConnection) connection;
                        if (seq.index >= calls.size()) {
                            return;
                        }
                        calls.get(seq.index).encode(device2.buffer, false);
                        seq.index++;
                        if (!device2.flush(false)) {
                            return;
                        }
                        // The 20 ms gap between packets is skipped when hasFlag is set;
                        // performStartup passes pairedIsBle here.
                        if ( !hasFlag) {
                            BluetoothConnection.sleep(20);
                        }
                        // m is capped at 2, so the service sees status 1 after the first packet, 2
                        // after the second, and nothing more during the loop.
                        if (service != null && (m < 2)) {
                            m++;
                            f = service.handleStatusCode(m);
                        }
                    }

                    if (f) {
                        return;
                    }
                    BluetoothConnection.sleep(100);
                }
                // Without a service the final status is skipped; exceptions also return silently.
                if (service == null) {
                    return;
                }
            }
            catch (Exception e) {
                return;
            }
            // Reached after a complete send or an empty build, to report the end of the sequence.
            service.handleStatusCode(-1);
        }
    }

    /**
     * Writes three '$' bytes from the start of the buffer and waits 150 ms before any text command
     * follows.
     */
    public final void sendEscapeSequence(ByteBuffer buf) {
        if (connection == null) return;

        buf.rewind();

        buf.put((byte)0x24); //$
        buf.put((byte)0x24); //$
        buf.put((byte)0x24); //$
        ((BluetoothConnection) connection).write(3, false);
        BluetoothConnection.sleep(150);
    }

    /**
     * Sends a carriage return, waits 200 ms, then sends "---" with a carriage return and waits 150
     * ms.
     */
    public final void sendExitSequence(ByteBuffer buf) {
        if (connection == null) return;
        buf.rewind();
        buf.put((byte)0xD); //\r
        ((BluetoothConnection) connection).write(1, false);
        BluetoothConnection.sleep(200);

        buf.rewind();
        buf.put((byte)'-');
        buf.put((byte)'-');
        buf.put((byte)'-');
        buf.put((byte)'\r');
        ((BluetoothConnection) connection).write(4, false);

        BluetoothConnection.sleep(150);
    }

    /**
     * Polls the port config, retrying once on null. The session is enabled when flagsB is nonzero;
     * bit 3 sets messagesEnabled and bit 4 extraEnabled. For example, 0x18 turns on both, and 0x08
     * turns on only messages.
     */
    public final SerialConfig fetchSessionState() {
        UbxMessageBuilder s = session;
        SerialConfig p = s.pollPortConfig();
        // one retry when the first read gets no answer
        if (p == null) {
            p = s.pollPortConfig();
        }
        // When both polls fail, the session and connection flags keep their previous values.
        if (p != null) {
            byte flags = p.flagsB;
            boolean enabled = flags != 0;
            s.enabled = enabled;
            ReceiverSettings owner = (ReceiverSettings) s.owner;
            // Bits 3 and 4 are read even when the session ends up disabled.
            owner.connState.messagesEnabled = (flags & 8) != 0;
            owner.connState.extraEnabled = (flags & 0x10) != 0;
            // deviceState is cleared first so a disabled session never keeps an old state.
            s.deviceState = null;
            if (enabled) {
                s.deviceState = s.requestPortMessage(true);
            }
        }
        return p;
    }

    /**
     * Returns 0 after full configuration, 1 when mode-1 module setup ran, 2 when cancelled or
     * failed, and 5 when flag-1 session polling got no answer. It checks cancelled between stages.
     */
    @Override
    public int performStartup(Context context, GpsService service) {
        ByteBuffer buf = ((BluetoothConnection) connection).buffer;
        ReceiverSettings cfg = (ReceiverSettings)settings;

        // Mode 1 first tries the module text setup when connected. Otherwise it steps the link
        // baud rate and retries port config until the receiver answers 1.
        if (cfg.isMode(1)) {
            boolean ok;
            try {
                BluetoothConnection device = (BluetoothConnection) connection;
                ok = (device != null) && device.isConnected();
                // The exit sequence runs in the try and again in finally, so a successful setup
                // exits twice.
                if (ok) {
                    sendEscapeSequence(buf);
                    sendDeviceSetup(buf);
                    sendExitSequence(buf);
                }
            } finally {
                // Runs even when setup is skipped or throws, so the module is never left in the
                // escaped state by this block.
                sendExitSequence(buf);
            }
            if (ok) {
                return 1;
            }

            // A disconnected module lands here, where cancellation is checked before the baud-rate
            // steps.
            if (cancelled) {
                return 2;
            }
            // The baud is changed to 9600, port config is sent without waiting, and the baud is
            // then raised to "115K".
            sendBaudRate(buf, "9600");
            sendUbxPortCfg(0, false);
            sendBaudRate(buf, "115K");
            if (cancelled) {
                return 2;
            }
            BluetoothConnection.sleep(50);
            // Sends one more text command between escape and exit; the finally ensures the exit
            // sequence is sent.
            if (connection != null) {
                try {
                    sendEscapeSequence(buf);
                    buf.rewind();
                    buf.put("F,1\r".getBytes());
                    ((BluetoothConnection) connection).write(4, false);
                    BluetoothConnection.sleep(150);
                } finally {
                    sendExitSequence(buf);
                }
            }

            BluetoothConnection.sleep(50);
            // One port config without waiting and one with a 2000 ms wait; the loop below adds up
            // to three 3000 ms tries until the code is 1.
            sendUbxPortCfg(0, false);
            int i2 = sendUbxPortCfg(2000, false);
            if (cancelled) {
                return 2;
            }
            // For example, codes 2, 2, then 1 stop after the second retry. Three failed retries
            // return 2.
            for (int err = 0; (err < 3) && (i2 != 1); err++) {
                i2 = sendUbxPortCfg(3000, false);
                if (cancelled) {
                    return 2;
                }
            }
            if (i2 != 1) {
                return 2;
            }
        } else {
            // Outside mode 1, ublox8p receivers stop here. Flag 1 polls session state and copies
            // the receiver's baud rate and protocol into the settings.
            if (cfg.ublox8p) {
                return 2;
            } else if (cfg.hasFlag(1)) {
                // A null result means neither poll was answered, reported as 5.
                SerialConfig packPortCfg = fetchSessionState();
                if (packPortCfg == null) {
                    return 5;
                } else {
                    cfg.baudRate = packPortCfg.baudRate;
                    cfg.portMode = packPortCfg.protocol;
                }
            }
        }

        // Common configuration order: GNSS config, rate settings, nav rate, sat rate, then port
        // rates.
        sendGnssConfig();
        sendRateSettings();
        sendNavRate();
        setNavSatRate(ready);

        if (cancelled) {
            return 2;
        }

        sendNavConfig();
        // The command sequence runs only with assisted GNSS; it checks settings flag 1 itself.
        if (cfg.assistedGnss) {
            boolean flg = cfg.pairedIsBle;
            runCommandSequence(service, flg);
        }
        if (cancelled) {
            return 2;
        }
        setNavPvtRate(true);
        sendNavSetting();
        // Deep-sleep port config is sent only when either mask has bits in its low 16 bits.
        int rate1 = cfg.msgMasks.navMask & 0xFFFF;
        int i5 = cfg.msgMasks.satMask & 0xFFFF;
        if (rate1 > 0 || i5 > 0) {
            sendUbxPortCfg(2000, true);
        }
        queryDeviceInfo();
        if (cancelled) {
            return 2;
        } else {
            sendMeasurementConfig();

            if (cancelled) {
                return 2;
            } else {
                // Forced so the power settings match the current screen state even when it equals
                // the stored active flag.
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                onScreenStateChanged(pm.isScreenOn(), true);
                return 0;
            }
        }
    }

}
