/*
 * Translates ReceiverSettings into plain-text receiver commands and writes each one through the
 * Bluetooth connection's shared buffer with sendCommand. Most methods are NavSession hooks that
 * build a command from settings flags and message-rate counts; a few are empty or return
 * constants. onConfigured sets the positioning mode, then data and RTCM output, then the message
 * mask, and sendRawOutputConfig first reconfigures streams 2 and 7 through setNavSatRate.
 * buildSignalList supplies the '+'-joined signal names shared by the snt, snu and RTCM formatting
 * commands. Some settings go out as binary messages encoded into the same buffer and flushed.
 */
package app.config;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.bluetooth.BluetoothConnection;
import app.gnss.FieldListMessage;
import app.gnss.FileDldStat;

public final class ReceiverCommandSender extends NavSession {
    // Interval in milliseconds as a receiver interval token, e.g. "sec1" or "msec200".
    public static String formatInterval(int multipliedHz) {
        // Whole seconds use the sec form: 3000 gives "sec3", 0 gives "sec0" and 1500 gives
        // "msec1500".
        return multipliedHz % 1000 == 0 ? String.format("sec%d", Integer.valueOf(multipliedHz / 1000)).trim()
                : String.format("msec%d", Integer.valueOf(multipliedHz)).trim();
    }

    /**
     * Sets stream 6 to the raw streams that the enabled constellations need, or turns it off when
     * the galileoRate count is zero and neither ntripOn nor qzssMadoca is set.
     */
    @Override
    public final void sendRawOutputConfig() {
        // Streams 2 and 7 are configured first; passing true means setNavSatRate never takes its
        // all-off branch from here.
        setNavSatRate(true);
        ReceiverSettings settings = (ReceiverSettings) this.settings;
        MessageRateConfig msgMasks = settings.msgMasks;
        String cmd;
        if (msgMasks.rateToCount(msgMasks.galileoRate) == 0 && !settings.ntripOn && !settings.qzssMadoca) {
            cmd = "sso, Stream6, COM1, none, off \r\n";
        } else {
            // rawOn is the galileoRate count test, and it gates each constellation below.
            boolean rawOn = msgMasks.rateToCount(msgMasks.galileoRate) > 0;
            boolean ntripOn = settings.ntripOn;
            String streams;
            // && binds tighter than ||, so the QZS L1 stream is added when gpsEnabled and rawOn
            // both hold, or when NTRIP or MADOCA is on, regardless of gpsEnabled.
            if (settings.gpsEnabled && rawOn || ntripOn || settings.qzssMadoca) {
                streams = "sso, Stream6, COM1, GPSRawCA+QZSRawL1CA";
            } else {
                streams = "sso, Stream6, COM1, GPSRawCA";
            }
            if (settings.glonassEnabled && rawOn || ntripOn) {
                streams = streams.concat("+GLORawCA");
            }
            if (settings.galileoEnabled && rawOn || ntripOn || settings.qzssMadoca) {
                streams = streams + "+GALRawINAV";
            }
            if (settings.sbasEnabled && rawOn) {
                streams = streams + "+GEORawL1";
            }
            if (settings.beidouEnabled && rawOn) {
                streams = streams + "+BDSRaw";
            }
            // L6 raw data is added only when connState.clas is set, qzssClas is not, and MADOCA or
            // rawOn holds.
            if (settings.connState.clas && (settings.qzssMadoca || rawOn) && !settings.qzssClas) {
                streams = streams + "+QZSRawL6";
            }
            // Trace: with gpsEnabled, qzssMadoca and freqL5 set, and rawOn, ntripOn, clas and the
            // other systems off, the command is "sso, Stream6, COM1,
            // GPSRawCA+QZSRawL1CA+GALRawINAV+GALRawFNAV+GPSRawL5+QZSRawL5, OnChange \r\n".
            cmd = (settings.qzssMadoca && settings.freqL5 && !settings.connState.clas
                    ? streams + "+GALRawFNAV+GPSRawL5+QZSRawL5" : streams) + ", OnChange \r\n";
        }
        sendCommand(cmd);
    }

