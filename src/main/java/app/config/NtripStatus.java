/*
 * Tracks the state of a correction-data link and keeps a table of up to 15 entries keyed by the
 * prn field, whose values the summary labels as correction message types; it notifies observers
 * through the inherited publish. Entries are filled in one of two ways. updateSatellite and
 * updateSat count messages locally, while applyStatus copies a whole snapshot from a ChannelList,
 * including flags, mode, state, an error reason and the device IP. A nonzero flags value marks
 * snapshot mode, and the next local update clears the table and flags. getSatelliteSummary turns
 * the counts and elapsed time into one text line per entry.
 */
package app.config;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import app.gnss.ChannelList;
import app.gnss.Measurement;
import app.gnss.ObserverHolder;

public final class NtripStatus extends ObserverHolder {
    public int mode;
    public int state;
    public String ipAddress = "";
    /**
     * Holds the upper nibble of the mode byte from applyStatus. A nonzero value means the table
     * holds a device snapshot, and the next local update clears it.
     */
    public short flags = 0;
    public long startTime = 0;
    public long lastTime;
    public final StringBuffer textBuffer = new StringBuffer();
    public long lastUpdate;
    public String hostText;
    public boolean enabled = false;
    /**
     * Slots start out null. resetSatellites fills them, and updateSatellite and applyStatus write
     * into slots directly, so resetSatellites has to run first.
     */
    public final Measurement[] satellites = new Measurement[15];
    public String hostName = "";
    public String statusText = "";
    public int port = 0;
    public String message = "";
    public int satCount;


    public NtripStatus() {
        this.ipAddress = getLocalIp();
    }

