/*
 * Holds either content info (a clip, source, flags, link URI and extras) or, for the GPS service,
 * pending action bits in source with an int value for each bit in a map kept in linkUri.
 * updateFlags adds bits under the holder's lock. runPendingActions takes the service holder's bits
 * in one locked swap, runs the block for each bit against the service, and then clears target's
 * value map if target has no bits. getValue reads a bit's value and gives 0 when none is stored.
 * The content-info paths check input on copy, convert to the androidx ContentInfoCompat in build,
 * and print readable names in toString.
 */
package app.window.insets;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContentInfo;

import androidx.core.view.ContentInfoCompat;

import app.config.GpsService;
import app.config.MessageRateConfig;
import app.config.NavSession;
import app.config.NtripSettings;
import app.config.NtripStatus;
import app.config.ReceiverCommandSender;
import app.config.ReceiverSettings;
import app.config.SdCardLogger;
import app.config.GpsSession;
import app.config.ToneController;
import app.config.TrackLogger;
import app.config.WaypointLogger;
import app.bluetooth.FirmwareUploader;
import app.gnss.FileDldStat;
import app.bluetooth.DownloadStatus;
import app.layers.MeshTileManager;
import app.layers.GeoidGrid;
import app.gnss.GnssDataParser;
import app.gnss.NavState;
import app.gnss.StatePacket;
import app.device.ReceiverDevice;
import status.GpsFixState;
import status.PositionFixEvent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

// Modes 0 and 1 build and hold content info; mode 2 holds the pending action bits and their values for the GPS service.
public final class ContentInfoCompatImpl {
    /**
     * A ClipData in modes 0 and 1. The mode-2 constructor stores an int[4] here, so getClip and
     * build fail their casts on that holder.
     */
    public final Object clip;
    /**
     * A Bundle for content info. In mode 2 this is the owning GpsService, which runPendingActions
     * reaches through target.extras.
     */
    public Object extras;
    /**
     * Content flags. In mode 2 this is the scratch slot that getValue writes each value it reads
     * into.
     */
    public int flags;
    /**
     * A Uri for content info. In mode 2 this is the HashMap from action bit to its int value.
     */
    public Object linkUri;
    /**
     * 0 from the ClipData constructor, 1 from the copy constructor, 2 from the service
     * constructor. Only toString reads it here.
     */
    public int mode;
    /**
     * Content source 0–5, or in mode 2 the pending action bits, guarded by this object's lock.
     */
    public int source;

    /**
     * Leaves mode 0, flags 0, and link URI and extras null. Unlike the copy constructor, it does
     * not range-check source.
     */
    public ContentInfoCompatImpl(ClipData data, int source) {
        clip = data;
        this.source = source;
    }

    /**
     * Copies another content holder and checks what the first constructor does not. The clip must
     * be non-null. The source must lie in 0–5: 6 fails as too high and -1 as too low. Flags may
     * hold only bit 1: flags 3 gives 3 & 1 = 1, not 3, and fails. The other holder must be in mode
     * 0 or 1, because a mode-2 holder's int[] clip fails the ClipData cast.
     */
    public ContentInfoCompatImpl(ContentInfoCompatImpl other) {
        mode = 1;
        ClipData clipData = (ClipData) other.clip;
        Objects.requireNonNull(clipData);
        clip = clipData;
        int otherSource = other.source;
        if (otherSource < 0) {
            throw new IllegalArgumentException(String.format(Locale.US, "%s is out of range of [%d, %d] (too low)",
                    "source", Integer.valueOf(0), Integer.valueOf(5)));
        }
        if (otherSource > 5) {
            throw new IllegalArgumentException(String.format(Locale.US, "%s is out of range of [%d, %d] (too high)",
                    "source", Integer.valueOf(0), Integer.valueOf(5)));
        }
        source = otherSource;
        int otherFlags = other.flags;
        if ((otherFlags & 1) != otherFlags) {
            throw new IllegalArgumentException("Requested flags 0x" + Integer.toHexString(otherFlags) + ", but only 0x"
                    + Integer.toHexString(1) + " are allowed");
        }
        flags = otherFlags;
        linkUri = (Uri) other.linkUri;
        extras = (Bundle) other.extras;
    }