    /**
     * Sends the snt and snu signal lists, the CLAS lines when connState.clas is set, and then
     * minElevation and cnoThreshold for all systems; always returns 1.
     */
    @Override
    public final int sendGnssConfig() {
        ReceiverSettings settings = (ReceiverSettings) this.settings;
        // With freqL5 off, buildSignalList uses its L1/L2 branch; connState.clas also forces that
        // branch and drops GPSL2C.
        boolean gpsL1 = !settings.freqL5;
        String tracking = "snt, " + buildSignalList(gpsL1, settings.connState.clas);
        // snt gets QZSL6 whenever connState.clas is set; snu gets it only when qzssClas is also
        // set.
        sendCommand((settings.connState.clas ? tracking + "+QZSL6" : tracking) + "\r\n");
        String fix = "snu, " + buildSignalList(gpsL1, settings.connState.clas);
        String str = (settings.connState.clas && settings.qzssClas ? fix + "+QZSL6" : fix) + "\r\n";
        sendCommand(str);
        if (settings.connState.clas) {
            sendCommand("setCLASCrustalDeformation, off\r\n");
            // L6D is used only when qzssClas is set and the receiver is not an NTRIP client; every
            // other CLAS case uses L6E.
            if (settings.qzssClas && !settings.gnssState.isNtripClient()) {
                str = "scls, auto, L6D\r\n";
            } else {
                str = "scls, auto, L6E\r\n";
            }
        }
        sendCommand(str);
        sendCommand(String.format("sem, all, %d\r\n", Integer.valueOf(settings.minElevation)));
        sendCommand(String.format("scm, all, %d\r\n", Integer.valueOf(settings.cnoThreshold)));
        return 1;
    }

    /**
     * Sets the NMEA version and talker, fills stream 4 with RMC, GLL, GGA, VTG and GNS at rateBase
     * and stream 5 with GSA, GSV, GST and ZDA, then pushes serial port B settings as a binary
     * field list when tcpRouteActive is set.
     */
    @Override
    public final void sendNavConfig() {
        ReceiverSettings settings = (ReceiverSettings) this.settings;
        MessageRateConfig msgMasks = settings.msgMasks;
        // A statusChar of 64 or more selects v4x and lower values select v3x; rmcOn picks the GP
        // talker, otherwise GN is used.
        sendCommand(settings.nmeaConfig.statusChar >= 64 ? "snv, v4x\r\n" : "snv, v3x\r\n");
        sendCommand(settings.nmeaConfig.rmcOn ? "snti, GP\r\n" : "snti, GN\r\n");
        byte b = msgMasks.rateToCount(msgMasks.nmeaRmcRate);
        String outStreams = "";
        String outStreams2 = "";
        if (b > 0) {
            outStreams2 = String.format("+RMC", new Object[0]);
        }
        if (msgMasks.rateToCount(msgMasks.nmeaGllRate) > 0) {
            StringBuilder sb = new StringBuilder(outStreams2);
            sb.append(String.format("+GLL", new Object[0]));
            outStreams2 = sb.toString();
        }
        // GGA is also forced on when gnssState.sendGga is positive, even if its own rate count is
        // zero.
        if (msgMasks.rateToCount(msgMasks.nmeaGgaRate) > 0 || settings.gnssState.sendGga > 0) {
            StringBuilder sb = new StringBuilder(outStreams2);
            sb.append(String.format("+GGA", new Object[0]));
            outStreams2 = sb.toString();
        }
        if (msgMasks.rateToCount(msgMasks.nmeaVtgRate) > 0) {
            StringBuilder sb = new StringBuilder(outStreams2);
            sb.append(String.format("+VTG", new Object[0]));
            outStreams2 = sb.toString();
        }
        // GNS follows rtcmRate2; further down, GST and ZDA follow rtcmRate3 and rtcmRate4.
        if (msgMasks.rateToCount(msgMasks.rtcmRate2) > 0) {
            StringBuilder sb = new StringBuilder(outStreams2);
            sb.append(String.format("+GNS", new Object[0]));
            outStreams2 = sb.toString();
        }
        // Each entry carries a leading '+', which substring(1) strips: RMC and GGA on with
        // rateBase 200 gives "sno, Stream4, COM1, RMC+GGA, msec200\r\n", and no entries turn the
        // stream off.
        sendCommand(outStreams2.length() == 0 ? "sno, Stream4, COM1, none, off \r\n"
                : String.format("sno, Stream4, COM1, %s, %s\r\n", outStreams2.substring(1), formatInterval(settings.msgMasks.rateBase)));
        if (msgMasks.rateToCount(msgMasks.nmeaGsaRate) > 0) {
            outStreams = String.format("+GSA", new Object[0]);
        }
        if (msgMasks.rateToCount(msgMasks.nmeaGsvRate) > 0) {
            StringBuilder sb = new StringBuilder(outStreams);
            sb.append(String.format("+GSV", new Object[0]));
            outStreams = sb.toString();
        }
        if (msgMasks.rateToCount(msgMasks.rtcmRate3) > 0) {
            StringBuilder sb = new StringBuilder(outStreams);
            sb.append(String.format("+GST", new Object[0]));
            outStreams = sb.toString();
        }
        if (msgMasks.rateToCount(msgMasks.rtcmRate4) > 0) {
            StringBuilder sb = new StringBuilder(outStreams);
            sb.append(String.format("+ZDA", new Object[0]));
            outStreams = sb.toString();
        }
        // Stream 5 always uses sec1, independent of rateBase.
        sendCommand(outStreams.length() == 0 ? "sno, Stream5, COM1, none, off \r\n"
                : String.format("sno, Stream5, COM1, %s, sec1\r\n", outStreams.substring(1)));
        if (settings.tcpRouteActive) {
            // Field ids are fixed constants: the baud rate goes as an int pair, and stop bits,
            // data bits and parity go as bytes.
            FieldListMessage msg = new FieldListMessage(0);
            msg.addIntPairField(1079181313, settings.serialPortB.baudRate);
            msg.addByteField(settings.serialPortB.stopBit, 542310402);
            msg.addByteField(settings.serialPortB.dataBits, 542310403);
            msg.addByteField(settings.serialPortB.parity, 542310404);
            // The flush follows immediately because the next sendCommand clears this same buffer.
            msg.encode(((BluetoothConnection) this.connection).buffer, false);
            ((BluetoothConnection) this.connection).flush(true);
        }
    }