    public static String getLocalIp() {
        String result = "";
        try {
            for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements(); ) {
                Enumeration<InetAddress> addrs = ifaces.nextElement().getInetAddresses();
                while (addrs.hasMoreElements()) {
                    String hostAddress = addrs.nextElement().getHostAddress();
                    if (!"127.0.0.1".equals(hostAddress) && !"0.0.0.0".equals(hostAddress) && hostAddress.indexOf(":") == -1) {
                        result = hostAddress + "\r\n";
                    }
                }
            }
        } catch (Exception e) {
        }
        if (result.equals("")) return "127.0.0.1";
        // Removes the two-character "\r\n" appended above. When nothing matched, the loopback
        // address is returned instead.
        return result.substring(0, result.length() - 2);
    }

    public final void resetSatellites() {
        state = 0;
        synchronized (this) {
            satCount = 0;
            for (int i = 0; i < 15; i++) {
                satellites[i] = new Measurement();
            }
        }
    }

    /**
     * Looks up prn among the first satCount slots, and a new prn takes the next free slot. Once 15
     * distinct values are held, further new ones are ignored.
     */
    public final void updateSatellite(int prn, int freq) {
        if (this.flags != 0) {
            resetSatellites();
            this.flags = 0;
        }
        for (int i = 0; i < satCount; i++) {
            if (prn == satellites[i].prn) {
                updateSat(satellites[i], prn, freq);
                return;
            }
        }
        if (satCount < 15) {
            // The first entry sets startTime, which getSatelliteSummary uses as the base for
            // elapsed seconds.
            if (satCount == 0) startTime = System.currentTimeMillis();
            updateSat(satellites[satCount], prn, freq);
            satCount++;
        }
    }

    /**
     * Returns an empty string when flags is 64 or above and the bare hostName when port is 0.
     * Otherwise it returns host:port, so hostName "caster" with port 2101 gives "caster:2101".
     */
    public final String getHostPort() {
        short flags = this.flags;
        String result = "";
        if (flags >= 64 || this.port == 0) {
            return flags < 64 ? this.hostName : result;
        }
        return new StringBuilder().append(this.flags < 64 ? this.hostName : result).append(":").append(Integer.toString(this.port)).toString();
    }

    public final String getSatelliteSummary() {
        StringBuffer sb = this.textBuffer;
        if (sb.length() > 0) {
            sb.delete(0, sb.length());
        }
        // Gives elapsed whole seconds. In snapshot mode startTime is 0, so this is the device's
        // timeStamp divided by 1000.
        long adjTime = (lastTime - startTime) / 1000L;
        for (int i = 0; i < satCount; i++) {
            // Computes the average seconds between messages in tenths, rounded by adding 0.5
            // before truncation. For example, 60 s over 40 messages gives 600/40 + 0.5 = 15.5,
            // truncated to 15, shown as 1.5.
            double snrVal = (adjTime * 10) / (double) satellites[i].carrier + 0.5;
            int snrInt = (int) snrVal;
            String prnName;
            switch (satellites[i].prn) {
                case 1033:
                case 1007:
                case 1008:
                    prnName = "Ant desc";
                    break;
                case 1074:
                case 1075:
                case 1077:
                    prnName = "GPS";
                    break;
                case 1084:
                case 1085:
                case 1087:
                    prnName = "GLONASS";
                    break;
                case 1094:
                case 1095:
                case 1097:
                    prnName = "Galileo";
                    break;
                case 1114:
                case 1115:
                case 1117:
                    prnName = "QZSS";
                    break;
                case 1124:
                case 1125:
                case 1127:
                    prnName = "BeiDou";
                    break;
                case 1230:
                    prnName = "GLONASS cpb";
                    break;
                case 10403:
                    prnName = "L6E SSR";
                    break;
                case 4072:
                    prnName = "Ref st";
                    break;
                case 4073:
                    prnName = "L6D CSSR";
                    break;
                case 1001:
                case 1002:
                    prnName = "L1 GPS";
                    break;
                case 1003:
                case 1004:
                    prnName = "L1L2 GPS";
                    break;
                case 1005:
                    prnName = "St ARP";
                    break;
                case 1006:
                    prnName = "St ARP Ant";
                    break;
                case 1009:
                case 1010:
                    prnName = "L1 GLO";
                    break;
                case 1011:
                case 1012:
                    prnName = "L1L2 GLO";
                    break;
                case 1013:
                    prnName = "Msg Rates";
                    break;
                case 1015:
                case 1016:
                case 1017:
                    prnName = "GPS Cor Diff";
                    break;
                default:
                    prnName = "";
                    break;
            }
            sb.append(prnName);
            sb.append(" ");
            sb.append(Integer.toString(satellites[i].prn));
            sb.append(" ");
            sb.append(" (");
            sb.length();
            // An entry not flagged valid shows "-" once 30 or more elapsed seconds have passed
            // since it was last printed as valid.
            sb.append(!satellites[i].valid && adjTime - satellites[i].timestamp >= 30 ? "-" : Float.toString((float) snrInt / 10.0f));
            sb.append(")");
            sb.append("\r\n");
            // valid is used up here. timestamp records when fresh data was last shown, which
            // starts the 30 s clock for the dash.
            if (satellites[i].valid) {
                satellites[i].timestamp = adjTime;
                satellites[i].valid = false;
            }
        }
        // Drops the trailing "\r\n" of the last line. The length check leaves an empty summary
        // untouched.
        if (sb.length() > 3) sb.delete(sb.length() - 2, sb.length());
        return sb.toString();
    }

    public final void applyStatus(ChannelList status) {
        byte newFlags = status.mode;
        // The byte is sign-extended and then masked, so flags ends up between 0 and 240. For
        // example, 0x21 gives flags 32 and mode 1, which getModeText reports as the client on
        // Android. With flags 0 the previous mode is kept.
        this.flags = (short) (newFlags & 0xF0);
        if (this.flags != 0) mode = (newFlags & 0xF);
        // Does not publish here, because one publish runs at the end after every field is copied.
        setState(status.reserved1, false);
        String reason;
        switch (status.reserved2) {
            case 0:
                reason = "";
                break;
            case 2:
                reason = "Ntrip caster response error";
                break;
            case 3:
                reason = "Unable to create socket";
                break;
            case 4:
                reason = "Wifi could not be connected";
                break;
            case 5:
                reason = "Cannot resolve ip adrress";
                break;
            case 6:
                reason = "Unable to connect host";
                break;
            case 7:
                reason = "Send query failed";
                break;
            case 8:
                reason = "Recvieve query  failed";
                break;
            case 9:
                reason = "Data send error";
                break;
            case 10:
                reason = "Data read error";
                break;
            case 11:
                reason = "Bad mountpoint error";
                break;
            case 12:
                reason = "401 Not authrized";
                break;
            case 14:
                reason = "SSID not specified";
                break;
            case 15:
                reason = "HOST not specified";
                break;
            default:
                reason = "Unknown reasons";
                break;
        }
        this.message = reason;

        // The IP arrives packed low byte first, so 0x0501A8C0 formats as 192.168.1.5.
        if (status.version4 == 2) {
            int ip = status.optionalValue;
            this.ipAddress = String.format("%d.%d.%d.%d", ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, (ip >> 24) & 0xFF);
        }

        this.startTime = 0;
        // Clamps count to 0..15 and to the channels array length, so a larger channelCount cannot
        // index past either array.
        int count = Math.max(0, Math.min(status.channelCount, Math.min(this.satellites.length, status.channels.length)));
        for (int i = 0; i < count; i++) {
            Measurement sat = status.channels[i];
            this.satellites[i].prn = sat.prn;
            // Compared before carrier is overwritten, so an entry is valid only when its count
            // changed and is positive.
            this.satellites[i].valid = (this.satellites[i].carrier != sat.carrier) && (sat.carrier > 0);
            this.satellites[i].doppler = sat.doppler;
            this.satellites[i].carrier = sat.carrier;
        }
        synchronized (this) {
            if (this.satCount != count) this.satCount = count;
        }
        this.lastTime = status.timeStamp;
        // Also restarts the 500 ms throttle in updateSat.
        this.lastUpdate = System.currentTimeMillis();
        publish();
    }

    /**
     * doppler accumulates freq and carrier counts calls. valid requires both this call's freq and
     * the running doppler total to be positive.
     */
    public final void updateSat(Measurement sat, int prn, int freq) {
        if (this.flags != 0) {
            resetSatellites();
            this.flags = 0;
        }
        sat.prn = (short) prn;
        sat.doppler += freq;
        sat.carrier++;
        sat.valid = (freq > 0) && (sat.doppler > 0);
        // publish runs at most once per 500 ms of updates.
        if (System.currentTimeMillis() - this.lastUpdate > 500) {
            publish();
            this.lastUpdate = System.currentTimeMillis();
        }
        // lastTime moves on every call, so the summary's elapsed time runs from the first entry to
        // the latest message.
        this.lastTime = System.currentTimeMillis();
    }

    public final void setState(int value, boolean reset) {
        // Entering state 5 ("Running") refreshes the local IP. The reset argument only controls
        // whether observers are notified.
        if (value == 5) this.ipAddress = getLocalIp();
        this.state = value;
        if (reset) publish();
    }

    public final String getStateText() {
        switch (state) {
            case 0:  return "Not started";
            case 1:  return "Connecting";
            case 2:  return "Connected";
            case 3:  return "Wait for client";
            case 5:  return "Running";
            case 6:  return "Closed";
            case 7:  return "Wait for peer";
            case 8:  return "Wifi connecting";
            case 9:  return "Wait for retry";
            case 10: return "Wait for pos by GGA";
            default: return "";
        }
    }

    /**
     * When flags is set, mode 1 gets a label only if flags equals exactly 16, 32, 64 or 128; a
     * combination such as 48 falls through to "". When flags is 0, enabled chooses between the
     * receiver and Android wording.
     */
    public final String getModeText() {
        int m = mode & 0xF;
        if (this.flags != 0) {
            if (m == 1) {
                if (16 == this.flags) return "Ntrip client on receiver";
                else if (32 == this.flags) return "Ntrip client on Android";
                else if (64 == this.flags) return "RTCM from Serlal port";
                else if (128 == this.flags) return "RTCM from MB Base";
            }
            if (m == 2) return enabled ? "Ntrip server on receiver" : "Ntrip server on Android";
            if (m == 6) return "Ntrip self caster";
        } else {
            if (m == 1) return enabled ? "Ntrip client on receiver" : "Ntrip client on Android";
            if (m == 2) return enabled ? "Ntrip server on receiver" : "Ntrip server on Android";
            if (m == 6) return "Ntrip self caster";
        }
        return "";
    }

}