    /**
     * The second argument is ignored.
     */
    public ContentInfoCompatImpl(GpsService service, int unused) {
        this(service);
    }

    /**
     * Starts with no pending bits, an empty value map and flags 0. It keeps the service so that
     * updateFlags and runPendingActions can reach it.
     */
    public ContentInfoCompatImpl(GpsService service) {
        this.mode = 2;
        this.extras = service;
        this.source = 0;
        this.clip = new int[4];
        this.linkUri = new HashMap<>();
        this.flags = 0;
    }

    public final ClipData getClip() {
        return (ClipData) this.clip;
    }

    public final int getFlags() {
        return this.flags;
    }

    /**
     * Adds action bits to source (not to flags) under this lock. A lone 8 drops a pending 4 and a
     * lone 4 drops a pending 8, so the later of the two wins. The test is on equality, so a
     * combined value such as 12 cancels nothing.
     */
    public final void updateFlags(int flags) {
        synchronized (this) {
            if (flags == 8) {
                this.source &= ~4;
            } else if (flags == 4) {
                this.source &= ~8;
            }
            this.source = flags | this.source;
            // Bit 4 never stays pending. Once it is set, fixTimer.onScreenStateChanged(true, true)
            // runs at once and every pending bit is cleared. Example: pending 9 (1 | 8) and a call
            // with 4 gives 1, then 5, then the call and 0, so bit 1 is dropped as well.
            if ((this.source & 4) > 0) {
                ((GpsService) this.extras).fixTimer.onScreenStateChanged(true, true);
                this.source = 0;
            }
        }
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final void setLinkUri(Uri uri) {
        this.linkUri = uri;
    }

    public final int getSource() {
        return this.source;
    }

    public final void setExtras(Bundle bundle) {
        this.extras = bundle;
    }

    /**
     * Reads the value stored for key under this lock, passing it through the flags field. A
     * missing key makes get return null and the unboxing throw. That exception, like one from a
     * linkUri that is not a Map, is caught and leaves the reset 0, so callers cannot tell an
     * absent value from a stored 0.
     */
    public final int getValue(int key) {
        synchronized (this) {
            // The reset comes first so that a failed lookup gives 0 rather than the previous value
            // read.
            this.flags = 0;
            try {
                this.flags = ((Integer) ((Map) this.linkUri).get(key)).intValue();
            } catch (Exception unused) {
            }
            int value = this.flags;
            return value;
        }
    }

    /**
     * Runs each pending action bit once, in the order of the blocks below rather than bit order,
     * taking its bits first. Bits come from the service's own holder; values
     * mostly come from target.
     */
    public static void runPendingActions(ContentInfoCompatImpl target) {
        ContentInfoCompatImpl pending = ((GpsService) target.extras).extras;
        int actions;
        // Taken under the holder's lock: a bit given while the blocks below run waits for the next run.
        synchronized (pending) {
            actions = pending.source;
            pending.source = 0;
        }
        if (actions != 0) {
            // Every block below reads the service afresh through target.extras, which must hold
            // the GpsService.
            GpsService service = (GpsService) target.extras;
            // Records this run's bits on the service before any block runs.
            service.flags = actions;
            // Bit 1 restarts the whole session. Server clients stop, a pending fix event is
            // published once, and the config sequence runs. The parser modes are then taken from
            // the settings, and the NTRIP client, log file, server, composite and output clients,
            // test providers, sensors and filters start in this fixed order.
            if ((actions & 1) > 0) {
                service.handler.stopServerClients();
                PositionFixEvent fixEvent = ((GpsService) target.extras).bluetoothStatus.fixEvent;
                if (fixEvent.pending) {
                    fixEvent.pending = false;
                    fixEvent.publish();
                }
                GpsService current = (GpsService) target.extras;
                // sessionClosing stays true from here until after the fix state is published
                // below.
                current.handler.sessionClosing = true;
                current.fixTimer.runConfigSequence();
                current = (GpsService) target.extras;
                ((GnssDataParser) current.handler.solver.parser).strictMode = current.navState.isRateBoostable();
                current = (GpsService) target.extras;
                ((GnssDataParser) current.handler.solver.parser).keepUnfixed = current.navState.ntripOn;
                GpsService.refreshStatus(current);
                ((GpsService) target.extras).handler.ensureNtripClient();
                ((GpsService) target.extras).handler.openLogFile();
                ((GpsService) target.extras).handler.refreshLogMode();
                ((GpsService) target.extras).handler.ensureServerClient();
                ((GpsService) target.extras).handler.startCompositeClient();
                ((GpsService) target.extras).handler.startOutputClient(false);
                ((GpsService) target.extras).handler.setupTestProviders();
                ((GpsService) target.extras).handler.configureSensors();
                ((GpsService) target.extras).handler.initPositionFilters();
                current = (GpsService) target.extras;
                ToneController tone = current.configHolder;
                tone.toneEnabled = current.navState.rtkBeep;
                tone.lastLevel = 0;
                GpsFixState fixState = current.bluetoothStatus.fixState;
                MessageRateConfig masks = current.navState.msgMasks;
                byte mode;
                if (masks.msmEnabled) {
                    mode = (byte) 2;
                } else {
                    mode = 0;
                }
                // The fix state flags are 2 for MSM output plus 4 for time output. For example,
                // MSM off and time on gives 4, and both on gives 6.
                fixState.applyFlags(masks.timeEnabled ? (byte) (mode | 4) : mode);
                ((GpsService) target.extras).bluetoothStatus.fixState.publish();
                current = (GpsService) target.extras;
                current.handler.sessionClosing = false;
                current.bluetoothStatus.getClass();
                // The SBAS list is cleared and published, and the rate config is reset and
                // published, together under the rateConfig lock.
                synchronized (((GpsService) target.extras).rateConfig) {
                    ((GpsService) target.extras).sbasConfig.items.clear();
                    ((GpsService) target.extras).sbasConfig.publish();
                    ((GpsService) target.extras).rateConfig.reset();
                    ((GpsService) target.extras).rateConfig.publish();
                }
            }
            // Bits 2048 and 4096 share one block, and 4096 wins: both together turn P2P on, and
            // 2048 alone turns it off. Turning P2P on also marks the connection state as not
            // connected.
            if ((actions & 2048) > 0 || (actions & 4096) > 0) {
                GpsService current = (GpsService) target.extras;
                ReceiverSettings settings = current.navState;
                NtripSettings ntrip = settings.gnssState;
                boolean p2pEnabled;
                if ((actions & 4096) > 0) {
                    p2pEnabled = true;
                } else {
                    p2pEnabled = false;
                }
                ntrip.p2pEnabled = p2pEnabled;
                if (p2pEnabled) {
                    settings.connState.connected = false;
                }
                ((GnssDataParser) current.handler.solver.parser).strictMode = false;
                ((GnssDataParser) current.handler.solver.parser).keepUnfixed = false;
                current.fixTimer.resetState();
                current = (GpsService) target.extras;
                NtripSettings ntripSettings = current.navState.gnssState;
                // The server mountpoint is replaced by the formatted device code only when
                // bizNtripSrv is set.
                if (ntripSettings.bizNtripSrv) {
                    ntripSettings.srvMountpoint = current.handler.formatDeviceCode();
                }
                ((GpsService) target.extras).handler.ensureNtripClient();
                ((GpsService) target.extras).handler.ensureServerClient();
                ((GpsService) target.extras).handler.startCompositeClient();
                ((GpsService) target.extras).handler.startOutputClient(false);
                ((GpsService) target.extras).handler.configureSensors();
                GpsService.refreshStatus((GpsService) target.extras);
                ((GpsService) target.extras).handler.initPositionFilters();
                ((GpsService) target.extras).handler.setupTestProviders();
                current = (GpsService) target.extras;
                PositionFixEvent fixEvent = current.bluetoothStatus.fixEvent;
                ReceiverSettings navState = current.navState;
                // Mock output counts as active when any of the low four bits of outputMode is set:
                // 3 gives true, and 16 gives false.
                fixEvent.mockActive = (navState.outputMode & 15) > 0;
                navState.liveState.postValue(navState);
                synchronized (((GpsService) target.extras).rateConfig) {
                    ((GpsService) target.extras).sbasConfig.items.clear();
                    ((GpsService) target.extras).sbasConfig.publish();
                    ((GpsService) target.extras).rateConfig.reset();
                    ((GpsService) target.extras).rateConfig.publish();
                }
            }
            // Bit 8 pairs with bit 4, which updateFlags handles at once. This call passes false,
            // false.
            if ((actions & 8) > 0) {
                ((GpsService) target.extras).fixTimer.onScreenStateChanged(false, false);
            }
            if ((actions & 16777216) == 16777216) {
                // Values 0, 1, 32 and 33 take the message-mask path below, and a missing value
                // reads as 0. Any other value sets the send flag. In this first path, 49 and 51
                // also change the secondary fix state, and 3 and 49 disable. So 49 gives
                // updateSendFlag(false, true), 51 gives (true, true), 3 gives (false, false), and
                // 2 gives (true, false).
                int logMask = target.getValue(16777216);
                if (logMask != 1 && logMask != 0 && logMask != 33 && logMask != 32) {
                    boolean fixOutput;
                    if (logMask != 49 && logMask != 51) {
                        fixOutput = false;
                    } else {
                        fixOutput = true;
                    }
                    boolean disable;
                    if (logMask != 3 && logMask != 49) {
                        disable = false;
                    } else {
                        disable = true;
                    }
                    ReceiverSettings settings = ((GpsService) target.extras).navState;
                    boolean enable = !disable;
                    settings.updateSendFlag(enable, fixOutput);
                    ((GpsService) target.extras).fixTimer.sendRawOutputConfig();
                    ((GpsService) target.extras).fixTimer.runConfigSequence();
                    ((GpsService) target.extras).fixTimer.computeState(0, true);
                    if (fixOutput) {
                        GpsFixState fixState = ((GpsService) target.extras).bluetoothStatus.fixState;
                        // secondaryLocked takes the disable value and secondaryPlaying takes its inverse.
                        fixState.secondaryLocked = disable;
                        fixState.secondaryPlaying = enable;
                        fixState.publish();
                    }
                    GpsSession handler = ((GpsService) target.extras).handler;
                    int sharedState = GpsSession.DEFAULT_STATE;
                    handler.refreshLogMode();
                } else {
                    // Here 32 and 33 pick the MSM mask, and 0 and 1 pick the UBX mask. Values 0
                    // and 32 disable: 0 turns UBX off, 1 on, 32 MSM off, and 33 MSM on. A missing
                    // value therefore turns UBX off.
                    boolean msmMask;
                    if (logMask != 32 && logMask != 33) {
                        msmMask = false;
                    } else {
                        msmMask = true;
                    }
                    boolean disable;
                    if (logMask != 0 && logMask != 32) {
                        disable = false;
                    } else {
                        disable = true;
                    }
                    ReceiverSettings settings = ((GpsService) target.extras).navState;
                    boolean enable = !disable;
                    MessageRateConfig masks = settings.msgMasks;
                    if (msmMask) {
                        masks.msmEnabled = enable;
                    } else {
                        masks.ubxEnabled = enable;
                    }
                    // The masks are applied from the default preferences and recomputed before the
                    // config commands and the message mask go to the receiver.
                    settings.applyMsgMasks(PreferenceManager.getDefaultSharedPreferences(settings.context));
                    settings.updateMsgMasks();
                    ((GpsService) target.extras).fixTimer.sendRawOutputConfig();
                    ((GpsService) target.extras).fixTimer.sendNavConfig2();
                    GpsService current = (GpsService) target.extras;
                    current.fixTimer.sendMode(current.navState.computeMsgMask());
                    StatePacket packet = ((GpsService) target.extras).powerConfig;
                    // powerConfig may be null. When disabling, its text buffer first goes through
                    // StatePacket.clearBytes. The packet is sent again only for the MSM mask.
                    if (packet != null) {
                        if (disable) {
                            byte[] buffer = packet.text;
                            StatePacket.clearBytes(buffer);
                            byte[] bytes = "".getBytes();
                            System.arraycopy(bytes, 0, buffer, 0, bytes.length);
                        }
                        if (msmMask) {
                            current = (GpsService) target.extras;
                            current.fixTimer.sendPacket(current.powerConfig);
                        }
                    }
                    if (msmMask) {
                        GpsFixState fixState = ((GpsService) target.extras).bluetoothStatus.fixState;
                        fixState.primaryPlaying = enable;
                        fixState.primaryReady = enable;
                        fixState.publish();
                    }
                    GpsSession handler = ((GpsService) target.extras).handler;
                    int sharedState = GpsSession.DEFAULT_STATE;
                    // The output client restarts with the MSM choice as its argument, whichever
                    // way the mask was switched.
                    handler.startOutputClient(msmMask);
                    StatePacket resetPacket = ((GpsService) target.extras).powerConfig;
                    // Only value 0 resets the packet, and only after the packet was used above.
                    // Value 32 sends it without a reset.
                    if (resetPacket != null && logMask == 0) {
                        resetPacket.reset();
                    }
                }
            }
            if ((actions & 16) == 16) {
                ((GpsService) target.extras).fixTimer.queryDeviceInfo();
            }
            // Bits 32 and 64 send the same command with different type bytes.
            if ((actions & 32) == 32) {
                ((GpsService) target.extras).fixTimer.sendNavType((byte) 7);
            }
            if ((actions & 64) == 64) {
                ((GpsService) target.extras).fixTimer.sendNavType((byte) 53);
            }
            // A missing value reads as 0, so false is sent.
            if ((actions & 8388608) == 8388608) {
                ((GpsService) target.extras).fixTimer.sendEnable(target.getValue(8388608) == 1);
            }
            // Bits 256, 512 (with value 0) and 1024 each notify state 108 and clear running. Bit
            // 256 also sets the send flag and stops tracking first.
            if ((actions & 256) == 256) {
                ((GpsService) target.extras).navState.updateSendFlag(true, false);
                ((GpsService) target.extras).fixTimer.stopTracking();
                ((GpsService) target.extras).notifyState(108, 0);
                ((GpsService) target.extras).running = false;
            }
            if ((actions & 512) == 512) {
                // sendPowerSave gets the value as it is. A value of 0, which includes a missing
                // value, also ends the run, as bit 1024 does.
                int recordStop = target.getValue(512);
                ((GpsService) target.extras).fixTimer.sendPowerSave(recordStop);
                if (recordStop == 0) {
                    ((GpsService) target.extras).notifyState(108, 0);
                    ((GpsService) target.extras).running = false;
                }
            }
            if ((actions & 1024) == 1024) {
                ((GpsService) target.extras).notifyState(108, 0);
                ((GpsService) target.extras).running = false;
            }
            // Bits 128 and 8192 differ only in the flag they pass: the service's started state, or
            // false. Both skip the work when fixTimer or navState is null, and reset timers only
            // when there is a handler.
            if ((actions & 128) == 128) {
                GpsService current = (GpsService) target.extras;
                ReceiverDevice session = current.fixTimer;
                if (session != null && current.navState != null) {
                    session.onUserFlagReceived(current.started);
                    GpsSession handler = ((GpsService) target.extras).handler;
                    if (handler != null) {
                        handler.resetTimers();
                    }
                }
            }
            if ((actions & 8192) == 8192) {
                GpsService current = (GpsService) target.extras;
                ReceiverDevice session = current.fixTimer;
                if (session != null && current.navState != null) {
                    session.onUserFlagReceived(false);
                    GpsSession handler = ((GpsService) target.extras).handler;
                    if (handler != null) {
                        handler.resetTimers();
                    }
                }
            }
            if ((actions & 16384) == 16384) {
                ReceiverDevice session = ((GpsService) target.extras).fixTimer;
                // Only the NavSession drivers (ReceiverCommandSender included) act on this bit;
                // others ignore it.
                if (session != null && (session instanceof NavSession || session instanceof ReceiverCommandSender)) {
                    int request = target.getValue(16384);
                    // The log directory is resolved before the branch, although only uploads 24
                    // and 25 use it.
                    String storageDir = TrackLogger.getLogDirectory(((GpsService) target.extras).context);
                    // 24 uploads the semi-dynamic parameter file in force today (if there is one)
                    // to the receiver, 25 uploads the geoid file, and 22 asks the receiver for its GNSS
                    // firmware (.suf) update, whose progress a new FileDldStat follows from code 200.
                    // Any other value, a missing one included, reconnects the device.
                    if (request == 24) {
                        FirmwareUploader downloader = new FirmwareUploader();
                        String selectedFile = MeshTileManager.getCurrentFileName(((GpsService) target.extras).context);
                        // Upload 24 is skipped when the returned file name is empty.
                        if (!selectedFile.equals("")) {
                            GpsService current = (GpsService) target.extras;
                            Context context = current.context;
                            downloader.upload(selectedFile, current.gpsDevice, storageDir);
                        }
                    } else if (request == 25) {
                        FirmwareUploader downloader = new FirmwareUploader();
                        GpsService current = (GpsService) target.extras;
                        Context context = current.context;
                        String defaultName = GeoidGrid.version;
                        downloader.upload("jgeoid2.2.bin", current.gpsDevice, storageDir);
                    } else if (request == 22) {
                        ((GpsService) target.extras).handler.stopServerClients();
                        ((GpsService) target.extras).fixTimer.sendFirmwareName();
                        ((GpsService) target.extras).handler.rangeParser = new FileDldStat();
                        DownloadStatus workRequest = ((GpsService) target.extras).handler.rangeParser.result;
                        workRequest.code = 200;
                        FileDldStat.sDispatcher.postValue(workRequest);
                    } else {
                        ((GpsService) target.extras).handler.stopServerClients();
                        GpsService current = (GpsService) target.extras;
                        byte deviceType = current.bluetoothStatus.svInfo.type;
                        if (deviceType == 1) {
                            current.navState.connState.getClass();
                        }
                        GpsService reconnecting = (GpsService) target.extras;
                        // If downloadFirmware returns true, the run ends with running false. If it
                        // returns false, the NTRIP client is started again.
                        if (reconnecting.fixTimer.downloadFirmware(reconnecting.context, deviceType)) {
                            ((GpsService) target.extras).running = false;
                        } else {
                            ((GpsService) target.extras).handler.ensureNtripClient();
                        }
                    }
                }
            }
            // With bit 32768 and a connection, an NTRIP server in P2P mode stops its server
            // clients, and anything else sends the send mask and sets status 6. Without a
            // connection, the server clients stop.
            if ((actions & 32768) == 32768) {
                GpsService current = (GpsService) target.extras;
                ReceiverSettings settings = current.navState;
                if (settings.connState.connected) {
                    GpsService active;
                    // active is assigned only when isNtripServer returns true, because && stops at
                    // a false left side. It is used only in that branch.
                    if (settings.gnssState.isNtripServer()
                            && (active = (GpsService) target.extras).navState.gnssState.p2pEnabled) {
                        active.handler.stopServerClients();
                    } else {
                        GpsService sending = (GpsService) target.extras;
                        sending.fixTimer.sendMode(sending.navState.computeSendMask());
                        ((GpsService) target.extras).statusCache.setState(6, true);
                    }
                } else {
                    current.handler.stopServerClients();
                }
            }
            // Bit 524288 sends the message mask when connected, and otherwise restarts the server
            // and NTRIP clients. Either way the satellite status is reset and its start and last
            // times are set to the same instant, so elapsed time starts at zero.
            if ((actions & 524288) == 524288) {
                GpsService current = (GpsService) target.extras;
                ReceiverSettings settings = current.navState;
                if (settings.connState.connected) {
                    current.fixTimer.sendMode(settings.computeMsgMask());
                } else {
                    GpsSession handler = current.handler;
                    int sharedState = GpsSession.DEFAULT_STATE;
                    handler.ensureServerClient();
                    ((GpsService) target.extras).handler.ensureNtripClient();
                }
                NtripStatus solution = ((GpsService) target.extras).statusCache;
                if (solution != null) {
                    solution.resetSatellites();
                    solution.lastTime = solution.startTime = System.currentTimeMillis();
                }
            }
            if ((actions & 65536) == 65536) {
                ((GpsService) target.extras).fixTimer.onUserFlagReceived(true);
                GpsService current = (GpsService) target.extras;
                // rtcmMessage is created once and kept across runs, and moved is set from sendGga
                // only when it is created. ubxSender, by contrast, is replaced on every run.
                if (current.handler.rtcmMessage == null) {
                    current.handler.rtcmMessage = new NavState();
                    current.handler.rtcmMessage.moved = current.navState.gnssState.sendGga > 0;
                }
                current.ubxSender = new WaypointLogger(current.context, current.navState, current.bluetoothStatus);
            }
            if ((actions & 131072) == 131072) {
                int deviceChange = target.getValue(131072);
                // If the low three bits equal 3, the suffix from ReceiverSettings.getBtSuffix is
                // sent. Otherwise, if bit 4 is set, the button action is sent. Otherwise the
                // version rate is applied with bit 1 as its flag. Examples: 3 and 11 send the
                // suffix, 7 and 4 send the action, 1 gives applyVersionRate(true, true, ...), and
                // 0 or a missing value gives (true, false, ...).
                if ((deviceChange & 7) == 3) {
                    GpsService current = (GpsService) target.extras;
                    current.fixTimer.sendButtonSuffix(ReceiverSettings.getBtSuffix(current.context));
                } else if ((deviceChange & 4) > 0) {
                    ((GpsService) target.extras).fixTimer.sendButtonAction();
                } else {
                    GpsService current = (GpsService) target.extras;
                    current.fixTimer.applyVersionRate(true, (deviceChange & 1) > 0,
                            current.bluetoothStatus.svInfo.text);
                }
            }
            if ((actions & 262144) == 262144) {
                // Only the low two bits count, so 2 gives true and 4 gives false.
                int antennaState = target.getValue(262144) & 3;
                ((GpsService) target.extras).fixTimer.applyVersionRate(false, antennaState > 0, "");
            }
            if ((actions & 4194304) == 4194304) {
                // Value 1 reloads the preferences and recomputes with command 0. Any other value,
                // a missing one included, runs command 16 and notifies state 130 with the result
                // only when that result is 0.
                if (target.getValue(4194304) == 1) {
                    ((GpsService) target.extras).navState.reloadPreferences();
                    ((GpsService) target.extras).fixTimer.computeState(0, true);
                } else {
                    int result = ((GpsService) target.extras).fixTimer.computeState(16, false);
                    if (result == 0) {
                        ((GpsService) target.extras).notifyState(130, result);
                    }
                }
            }
            if ((actions & 1048576) == 1048576) {
                GpsService current = (GpsService) target.extras;
                // Sends command 8 with the service's started state. Bit 2097152 below sends the
                // same command with false.
                current.fixTimer.computeState(8, current.started);
            }
            if ((actions & 2097152) == 2097152) {
                GpsService current = (GpsService) target.extras;
                // Command 8 (motion off) is skipped while log flag 1 (UBX logging) needs the messages.
                if ((current.navState.logFlags & 1) == 0) {
                    current.fixTimer.computeState(8, false);
                }
            }
            if ((actions & 2) > 0) {
                // Corrections for the receiver are held back (BluetoothConnection.paused) while the
                // version poll goes out, so the two writes do not interleave.
                ((GpsService) target.extras).gpsDevice.paused = true;
                ((GpsService) target.extras).fixTimer.sendFlush();
                ((GpsService) target.extras).fixTimer.resetDevice(); // and the receiver's MON-VER
                GpsService current = (GpsService) target.extras;
                if (current.navState.connState.connected) {
                    current.fixTimer.getClass();
                }
                ((GpsService) target.extras).gpsDevice.paused = false;
            }
            if ((actions & 33554432) > 0) {
                // Unlike the other bits that carry a value, this one reads its value from the
                // service's holder rather than from target.
                int command = ((GpsService) target.extras).extras.getValue(33554432);
                // Bit 256 of the value selects nmea over ubx and is removed to form task, while
                // the low byte goes out as the message id. Examples: 260 gives task 4, id 4 and
                // "nmea". Value 4 gives "ubx". Value 257 gives task 1 and the WORKER_TASK_SD_CMD
                // preference text.
                int nmeaFormat = (command & 256) > 0 ? 1 : 0;
                int task = command & ~256;
                synchronized (((GpsService) target.extras).satelliteConfig) {
                    ((GpsService) target.extras).satelliteConfig.clear();
                }
                // Tasks 0, 1, 2, 4 and 8 send something. Any other task, for example 3, only
                // clears satelliteConfig.
                if (task == 0) {
                    ((GpsService) target.extras).fixTimer.sendTextMessage((byte) (command & 255), "");
                } else if (task == 4) {
                    ((GpsService) target.extras).fixTimer.sendTextMessage((byte) (command & 255),
                            nmeaFormat != 0 ? "nmea" : "ubx");
                } else if (task != 2 && task != 1) {
                    if (task == 8) {
                        GpsService current = (GpsService) target.extras;
                        // The logger's file name and pending block count are read from
                        // satelliteConfig.source after the clear above.
                        current.fixTimer.sendPlainMessage(((SdCardLogger) current.satelliteConfig.source).fileName,
                                ((SdCardLogger) current.satelliteConfig.source).pendingBlocks);
                    }
                } else {
                    String string4 = PreferenceManager.getDefaultSharedPreferences(((GpsService) target.extras).context)
                            .getString("WORKER_TASK_SD_CMD", "");
                    ((GpsService) target.extras).fixTimer.sendTextMessage((byte) (command & 255), string4);
                }
            }
        }
        // Values go with the bits that ran; a bit given meanwhile (the UI's, on its own thread) keeps its value.
        synchronized (target) {
            if (target.source == 0) {
                ((Map) target.linkUri).clear();
            }
        }
    }

    public final ContentInfo toContentInfo() {
        return null;
    }

    /**
     * Converts to the androidx ContentInfoCompat through its Builder. It works only on holders in
     * mode 0 or 1, because a mode-2 holder fails the ClipData cast.
     */
    public final ContentInfoCompat build() {
        return new ContentInfoCompat.Builder((ClipData) this.clip, this.source).setFlags(this.flags)
                .setLinkUri((Uri) this.linkUri).setExtras((Bundle) this.extras).build();
    }

    @Override
    public final String toString() {
        // Only copies (mode 1) get the readable form. Modes 0 and 2 fall back to Object.toString.
        switch (this.mode) {
            case 1:
                StringBuilder sb = new StringBuilder();
                sb.append("ContentInfoCompat{clip=");
                sb.append(((ClipData) this.clip).getDescription());
                sb.append(", source=");
                int i = this.source;
                // Sources 0–5 print their constant names, so 2 gives SOURCE_INPUT_METHOD. Any
                // other value prints as a number.
                sb.append(i != 0 ? i != 1 ? i != 2 ? i != 3 ? i != 4 ? i != 5 ? String.valueOf(i) : "SOURCE_PROCESS_TEXT" : "SOURCE_AUTOFILL" : "SOURCE_DRAG_AND_DROP" : "SOURCE_INPUT_METHOD" : "SOURCE_CLIPBOARD" : "SOURCE_APP");
                sb.append(", flags=");
                int i3 = this.flags;
                // When bit 1 is set, only the name prints, so flags 3 prints
                // FLAG_CONVERT_TO_PLAIN_TEXT. Other values print as numbers.
                sb.append((i3 & 1) != 0 ? "FLAG_CONVERT_TO_PLAIN_TEXT" : String.valueOf(i3));
                // The link URI is shown only by its length, as in hasLinkUri(20), and extras only
                // by whether they are present.
                sb.append((Uri) this.linkUri == null ? "" : ", hasLinkUri(" + ((Uri) this.linkUri).toString().length() + ")");
                sb.append((Bundle) this.extras == null ? "" : ", hasExtras");
                sb.append("}");
                return sb.toString();
            default:
                return super.toString();
        }
    }
}