    /**
     * Mode 1 re-sends the signal configuration with the optional constellations first off and then
     * restored; modes 2 and 4 send exeResetReceiver Hard with none, mode 8 sends it with Config,
     * and other modes do nothing.
     */
    @Override
    public final void sendPowerSave(int mode) {
        if (mode == 1) {
            if (((ReceiverSettings) this.settings).connState.clas) {
                // With CLAS connected, scls is first set to auto, L6E, on.
                sendCommand("scls, auto, L6E, on\r\n");
            }
            ((ReceiverSettings) this.settings).gnssEnabled = false;
            // The flags are saved in locals so their prior values can be put back after the pause,
            // but gnssEnabled is set back to true rather than to its earlier value; gpsEnabled is
            // the flag buildSignalList uses for the QZS signals.
            boolean gal = ((ReceiverSettings) this.settings).galileoEnabled;
            boolean glo = ((ReceiverSettings) this.settings).glonassEnabled;
            boolean bds = ((ReceiverSettings) this.settings).beidouEnabled;
            boolean qzs = ((ReceiverSettings) this.settings).gpsEnabled;
            ((ReceiverSettings) this.settings).galileoEnabled = false;
            ((ReceiverSettings) this.settings).beidouEnabled = false;
            ((ReceiverSettings) this.settings).glonassEnabled = false;
            ((ReceiverSettings) this.settings).gpsEnabled = false;
            // With these flags off, buildSignalList returns only the GPS signals of the chosen
            // band.
            sendGnssConfig();
            BluetoothConnection.sleep(500);
            ((ReceiverSettings) this.settings).gnssEnabled = true;
            ((ReceiverSettings) this.settings).galileoEnabled = gal;
            ((ReceiverSettings) this.settings).beidouEnabled = bds;
            ((ReceiverSettings) this.settings).glonassEnabled = glo;
            ((ReceiverSettings) this.settings).gpsEnabled = qzs;
            sendGnssConfig();
            // The filter reset is sent twice and is followed by the VRS network RTK setting, which
            // addSigState also sends for rovers.
            sendCommand("exeResetNavFilter, all \r\n");
            sendCommand("exeResetNavFilter, all \r\n");
            sendCommand("setNetworkRTKConfig, VRS\r\n");
        } else if (mode == 2 || mode == 4) {
            sendCommand(String.format("exeResetReceiver, Hard, none\r\n", new Object[0]));
            // For modes 2 and 4 the binary config message is sent only when session.enabled is
            // set; mode 8 sends it unconditionally.
            if (this.session.enabled) {
                this.session.buildConfigMessage(16384).encode(((BluetoothConnection) this.connection).buffer, false);
                ((BluetoothConnection) this.connection).flush(true);
            }
        } else if (mode == 8) {
            sendCommand(String.format("exeResetReceiver, Hard, Config\r\n", new Object[0]));
            this.session.buildConfigMessage(16384).encode(((BluetoothConnection) this.connection).buffer, false);
            ((BluetoothConnection) this.connection).flush(true);
        }
    }

    @Override
    public final int sendUbxPortCfg(int baudRate, boolean enableExtended) {
        return 0;
    }

    /**
     * Runs runConfigSequence between session.sendNavConfig calls with bytes 1 and 2; both of those
     * calls are made even when active is false, and only the sequence is skipped.
     */
    @Override
    public final void applyVersionRate(boolean active, boolean key, String jwt) {
        this.session.sendNavConfig(active, key, (byte) 1);
        if (active) {
            runConfigSequence();
        }
        this.session.sendNavConfig(active, key, (byte) 2);
    }

    @Override
    public final boolean detectFirmware() {
        return true;
    }

    /**
     * Sends a FileDldStat with msgClass -85 and status 1 whose payload holds the firmware file
     * name chosen by connState.clas.
     */
    @Override
    public final void sendFirmwareName() {
        FileDldStat msg1 = new FileDldStat();
        msg1.msgClass = -85;
        msg1.status = 1;
        String fw = ((ReceiverSettings) this.settings).connState.clas ? "mosaic-CLAS-4.14.4.suf" : "mosaic-X5-4.14.4.suf";
        // The first 64 payload bytes are zeroed so that the shorter name copied in is followed by
        // zeros.
        for (int i = 0; i < 64; i++) {
            msg1.payload[i] = 0;
        }
        byte[] names = fw.getBytes();
        System.arraycopy(names, 0, msg1.payload, 0, names.length);
        msg1.encode(((BluetoothConnection) this.connection).buffer, false);
        for (int i2 = 0; i2 < 5; i2++) {
            ((BluetoothConnection) this.connection).flush(true);
        }
    }

    @Override
    public final short readNavRate() {
        return 0;
    }

    /**
     * Sets the positioning mode, then data and RTCM output, and finally sends the mask from
     * computeMsgMask.
     */
    @Override
    public final void onConfigured() {
        addSigState();
        addPowerState();
        sendMode(((ReceiverSettings) this.settings).computeMsgMask());
    }

    /**
     * Stream 3 carries BaseVectorGeod at sec1 when active is true; otherwise it is turned off.
     */
    @Override
    public final void sendEnable(boolean active) {
        String interval = formatInterval(1000);
        sendCommand(!active ? "sso, Stream3, COM1, none, off \r\n" : String.format("sso, Stream3, COM1, BaseVectorGeod, %s \r\n", interval));
    }

    /**
     * Each command reuses the connection's single buffer: clear resets it to position 0, the bytes
     * are put from there, and position() becomes the byte count passed to write. Anything encoded
     * there earlier and not yet written is overwritten, and a command longer than the buffer makes
     * put throw BufferOverflowException.
     */
    public final void sendCommand(String cmdTemp) {
        ByteBuffer cmd = ((BluetoothConnection) this.connection).buffer;
        ((Buffer) cmd).clear();
        ((Buffer) cmd).rewind();
        cmd.put(cmdTemp.getBytes());
        ((BluetoothConnection) this.connection).write(cmd.position(), true);
    }

    /**
     * Stream 1 outputs PVTGeodetic at the rateBase interval, followed by setting OSNMA usage to
     * loose.
     */
    @Override
    public final void setNavPvtRate(boolean active) {
        sendCommand(String.format("sso, Stream1, COM1, PVTGeodetic, %s \r\n", formatInterval(((ReceiverSettings) this.settings).msgMasks.rateBase)));
        sendCommand("setGalOSNMAUsage,loose\r\n");
    }

    /**
     * Three cases: with active false and no effective rate, streams 2 and 7 both turn off; when
     * ratesLocked is set, stream 2 sends ChannelStatus+DOP at sec1 and MeasEpoch moves to stream 7
     * at rateBase; otherwise MeasEpoch joins stream 2 at sec1 and stream 7 is off.
     */
    @Override
    public final void setNavSatRate(boolean active) {
        ReceiverSettings settings = (ReceiverSettings) this.settings;
        int total = settings.msgMasks.effectiveRate();
        String interval2 = formatInterval(1000);
        String stream7;
        if (!active && total <= 0) {
            sendCommand("sso, Stream2,COM1,none,off \r\n");
            stream7 = "sso, Stream7,COM1,none,off \r\n";
        } else if (settings.msgMasks.ratesLocked) {
            sendCommand(String.format("sso,Stream2,COM1,ChannelStatus+DOP,%s\r\n", interval2));
            stream7 = String.format("sso,Stream7,COM1,MeasEpoch,%s\r\n", formatInterval(settings.msgMasks.rateBase));
        } else {
            sendCommand(String.format("sso,Stream2,COM1,MeasEpoch+ChannelStatus+DOP,%s\r\n", interval2));
            stream7 = "sso,Stream7,COM1,none,off \r\n";
        }
        sendCommand(stream7);
    }

    /**
     * A rate change here only re-sends stream 1 and the OSNMA setting through setNavPvtRate.
     */
    @Override
    public final void sendNavRate() {
        setNavPvtRate(true);
    }

    @Override
    public final int pollStatus() {
        return 0;
    }

    @Override
    public final void sendNavOptions() {
    }

    @Override
    public final void sendNavType(byte navType) {
    }

    /**
     * nav5Dynamics values 0, 2, 3 and 8 map to named models, and every other value maps to
     * Automotive; an NTRIP server is always Static, and the first argument is always Moderate, so
     * a value of 4 outside server mode gives "setReceiverDynamics, Moderate, Automotive\r\n".
     */
    @Override
    public final void setReceiverDynamics() {
        String setting;
        String dyn;
        switch (((ReceiverSettings) this.settings).nav5Dynamics) {
            case 0:
                dyn = "Pedestrian";
                break;
            case 2:
                dyn = "Static";
                break;
            case 3:
                dyn = "Quasistatic";
                break;
            case 8:
                dyn = "UAV";
                break;
            default:
                dyn = "Automotive";
                break;
        }
        if (((ReceiverSettings) this.settings).gnssState.isNtripServer()) {
            setting = "Static";
        } else {
            setting = dyn;
        }
        sendCommand("setReceiverDynamics, " + ("Moderate") + ", " + (setting) + "\r\n");
    }

    @Override
    public final void sendClear() {
    }

    @Override
    public final void onScreenStateChanged(boolean active, boolean isOn) {
    }

    /**
     * With surveyIn set the mode is Static with an automatic position; an NTRIP server without
     * surveyIn gets Static at the stored tmode coordinates; any other case configures a rover.
     */
    @Override
    public final void addSigState() {
        ReceiverSettings settings = (ReceiverSettings) this.settings;
        boolean timingMode = settings.gnssState.surveyIn;
        boolean rtcm3srv = settings.gnssState.isNtripServer() && !settings.gnssState.surveyIn;
        String mode;
        if (timingMode || rtcm3srv) {
            if (timingMode) {
                mode = "spm, Static, StandAlone, auto\r\n";
            } else {
                // Coordinates go out with nine decimals for latitude and longitude and four for
                // height, so 35.5, 139.25 and 40 become "sspg, Geodetic1, 35.500000000,
                // 139.250000000, 40.0000"; this line is sent before the spm line that names
                // Geodetic1.
                sendCommand(String.format("sspg, Geodetic1, %.9f, %.9f, %.4f\r\n", Double.valueOf(settings.gnssState.tmodeLat), Double.valueOf(settings.gnssState.tmodeLon), Double.valueOf(settings.gnssState.tmodeHeight)));
                mode = "spm, Static, StandAlone, Geodetic1\r\n";
            }
        } else {
            // Rover setup sends the sdca values and the VRS network RTK setting before selecting
            // the rover mode.
            sendCommand("sdca, 400.0, 60.0, 0.0, 600.0\r\n");
            sendCommand("setNetworkRTKConfig, VRS\r\n");
            mode = "spm, Rover, StandAlone+SBAS+DGPS+RTK \r\n";
        }
        sendCommand(mode);
    }

    /**
     * For an NTRIP server it sets RTCM formatting, the RTCM message list and interval, and then
     * SBF+NMEA+RTCMv3 data in/out; otherwise it sets SBF+NMEA only and turns RTCM output off.
     */
    @Override
    public final void addPowerState() {
        ReceiverSettings settings = (ReceiverSettings) this.settings;
        if ((settings.msgMasks.miscMask & 0x14000) != 0) {
            boolean outputEnabled = settings.usbExtActive;
        }
        if (settings.gnssState.isNtripServer()) {
            // Formatting uses the same signal list as tracking, derived from freqL5 and
            // connState.clas.
            sendCommand("setRTCMv3Formatting, 0," + buildSignalList(!settings.freqL5, settings.connState.clas) + "\r\n");
            String rtcm1005;
            // RTCM1008 is added to the output list and to the interval group only when rtcm1008Out
            // is set.
            if (settings.gnssState.rtcm1008Out) {
                rtcm1005 = "setRTCMv3Output, COM1, RTCM1005+RTCM1008";
            } else {
                rtcm1005 = "setRTCMv3Output, COM1, RTCM1005";
            }
            String rtcmRoute2;
            // srvRtcmType 1 selects RTCM1004, plus RTCM1012 with GLONASS; any other value builds
            // the MSM list, where useMsm4 picks the first number of each pair.
            if (settings.gnssState.srvRtcmType == 1) {
                rtcmRoute2 = rtcm1005.concat("+RTCM1004");
                if (settings.glonassEnabled) {
                    rtcmRoute2 = rtcmRoute2 + "+RTCM1012";
                }
            } else {
                rtcmRoute2 = rtcm1005.concat("+RTCM1075");
                if (settings.gpsEnabled) {
                    StringBuilder sb = new StringBuilder(rtcmRoute2);
                    sb.append(settings.gnssState.useMsm4 ? "+RTCM1115" : "+RTCM1117");
                    rtcmRoute2 = sb.toString();
                }
                if (settings.glonassEnabled) {
                    StringBuilder sb = new StringBuilder(rtcmRoute2);
                    sb.append(settings.gnssState.useMsm4 ? "+RTCM1085" : "+RTCM1087");
                    // RTCM1230 enters the output list only when GLONASS is enabled.
                    rtcmRoute2 = sb.toString() + "+RTCM1230";
                }
                if (settings.galileoEnabled) {
                    StringBuilder sb = new StringBuilder(rtcmRoute2);
                    sb.append(settings.gnssState.useMsm4 ? "+RTCM1095" : "+RTCM1097");
                    rtcmRoute2 = sb.toString();
                }
                if (settings.beidouEnabled) {
                    StringBuilder sb = new StringBuilder(rtcmRoute2);
                    sb.append(settings.gnssState.useMsm4 ? "+RTCM1125" : "+RTCM1127");
                    rtcmRoute2 = sb.toString();
                }
            }
            // With srvRtcmType 0, useMsm4 and rtcm1008Out off, and only GLONASS and Galileo
            // enabled, this sends "setRTCMv3Output, COM1,
            // RTCM1005+RTCM1075+RTCM1087+RTCM1230+RTCM1097\r\n".
            sendCommand(rtcmRoute2 + "\r\n");
            // srvRtcmInterval is cast to int, so any fractional part is truncated.
            sendCommand(settings.gnssState.rtcm1008Out ? "setRTCMv3Interval, RTCM1005|6+RTCM1007|8+RTCM1230, " + ((int) settings.gnssState.srvRtcmInterval) + "\r\n" : "setRTCMv3Interval, RTCM1005|6+RTCM1230, " + ((int) settings.gnssState.srvRtcmInterval) + "\r\n");
        }
        String str;
        if (!settings.gnssState.isNtripServer()) {
            sendCommand("setDataInOut, COM1, auto, SBF+NMEA\r\n");
            str = "setRTCMv3Output, COM1, none\r\n";
        } else {
            str = "setDataInOut, COM1, auto, SBF+NMEA+RTCMv3\r\n";
        }
        sendCommand(str);
    }

    @Override
    public final void sendMeasurementConfig() {
    }

    /**
     * Uses the L1/L2 branch when freqL1Sig or skipL6Sig is set, and the L5 branch otherwise; both
     * branches start with GPS signals and add others per enabled flag.
     */
    public final String buildSignalList(boolean freqL1Sig, boolean skipL6Sig) {
        String signalList;
        if (freqL1Sig || skipL6Sig) {
            StringBuilder s = new StringBuilder();
            s.append("GPSL1CA+");
            // skipL6Sig drops GPSL2C from the GPS part.
            s.append(skipL6Sig ? "GPSL2PY" : "GPSL2PY+GPSL2C");
            signalList = s.toString();
            // gpsEnabled adds the QZS signals; the GPS signals are present whatever its value.
            if (((ReceiverSettings) this.settings).gpsEnabled) {
                signalList = signalList + "+QZSL1CA+QZSL2C";
            }
            if (((ReceiverSettings) this.settings).glonassEnabled) {
                signalList = signalList + "+GLOL1CA+GLOL2CA";
            }
            if (((ReceiverSettings) this.settings).galileoEnabled) {
                signalList = signalList + "+GALL1BC+GALE5b";
            }
            if (((ReceiverSettings) this.settings).beidouEnabled) {
                signalList = signalList + "+BDSB1I+BDSB2I+BDSB3I";
            }
            // Example: freqL1Sig true, skipL6Sig false, and gpsEnabled and galileoEnabled set give
            // "GPSL1CA+GPSL2PY+GPSL2C+QZSL1CA+QZSL2C+GALL1BC+GALE5b".
            if (((ReceiverSettings) this.settings).sbasEnabled) {
                signalList = signalList + "+GEOL1";
            }
        } else {
            ReceiverSettings rs = (ReceiverSettings) this.settings;
            if (rs.gpsEnabled) {
                signalList = "GPSL1CA+GPSL2PY+GPSL2C+GPSL5+QZSL1CA+QZSL2C+QZSL5";
            } else {
                signalList = "GPSL1CA+GPSL2PY+GPSL2C+GPSL5";
            }
            if (rs.glonassEnabled) {
                signalList = signalList.concat("+GLOL1CA+GLOL2CA+GLOL3");
            }
            if (rs.galileoEnabled) {
                StringBuilder q = new StringBuilder(signalList).append("+GALL1BC+GALE5a");
                // With ntripOn set, the L5 list omits GALE5b.
                q.append(!rs.ntripOn ? "+GALE5b" : "");
                signalList = q.toString();
            }
            if (rs.beidouEnabled) {
                signalList = signalList + "+BDSB1I+BDSB2I+BDSB3I";
            }
            if (rs.sbasEnabled) {
                signalList = signalList + "+GEOL1+GEOL5";
            }
        }
        return (signalList.length() <= 0 || signalList.charAt(0) != '+') ? signalList : signalList.substring(1);
    }

    /**
     * Settings and connection go to NavSession; the methods above cast them back to
     * ReceiverSettings and BluetoothConnection.
     */
    public ReceiverCommandSender(ReceiverSettings settings, BluetoothConnection connection) {
        super(settings, connection);
    }
}
