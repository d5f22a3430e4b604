package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.color.MockLocationSetup;
import app.layers.GeoidGrid;
import app.maps.util.ParcelUtils;
import app.service.DataServer;
import util.NumberParser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** State container and loader for the GNSS receiver configuration. */
public final class ReceiverSettings {
    /**
     * Observers receive this same instance through postValue at the end of reloadPreferences, so
     * delivery happens later on the main thread and several posts before delivery collapse into
     * the last one.
     */
    public final androidx.lifecycle.MutableLiveData liveState = new androidx.lifecycle.MutableLiveData();
    // Bluetooth pairing
    public boolean factoryMode;
    public String pairedDeviceName;
    public String pairedDeviceAddress;
    public boolean pairedIsBle;
    // Model-flag booleans
    public boolean gnssEnabled;
    public boolean gpsEnabled;
    public boolean qzssL1s;
    public boolean beidouGeoEnabled; // inverse of PREF_DISBALE_BEIDOU_GEO
    public boolean sbasEnabled;
    public boolean glonassEnabled;
    public boolean galileoEnabled;
    public boolean beidouEnabled;
    public boolean imesEnabled;
    public boolean qzssClas;
    public boolean qzssMadoca;
    // Receiver settings
    public boolean assistedGnss;
    public boolean freqL5;
    public boolean sasAuth;
    // Timing
    public short measureRate;
    public byte nav5Dynamics;
    public boolean staticHold;
    public boolean staticRover;
    public boolean rtkBeep;
    public int cnoThreshold;
    public int minElevation;
    public int pmsPowerOn;
    public int pmsPowerOff;
    /**
     * Built in reloadPreferences from bits 16, 32 and 64 of the mock provider mask, which become
     * 1, 2 and 4 here.
     */
    public int logFlags;
    public boolean msgRateScreenOff;
    // Bluetooth
    public int btPort;         // -1 or 1
    public boolean btSecure;
    public int connectionRetryNum;
    public int autoConnect;
    public boolean btKeepAlive;
    // Output
    public int outputMode;
    // Runtime booleans
    public boolean firmUsesDataService;
    public boolean rtkFlag;
    public int receiverKind;   // 1 when the paired name matched no model, else 2
    public boolean navSettingsOn;
    public boolean semiDynaJgd;
    public boolean ntripOn;
    public boolean ublox8p;
    public boolean isRzsD;
    public boolean isRwsReceiver;
    public boolean rwsOverride;
    /**
     * Set from receiverModelId on the paired name. isMode compares it exactly and hasFlag tests it
     * as a bit set, so one code can pass several hasFlag tests.
     */
    public int receiverCode;
    public boolean sbasFlag;

    // Navigation
    public int portMode;
    public int baudRate;
    /**
     * When true, updateMsgMasks derives nine extra rates from ephMask; otherwise it zeroes them.
     */
    public boolean usbExtActive;
    public boolean tcpRouteActive;
    /**
     * Rebuilt by loadTcpPrefs; updateMsgMasks reads bits 8 and 16 to decide the server output
     * route.
     */
    public int outputFlags;
    public String startCommand;
    public boolean nmeaOnAfterConnect;
    public byte dmpFlags;       // DMP sensor fusion config
    public int cogLpfRate;
    public float compassOffset;
    public float rollOffset;
    public float pitchOffset;
    public float antHeight;
    public int dmpMounting;
    /**
     * A null Context makes the constructor skip reloadPreferences; updateSendFlag, setMode,
     * loadBluetoothPairing and reloadPreferences fetch the default SharedPreferences through it.
     */
    public final Context context;

    /**
     * Holds the NTRIP mode, roles and server options; reloaded in reloadPreferences and setMode,
     * and queried through isNtripClient, isNtripServer, isRoverFlag and isBaseFlag across the mask
     * and rate code.
     */
    public final NtripSettings gnssState;
    /**
     * applyMsgMasks writes the packed masks here and updateMsgMasks writes the per-message rate
     * bytes derived from them.
     */
    public final MessageRateConfig msgMasks;
    public final MockLocationSetup tcpServerConfig;

    public final SignalInfo logConfig;
    public final SerialConfig serialPortA;
    public final SerialConfig serialPortB;
    public final NmeaState nmeaConfig;
    /**
     * Carries messageFlags, the Wi-Fi details, the data server endpoint and route booleans such as
     * ntripServerOnWifi and dataServiceTcp, which loadTcpPrefs and updateRateLimits change.
     */
    public final FixStatus connState;

    /**
     * Sets defaults, creates the helper objects that receive this reference, and reads JVM proxy
     * properties before preferences are loaded. reloadPreferences writes into gnssState, msgMasks,
     * logConfig, nmeaConfig, both serial ports and connState, so all of them must exist before it
     * runs.
     */
    public ReceiverSettings(Context ctx) {
        // The second TCP endpoint starts at localhost:8620, the same values reloadPreferences
        // falls back to when the _AND host and port keys are absent.
        MockLocationSetup server = new MockLocationSetup();
        server.settings = this;
        server.port = 8620;
        server.host = "localhost";
        this.tcpServerConfig = server;
        this.factoryMode = false;
        this.assistedGnss = true;
        this.gnssEnabled = true;
        this.gpsEnabled = true;
        this.qzssL1s = false;
        this.sbasEnabled = true;
        this.beidouGeoEnabled = true;
        this.glonassEnabled = false;
        this.beidouEnabled = true;
        this.galileoEnabled = true;
        this.imesEnabled = false;
        this.qzssClas = true;
        this.qzssMadoca = false;
        this.measureRate = 100;
        this.nav5Dynamics = 0;
        this.staticHold = true;
        this.cnoThreshold = 15;
        this.minElevation = 15;
        this.pmsPowerOn = 1;
        this.pmsPowerOff = 1;
        this.msgRateScreenOff = false;
        this.btPort = -1;
        this.btSecure = true;
        this.connectionRetryNum = 5;
        this.autoConnect = 0;
        this.outputMode = 0;
        this.nmeaOnAfterConnect = false;
        this.isRzsD = false;
        this.isRwsReceiver = false;
        this.rwsOverride = false;
        this.rtkFlag = false;
        this.sbasFlag = false;
        this.ublox8p = false;
        this.portMode = 1;
        this.baudRate = 115200;
        this.usbExtActive = false;
        this.tcpRouteActive = false;
        this.outputFlags = 0;
        this.startCommand = "";
        this.dmpFlags = 0;
        this.cogLpfRate = 5;
        this.compassOffset = 0.0f;
        this.rollOffset = 0.0f;
        this.pitchOffset = 0.0f;
        this.antHeight = 0.0f;
        this.dmpMounting = 0;
        this.btKeepAlive = false;
        this.gnssState = new NtripSettings(this);
        this.msgMasks = new MessageRateConfig(this);
        SignalInfo log = new SignalInfo();
        log.quality = 0;
        log.satsUsed = 0;
        log.satsVisible = 0;
        log.prnCount = 0;
        log.channels = 0;
        log.hdop = 0.0f;
        this.logConfig = log;
        this.receiverKind = 2;
        this.receiverCode = 0;
        this.ntripOn = false;
        this.navSettingsOn = true;
        this.semiDynaJgd = false;
        this.firmUsesDataService = false;
        this.pairedIsBle = false;
        this.freqL5 = false;
        this.sasAuth = false;
        this.serialPortA = new SerialConfig(0);
        this.serialPortB = new SerialConfig(1);
        this.nmeaConfig = new NmeaState(this);
        // FixStatus and its Wi-Fi holder reference each other, and the DataServer is built around
        // the status object; reloadPreferences later fills in the Wi-Fi strings and the data
        // server endpoint.
        FixStatus status = new FixStatus();
        status.connected = false;
        status.sdCardReady = false;
        status.usbAttached = false;
        status.correctionActive = false;
        status.wifiReady = false;
        status.rzsDc = false;
        status.ntripServerOnWifi = false;
        status.dataServiceTcp = false;
        status.messageFlags = 0;
        StatusViewHolder wifi = new StatusViewHolder();
        wifi.labelG = status;
        wifi.visible = true;
        status.wifi = wifi;
        status.dataServer = new DataServer(status);
        this.connState = status;
        this.logFlags = 0;
        this.context = ctx;
        // Proxy settings come from JVM system properties. useProxy needs a positive port and a
        // non-empty host: host "proxy" with port 8080 enables it, and a port of 0 leaves it off.
        // Any exception here is swallowed, so construction continues.
        try {
            this.gnssState.proxyHost = System.getProperty("http.proxyHost");
            this.gnssState.proxyPort = NumberParser.parseInt(System.getProperty("http.proxyPort"));
            NtripSettings ntrip = this.gnssState;
            ntrip.useProxy = ntrip.proxyPort > 0 && ntrip.proxyHost != null && !ntrip.proxyHost.equals("");
        } catch (Exception e) {
        }
        // Without a Context the instance keeps the defaults above and nothing is posted to
        // liveState.
        if (this.context != null) {
            reloadPreferences();
        }
    }

    /** Migrates legacy preference values to their current form. */
    public static void migratePreferences(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Migrate PREF_NTRIP_SEND_GGA from boolean to string ("0"/"1")
        try {
            // getString throws ClassCastException when the key holds a boolean. The catch treats
            // that as the signal to rewrite the value as "1" or "0"; once the value is stored as a
            // string, later runs pass through untouched.
            prefs.getString("PREF_NTRIP_SEND_GGA", "0");
            GeoidGrid.isDataFileReady(ctx);
        } catch (Exception e2) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("PREF_NTRIP_SEND_GGA", prefs.getBoolean("PREF_NTRIP_SEND_GGA", false) ? "1" : "0");
            ed.commit();
        }

        SharedPreferences.Editor ed;
        // Enable Japanese geoid if grid data is downloaded
        if (GeoidGrid.isDataFileReady(ctx) == true) {
            // Runs on every migration while the grid file is ready, so this flag is set back to
            // true on each reload.
            ed = prefs.edit();
            ed.putBoolean("PREF_USE_JPN_GEOID", true);
            ed.commit();
        }
        // Migrate VRSC/BizNtripClt booleans into a single host-type enum
        boolean vrscSet = false, bizCltSet = false, vrscVal = false, bizCltVal = false;
        String host;
        // contains is checked first so that only keys actually stored trigger the migration;
        // getBoolean with a false default cannot tell an absent key from a stored false.
        if (prefs.contains("PREF_USE_VRSC")) { vrscVal = prefs.getBoolean("PREF_USE_VRSC", false); vrscSet = true; }
        if (prefs.contains("PREF_USE_BIZ_NTRIPCLT")) { bizCltVal = prefs.getBoolean("PREF_USE_BIZ_NTRIPCLT", false); bizCltSet = true; }
        // Runs only while a legacy key exists, and both keys are removed below, so each stored key
        // is migrated at most once.
        if (vrscSet || bizCltSet) {
            // Lower-casing makes the substring tests on the host case-insensitive.
            host = prefs.getString("PREF_NTRIP_HOST", "").toLowerCase();
            ed = prefs.edit();
            String val;
            // A set VRSC flag wins over the client flag, and either wins over the host name. For
            // example, VRSC stored as false, the client flag absent and host "RTK2GO.com"
            // lower-case to a match on rtk2go.com and yield "3"; a host matching none of the
            // substrings yields "0".
            if (vrscVal) val = "2";
            else if (bizCltVal) val = "1";
            else if (host.indexOf("rtk2go.com") != -1) val = "3";
            else if (host.indexOf("docomo") != -1) val = "5";
            else if (host.indexOf("gpsdata") != -1) val = "7";
            else if (host.indexOf("terasat") != -1) val = "8";
            else if (host.indexOf("jenoba") != -1) val = "6";
            else val = "0";
            ed.putString("PREF_NTRIP_CLIENT_HOST_TYPE", val);
            if (vrscSet) ed.remove("PREF_USE_VRSC");
            if (bizCltSet) ed.remove("PREF_USE_BIZ_NTRIPCLT");
            ed.commit();
        }
        // Migrate legacy log type 4 to the data service message log
        if (ParcelUtils.getIntPref(prefs, "PREF_LOG_TYPE", 0) == 4) {
            // Legacy log type 4 becomes type 0, with the MSGLOG_AND flag turned on in the same
            // commit.
            ed = prefs.edit();
            ed.putString("PREF_LOG_TYPE", Integer.toString(0));
            ed.putBoolean("PREF_DATA_SERVICE_MSGLOG_AND", true);
            ed.commit();
        }
    }

    public static String getBtSuffix(Context ctx) {
        return ParcelUtils.getStringPref(PreferenceManager.getDefaultSharedPreferences(ctx), "BTN_SUFFIX", "");
    }

    /** Map a Bluetooth device name to a model code. */
    public static int receiverModelId(String name) {
        // Tests run from specific to general because several tested strings contain shorter ones.
        // A name matching the 3224 test also matches the 1176 test, and one matching 927 also
        // matches 415 and 287, so moving a broader test earlier would change those results. Each
        // test but the last matches anywhere in the name; the last requires the text at the start.
        // A null name throws NullPointerException.
        if (name.indexOf("DROGGER-GPS") != -1) return 1;
        if (name.indexOf("DG-PRO1RWS") != -1) return 31;
        if (name.indexOf("RWS.DCM") != -1) return 927;
        if (name.indexOf("RWS.DC") != -1) return 415;
        if (name.indexOf("RWS.") != -1) return 287;
        if (name.indexOf("RZS.DC") != -1) return 3224;
        if (name.indexOf("RZS.D") != -1) return 1176;
        if (name.indexOf("DG-PRO1RW") != -1) return 39;
        if (name.indexOf("DG-PRO1S") != -1) return 17;
        if (name.indexOf("GW") == 0) return 31;
        return 0;
    }

    /**
     * The first test accepts its text anywhere in the type (indexOf < 0 means absent) and the rest
     * only as a prefix. The ternary returns false exactly when all of them fail, so it is the
     * negation of the combined condition.
     */
    public static boolean isAdvancedReceiver(SharedPreferences prefs) {
        String type = ParcelUtils.getStringPref(prefs, "PREF_RECEIVER_TYPE", "");
        return (type.indexOf("DG-PRO1RWS") < 0 && type.indexOf("GW") != 0
                && type.indexOf("RWS.") != 0 && type.indexOf("RZS.D") != 0
                && type.indexOf("RZS.DC") != 0) ? false : true;
    }

    public static boolean isRwsDcmReceiver(SharedPreferences prefs) {
        return ParcelUtils.getStringPref(prefs, "PREF_RECEIVER_TYPE", "").indexOf("RWS.DCM") == 0;
    }

    /**
     * Same pattern as isAdvancedReceiver, and its substring test is contained in the one there, so
     * every type isAdvancedReceiver accepts is accepted here too.
     */
    public static boolean isDgPro1Family(SharedPreferences prefs) {
        String type = ParcelUtils.getStringPref(prefs, "PREF_RECEIVER_TYPE", "");
        return (type.indexOf("DG-PRO1") < 0 && type.indexOf("GW") != 0
                && type.indexOf("RWS.") != 0 && type.indexOf("RZS.D") != 0) ? false : true;
    }

    public static boolean isRzsDReceiver(SharedPreferences prefs) {
        return ParcelUtils.getStringPref(prefs, "PREF_RECEIVER_TYPE", "").indexOf("RZS.D") == 0;
    }

    /**
     * Narrower than isDgPro1Family: the prefix that isRzsDReceiver tests is not accepted here.
     */
    public static boolean isDgPro1RwFamily(SharedPreferences prefs) {
        String type = ParcelUtils.getStringPref(prefs, "PREF_RECEIVER_TYPE", "");
        return (type.indexOf("DG-PRO1RW") < 0 && type.indexOf("GW") != 0
                && type.indexOf("RWS.") != 0) ? false : true;
    }

    public static boolean isRwsReceiver(SharedPreferences prefs) {
        return ParcelUtils.getStringPref(prefs, "PREF_RECEIVER_TYPE", "").indexOf("RWS.") == 0;
    }

    /**
     * Unlike the predicates above, every test here is a prefix test (== 0); the ternary again
     * negates the combined condition.
     */
    public static boolean isDroggerReceiver(SharedPreferences prefs) {
        String type = ParcelUtils.getStringPref(prefs, "PREF_RECEIVER_TYPE", "");
        return (type.indexOf("DROGGER-GPS") != 0 && type.indexOf("DG-PRO1RW") != 0
                && type.indexOf("RWS.") != 0 && type.indexOf("DG-PRO1S") != 0) ? false : true;
    }

    /**
     * u-blox M8 receivers, set up with the legacy CFG messages (NAV5 dynamics, static hold): the
     * two M8 models the type names below, or any receiver declared an M8P (PREF_U_BLOX_M8P).
     */
    public static boolean isUbx8Receiver(SharedPreferences prefs) {
        // A stored M8P flag makes this true whatever the stored type is.
        String type = ParcelUtils.getStringPref(prefs, "PREF_RECEIVER_TYPE", "");
        return type.indexOf("DROGGER-GPS") == 0 || type.indexOf("DG-PRO1S") == 0
                || ParcelUtils.getBooleanPref(prefs, "PREF_U_BLOX_M8P", false);
    }

    /** Read and combine the "mock provider" multi-select set into a bitmask. */
    public static int readMockProviderMask(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // When the key is absent the set {"1"} is used, which gives a mask of 1.
        Set<String> defaults = new HashSet<String>(Arrays.asList(new String[]{"1"}));
        Set<String> selected = prefs.getStringSet("PREF_USEED_MOCK_PROVIDER", defaults);
        Object[] items = selected.toArray();
        int mask = 0;
        // Entries are ORed, so {"1","16","32"} gives 49, and entries sharing bits merge rather
        // than add.
        for (int i = 0; i < items.length; i++) {
            mask |= NumberParser.parseInt((String) items[i]);
        }
        return mask;
    }

    public static void setReceiverType(Context ctx, String type) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        // commit writes synchronously, so the static type predicates above and the next
        // reloadPreferences see the new type.
        ed.putString("PREF_RECEIVER_TYPE", type);
        ed.commit();
    }

    // ------------------------------------------------------------------
    // Runtime mutation helpers
    // ------------------------------------------------------------------

    public final void updateSendFlag(boolean enabled, boolean iono) {
        // iono selects which msgMasks switch changes. applyMsgMasks reads both switches when
        // rebuilding msgMask, and updateMsgMasks must follow because it derives the rates from the
        // rebuilt masks.
        if (iono) this.msgMasks.ionoEnabled = enabled;
        else this.msgMasks.debugEnabled = enabled;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        applyMsgMasks(prefs);
        updateMsgMasks();
    }

    /**
     * Turns the masks applyMsgMasks built into per-message rate bytes and connState.messageFlags.
     * Call it only after applyMsgMasks: it ORs into navMask and relies on applyMsgMasks having
     * reloaded navMask from preferences, otherwise bits would pile up across calls.
     */
    public final void updateMsgMasks() {
        // messageFlags is cleared, then rebuilt; the mapping is not in order, since mask bits 128,
        // 256, 512 and 1024 become 1, 4, 2 and 8.
        this.connState.messageFlags = 0;
        this.connState.messageFlags = (short) ((this.msgMasks.isMaskSet(128) ? 1 : 0) | this.connState.messageFlags);
        this.connState.messageFlags = (short) ((this.msgMasks.isMaskSet(256) ? 4 : 0) | this.connState.messageFlags);
        this.connState.messageFlags = (short) ((this.msgMasks.isMaskSet(512) ? 2 : 0) | this.connState.messageFlags);
        this.connState.messageFlags = (short) ((this.msgMasks.isMaskSet(1024) ? 8 : 0) | this.connState.messageFlags);
        // Each rate starts at its enabled value, 1 or -1, and is zeroed below when its msgMask bit
        // is clear; bits 0 to 6 and 16 to 17 are used. For example, msgMask 5 keeps nmeaRmcRate
        // and nmeaGsaRate and zeroes the other seven.
        this.msgMasks.nmeaRmcRate = (byte) 1;
        this.msgMasks.rtcmRate1 = (byte) 1;
        this.msgMasks.nmeaGsaRate = (byte) 1;
        this.msgMasks.nmeaGsvRate = (byte) -1;
        this.msgMasks.nmeaGllRate = (byte) -1;
        this.msgMasks.nmeaVtgRate = (byte) 1;
        this.msgMasks.rtcmRate2 = (byte) 1;
        this.msgMasks.rtcmRate3 = (byte) -1;
        this.msgMasks.rtcmRate4 = (byte) -1;
        if ((this.msgMasks.msgMask & 1) == 0) this.msgMasks.nmeaRmcRate = (byte) 0;
        if ((this.msgMasks.msgMask & 2) == 0) this.msgMasks.rtcmRate1 = (byte) 0;
        if ((this.msgMasks.msgMask & 4) == 0) this.msgMasks.nmeaGsaRate = (byte) 0;
        if ((this.msgMasks.msgMask & 8) == 0) this.msgMasks.nmeaGsvRate = (byte) 0;
        if ((this.msgMasks.msgMask & 16) == 0) this.msgMasks.nmeaGllRate = (byte) 0;
        if ((this.msgMasks.msgMask & 32) == 0) this.msgMasks.nmeaVtgRate = (byte) 0;
        if ((this.msgMasks.msgMask & 64) == 0) this.msgMasks.rtcmRate2 = (byte) 0;
        if ((this.msgMasks.msgMask & 65536) == 0) this.msgMasks.rtcmRate3 = (byte) 0;
        if ((this.msgMasks.msgMask & 131072) == 0) this.msgMasks.rtcmRate4 = (byte) 0;
        // With usbExtActive the nine extra rates follow ephMask with the same bit layout;
        // otherwise all nine are zeroed, so values from an earlier pass cannot remain.
        if (this.usbExtActive) {
            this.msgMasks.rtcmRate5 = (byte) 1;
            this.msgMasks.rtcmRate6 = (byte) 1;
            this.msgMasks.rtcmRate7 = (byte) -1;
            this.msgMasks.ubxNavRate = (byte) -1;
            this.msgMasks.ubxRawRate = (byte) 1;
            this.msgMasks.ubxSfrbxRate = (byte) 1;
            this.msgMasks.ubxObsRate = (byte) 1;
            this.msgMasks.ubxEphRate = (byte) -1;
            this.msgMasks.ubxIonRate = (byte) -1;
            if ((this.msgMasks.ephMask & 1) == 0) this.msgMasks.rtcmRate5 = (byte) 0;
            if ((this.msgMasks.ephMask & 2) == 0) this.msgMasks.ubxSfrbxRate = (byte) 0;
            if ((this.msgMasks.ephMask & 4) == 0) this.msgMasks.rtcmRate6 = (byte) 0;
            if ((this.msgMasks.ephMask & 8) == 0) this.msgMasks.rtcmRate7 = (byte) 0;
            if ((this.msgMasks.ephMask & 16) == 0) this.msgMasks.ubxNavRate = (byte) 0;
            if ((this.msgMasks.ephMask & 32) == 0) this.msgMasks.ubxRawRate = (byte) 0;
            if ((this.msgMasks.ephMask & 64) == 0) this.msgMasks.ubxObsRate = (byte) 0;
            if ((this.msgMasks.ephMask & 65536) == 0) this.msgMasks.ubxEphRate = (byte) 0;
            if ((this.msgMasks.ephMask & 131072) == 0) this.msgMasks.ubxIonRate = (byte) 0;
        } else {
            this.msgMasks.rtcmRate5 = (byte) 0;
            this.msgMasks.rtcmRate6 = (byte) 0;
            this.msgMasks.rtcmRate7 = (byte) 0;
            this.msgMasks.ubxNavRate = (byte) 0;
            this.msgMasks.ubxRawRate = (byte) 0;
            this.msgMasks.ubxSfrbxRate = (byte) 0;
            this.msgMasks.ubxObsRate = (byte) 0;
            this.msgMasks.ubxEphRate = (byte) 0;
            this.msgMasks.ubxIonRate = (byte) 0;
        }
        // Bit 12 of msgMask alone decides ubxSatRate.
        this.msgMasks.ubxSatRate = (byte) ((this.msgMasks.msgMask & 4096) != 0 ? 1 : 0);
        // Each ionoMask test pairs one bit with bit 16 (65537 is bits 0 and 16, 65538 bits 1 and
        // 16, 65552 bits 4 and 16, 65568 bits 5 and 16), so bit 16 alone turns all four rates on.
        // Outside isRzsD, glonassRate is also on whenever the server RTCM type is non-zero.
        boolean glo = (this.msgMasks.ionoMask & 65537) != 0 || (!this.isRzsD && this.gnssState.srvRtcmType != 0);
        this.msgMasks.glonassRate = glo ? (byte) 1 : (byte) 0;
        this.msgMasks.galileoRate = (this.msgMasks.ionoMask & 65538) != 0 ? (byte) 1 : (byte) 0;
        this.msgMasks.sbasRate = (this.msgMasks.ionoMask & 65552) != 0 ? (byte) 1 : (byte) 0;
        this.msgMasks.nmeaGgaRate = (this.msgMasks.ionoMask & 65568) != 0 ? (byte) 1 : (byte) 0;
        // Must come after the ionoMask lines because it overrides galileoRate for a caster client.
        if (this.gnssState.casterClient) {
            this.msgMasks.beidouRate = (byte) -1;
            this.msgMasks.galileoRate = (byte) 1;
        }
        // Server mode maps srvRtcmInterval 1 to -1, 5 to -5 and any other value to -2, so 10 gives
        // -2; outside server mode the rate is 0. ubxStatusRate below uses the same mapping but
        // also needs glonassEnabled.
        this.msgMasks.ubxTimeRate = this.gnssState.isNtripServer()
                ? (this.gnssState.srvRtcmInterval == 1 ? (byte) -1 : (this.gnssState.srvRtcmInterval == 5 ? (byte) -5 : (byte) -2))
                : (byte) 0;
        // Server mode picks HP output when useMsm4 is set and PVT otherwise, and rover mode picks
        // by rwsOverride instead. The sign depends only on rover mode, so a non-rover server with
        // useMsm4 gets ubxHpRate -1 and ubxPvtRate 0.
        boolean usePvt = this.gnssState.isNtripServer() && !this.gnssState.useMsm4;
        boolean useHp = this.gnssState.isNtripServer() && this.gnssState.useMsm4;
        if (this.gnssState.isRoverFlag() && !this.rwsOverride) usePvt = true;
        if (this.gnssState.isRoverFlag() && this.rwsOverride) useHp = true;
        this.msgMasks.ubxPvtRate = usePvt ? (this.gnssState.isRoverFlag() ? (byte) 1 : (byte) -1) : (byte) 0;
        this.msgMasks.ubxHpRate = useHp ? (this.gnssState.isRoverFlag() ? (byte) 1 : (byte) -1) : (byte) 0;
        this.msgMasks.ubxStatusRate = (!this.gnssState.isNtripServer() || !this.glonassEnabled)
                ? (byte) 0
                : (this.gnssState.srvRtcmInterval == 1 ? (byte) -1 : (this.gnssState.srvRtcmInterval == 5 ? (byte) -5 : (byte) -2));
        // Attitude and misc rates are on only for a rover that is not a server, and misc is also
        // off under rwsOverride.
        this.msgMasks.ubxAttRate = (this.gnssState.isNtripServer() || !this.gnssState.isRoverFlag()) ? (byte) 0 : (byte) 1;
        this.msgMasks.ubxMiscRate = (this.gnssState.isNtripServer() || !this.gnssState.isRoverFlag() || this.rwsOverride) ? (byte) 0 : (byte) 1;
        // qzssRate stays -1 for a rover, becomes 1 for a base, 0 when neither base nor NTRIP
        // client, and stays -1 for a non-rover NTRIP client.
        byte qz = -1;
        if (!this.gnssState.isRoverFlag()) {
            if (this.gnssState.isBaseFlag()) qz = (byte) 1;
            else if (!this.gnssState.isNtripClient()) qz = (byte) 0;
        }
        this.msgMasks.qzssRate = qz;
        // Rover mode clears beidouGeoEnabled on the settings themselves; the next
        // reloadPreferences reads it back from preferences.
        if (this.gnssState.isRoverFlag()) {
            this.beidouGeoEnabled = false;
        }
        // outMask collects output routes: server output through outputFlags bit 8 when not on
        // Wi-Fi, or bit 16; a caster client not on Wi-Fi; and ntripOn. The result is shifted into
        // the upper half of navMask below.
        int outMask = 0;
        if (((this.outputFlags & 8) != 0 && !this.connState.ntripServerOnWifi) || (this.outputFlags & 16) != 0) {
            outMask = 81920;
        }
        if (this.gnssState.isNtripClient() && !this.connState.ntripServerOnWifi && this.gnssState.casterClient) {
            outMask |= 66562;
        }
        if (this.ntripOn) {
            outMask |= 65547;
            // With ntripOn, each of the NMEA, RTCM and UBX masks that already has both bits 16 and
            // 17 (196608) also gets bit 19 (524288).
            if ((this.msgMasks.nmeaMask & 196608) == 196608) {
                this.msgMasks.nmeaMask |= 524288;
            }
            if ((this.msgMasks.rtcmMask & 196608) == 196608) {
                this.msgMasks.rtcmMask |= 524288;
            }
            if ((this.msgMasks.ubxMask & 196608) == 196608) {
                this.msgMasks.ubxMask |= 524288;
            }
        }
        // ORs rather than assigns: outMask goes into the upper half and bit 0 is set unless
        // isRzsD, on top of whatever applyMsgMasks loaded.
        this.msgMasks.navMask |= ((outMask << 16) | (this.isRzsD ? 0 : 1));
    }

    /**
     * Adjusts model and mode flags from receiverCode, then raises measureRate from the enabled
     * constellations, rtkFlag and the NTRIP or correction state. Most steps only lift it to a
     * floor; the server step and the final ntripOn step set 1000 outright.
     */
    public final void updateRateLimits() {
        // A moving-base role without bit 64 turns off both the Wi-Fi NTRIP server and the TCP data
        // service; a caster client on Wi-Fi turns off the TCP data service.
        if (this.gnssState.movingBaseRole != 0 && (this.gnssState.movingBaseRole & 64) == 0) {
            this.connState.ntripServerOnWifi = false;
            this.connState.dataServiceTcp = false;
        }
        if (this.gnssState.casterClient && this.connState.ntripServerOnWifi) {
            this.connState.dataServiceTcp = false;
        }
        // Counts gnssEnabled plus GLONASS, BeiDou and Galileo, so the range is 0 to 4 and
        // gpsEnabled does not count. reloadPreferences forces gnssEnabled on, so after a reload
        // the count is at least 1.
        int constellations = this.gnssEnabled ? 1 : 0;
        if (this.glonassEnabled) constellations++;
        if (this.beidouEnabled) constellations++;
        if (this.galileoEnabled) constellations++;
        // A model code of 0, which receiverModelId returns when no name matched, clears the model
        // flags and the NTRIP mode.
        if (isMode(0)) {
            this.factoryMode = false;
            this.gnssState.mode = 0;
            this.isRwsReceiver = false;
            this.ublox8p = false;
            this.isRzsD = false;
        } else {
            // hasFlag needs all bits: 927 & 7 == 7 passes, and 17 & 7 == 1 fails. These blocks are
            // separate ifs, so a code passing more than one ends with the values of the last one.
            if (hasFlag(7)) {
                this.factoryMode = false;
                this.isRwsReceiver = true;
                this.ublox8p = false;
                this.portMode = 1;
                this.baudRate = 115200;
            }
            if (hasFlag(1024)) {
                this.factoryMode = false;
                this.isRwsReceiver = false;
                this.ublox8p = false;
                this.isRzsD = true;
                this.portMode = 1;
                this.baudRate = 115200;
            }
            if (isMode(3)) {
                this.isRwsReceiver = false;
                this.ublox8p = true;
                this.portMode = 1;
                this.baudRate = 115200;
                this.factoryMode = false;
                this.gnssState.mode = 0;
            }
            if (isMode(1)) {
                this.isRwsReceiver = false;
                this.ublox8p = false;
                this.portMode = 1;
                this.baudRate = 115200;
                // In mode 1, more than one constellation lifts the interval to at least 100, and
                // any value under 55 becomes 55.
                if (constellations > 1 && this.measureRate < 100) this.measureRate = (short) 100;
                if (this.measureRate < 55) this.measureRate = (short) 55;
                this.gnssState.mode = 0;
            }
        }
        // rate keeps the value from before the family floors below; the isRzsD rounding, the first
        // RWS floor and the ublox8p floor compare against it rather than against the field.
        short rate = this.measureRate;
        // Worked example for an RWS receiver with three constellations and measureRate 50: the 84
        // floor applies, then with rtkFlag the 100 floor, so the result is 100.
        if (this.isRwsReceiver) {
            this.imesEnabled = false;
            this.factoryMode = false;
            if (constellations == 4 && rate < 100) this.measureRate = (short) 100;
            if (constellations == 3 && this.measureRate < 84) this.measureRate = (short) 84;
            if (constellations == 2 && this.measureRate < 50) this.measureRate = (short) 50;
            if (this.measureRate < 40) this.measureRate = (short) 40;
            if (this.rtkFlag) {
                if (constellations == 4 && this.measureRate < 111) this.measureRate = (short) 111;
                if (constellations == 3 && this.measureRate < 100) this.measureRate = (short) 100;
                if (constellations == 2 && this.measureRate < 63) this.measureRate = (short) 63;
            }
        } else if (this.isRzsD) {
            // Rounds up to the next of 10, 20, 40, 50, 100, 200, 500 or 1000: 75 becomes 100, and
            // a value above 1000 is left as is.
            this.imesEnabled = false;
            this.factoryMode = false;
            if (rate < 10) this.measureRate = (short) 10;
            else if (rate <= 20) this.measureRate = (short) 20;
            else if (rate <= 40) this.measureRate = (short) 40;
            else if (rate <= 50) this.measureRate = (short) 50;
            else if (rate <= 100) this.measureRate = (short) 100;
            else if (rate <= 200) this.measureRate = (short) 200;
            else if (rate <= 500) this.measureRate = (short) 500;
            else if (rate <= 1000) this.measureRate = (short) 1000;
        } else if (this.ublox8p) {
            // The ublox8p family turns off SBAS, IMES, Galileo and GPS and lifts the interval to
            // at least 200.
            this.sbasEnabled = false;
            this.imesEnabled = false;
            this.galileoEnabled = false;
            this.gpsEnabled = false;
            if (rate < 200) this.measureRate = (short) 200;
        } else {
            // Any other model drops the NTRIP mode, so the correction block below runs only if
            // correctionActive is set.
            this.gnssState.mode = 0;
        }
        // With an NTRIP mode or an active correction, a server runs at 1000 with outputMode 0.
        // Otherwise, outside isRzsD, the floors depend on constellations and rtkFlag; for example,
        // four constellations with rtkFlag reach at least 142. gpsRate becomes -1 for a server and
        // 1 otherwise.
        if (this.gnssState.mode > 0 || this.connState.correctionActive) {
            if (this.gnssState.isNtripServer()) {
                this.outputMode = 0;
                this.imesEnabled = false;
                this.measureRate = (short) 1000;
            } else if (!this.isRzsD) {
                if (constellations == 4 && this.measureRate < 125) this.measureRate = (short) 125;
                if (constellations == 3 && this.measureRate < 100) this.measureRate = (short) 100;
                if (constellations == 2 && this.measureRate < 67) this.measureRate = (short) 67;
                if (constellations > 1 && this.measureRate < 50) this.measureRate = (short) 50;
                if (this.rtkFlag) {
                    if (constellations == 4 && this.measureRate < 142) this.measureRate = (short) 142;
                    if (constellations == 3 && this.measureRate < 100 && !this.beidouEnabled) this.measureRate = (short) 100;
                    if (constellations == 3 && this.measureRate < 111 && this.beidouEnabled) this.measureRate = (short) 111;
                    if (constellations == 2 && this.measureRate < 77) this.measureRate = (short) 77;
                }
            }
            this.msgMasks.gpsRate = (byte) (this.gnssState.isNtripServer() ? -1 : 1);
        }
        // For a moving base with rtkFlag, the first matching branch wins, so BeiDou with fewer
        // than four constellations gives 143. Without rtkFlag the floors are 200, 125 and 100 for
        // counts of 3–4, 2 and 1.
        if (this.gnssState.movingBaseRole > 0) {
            if (this.rtkFlag) {
                if (constellations >= 4 && this.measureRate < 200) this.measureRate = (short) 200;
                else if (this.beidouEnabled && this.measureRate < 143) this.measureRate = (short) 143;
                else if (constellations == 3 && this.measureRate < 125) this.measureRate = (short) 125;
                else if ((constellations == 1 || constellations == 2) && this.measureRate < 100) this.measureRate = (short) 100;
            } else {
                if ((constellations == 4 || constellations == 3) && this.measureRate < 200) this.measureRate = (short) 200;
                if (constellations == 2 && this.measureRate < 125) this.measureRate = (short) 125;
                if (constellations == 1 && this.measureRate < 100) this.measureRate = (short) 100;
            }
        }
        // Comes last, so nothing after it can change the 1000 it sets.
        if (this.ntripOn) {
            this.measureRate = (short) 1000;
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** Build a comma-separated list of enabled GNSS systems (e.g. "gps,qzss,glo"). */
    public final String getGnssSystemList() {
        // Returns an empty string when assistedGnss is off. Otherwise gps and qzss are listed
        // regardless of gpsEnabled: GLONASS off with Galileo and BeiDou on gives
        // "gps,qzss,gal,bds".
        if (!this.assistedGnss) return "";
        String result = "";
        if (this.glonassEnabled) result = "gps,qzss,glo";
        else result = "gps,qzss";
        if (this.galileoEnabled) result = result + ",gal";
        if (this.beidouEnabled) result = result + ",bds";
        return result;
    }

    /** Build the source-table entry describing this station from the current state. */
    public final jp.garmerix.jaltetor.gnss.ntrip.NtripSettings buildNtripSettings() {
        // Every field gets a value before the state-driven overrides below; user, password,
        // clientName, authentication, useGga, useSsl and comment keep these values.
        jp.garmerix.jaltetor.gnss.ntrip.NtripSettings ns = new jp.garmerix.jaltetor.gnss.ntrip.NtripSettings();
        ns.mountpoint = "";
        ns.city = "";
        ns.rtcmVersion = "RTCM 3.3";
        ns.messages = "1005(10)";
        ns.ntripVersion = "";
        ns.gnssSystems = "";
        ns.country = Locale.getDefault().getISO3Country();
        ns.latitude = "";
        ns.longitude = "";
        ns.user = "";
        ns.password = "";
        ns.clientName = "sNTRIP";
        ns.authentication = "none";
        ns.useGga = "N";
        ns.useSsl = "N";
        ns.comment = "";
        ns.posInfo = "";
        // RTCM version selection
        int rtcmType = this.gnssState.srvRtcmType;
        // srvRtcmType 1 and 2 select 3.1 and 3.2, 0 selects 3.2 for isRzsD and 3.3 otherwise, and
        // any other value keeps the 3.3 preset.
        if (rtcmType == 1) ns.rtcmVersion = "RTCM 3.1";
        else if (rtcmType == 2) ns.rtcmVersion = "RTCM 3.2";
        else if (rtcmType == 0) ns.rtcmVersion = this.isRzsD ? "RTCM 3.2" : "RTCM 3.3";
        ns.mountpoint = this.gnssState.srvMountpoint;
        ns.city = this.gnssState.nearestCity;
        // Build RTCM message list
        boolean msm4 = this.gnssState.useMsm4;
        String interval = "";
        // The 1005 entry, any 1008 entry and the 1230 entry carry this interval: 1 gives (1), 5
        // gives (5), and anything else gives (10).
        if (this.gnssState.srvRtcmInterval == 1) interval = "(1)";
        else if (this.gnssState.srvRtcmInterval == 5) interval = "(5)";
        else interval = "(10)";
        String msgs = "1005" + interval;
        if (this.gnssState.rtcm1008Out) msgs = msgs + ",1008" + interval;
        // Type 1 lists only the legacy observation messages 1004 and 1012. Otherwise each enabled
        // constellation adds one MSM number: MSM4 or MSM7 by useMsm4 outside isRzsD and type 2,
        // and MSM5 on that path.
        if (rtcmType == 1) {
            if (this.gnssEnabled) msgs = msgs + ",1004(1)";
            if (this.glonassEnabled) msgs = msgs + ",1012(1)";
        } else {
            if (this.gnssEnabled)
                msgs = new StringBuilder(msgs).append((!this.isRzsD && rtcmType != 2) ? (msm4 ? ",1074(1)" : ",1077(1)") : ",1075(1)").toString();
            // The QZSS entry appears as 1115(1) only on the isRzsD or type 2 path; on the other
            // path this expression appends an empty string.
            if (this.gpsEnabled)
                msgs = new StringBuilder(msgs).append((!this.isRzsD && rtcmType != 2) ? (this.isRzsD ? (msm4 ? ",1115(1)" : ",1117(1)") : "") : ",1115(1)").toString();
            if (this.beidouEnabled)
                msgs = new StringBuilder(msgs).append((!this.isRzsD && rtcmType != 2) ? (msm4 ? ",1124(1)" : ",1127(1)") : ",1125(1)").toString();
            if (this.galileoEnabled)
                msgs = new StringBuilder(msgs).append((!this.isRzsD && rtcmType != 2) ? (msm4 ? ",1094(1)" : ",1097(1)") : ",1095(1)").toString();
            // GLONASS also adds 1230 with the station interval. Example: type 0, not isRzsD,
            // useMsm4 off, interval 1, gnssEnabled, Galileo and GLONASS on and BeiDou off gives
            // "1005(1),1077(1),1097(1),1087(1),1230(1)".
            if (this.glonassEnabled)
                msgs = new StringBuilder(msgs).append((!this.isRzsD && rtcmType != 2) ? (msm4 ? ",1084(1)" : ",1087(1)") : ",1085(1)").append(",1230").append(interval).toString();
        }
        ns.messages = msgs;
        // GNSS systems list
        int sys = rtcmType == 1 ? 31 : ((this.isRzsD || rtcmType == 2) ? 32 : 33);
        String gnssList = "";
        if (this.gnssEnabled) gnssList = "GPS+";
        if (sys == 32 && this.gpsEnabled) gnssList = gnssList + "QZS+";
        if (sys != 31 && this.beidouEnabled) gnssList = gnssList + "BDS+";
        if (sys != 31 && this.galileoEnabled) gnssList = gnssList + "GAL+";
        if (this.glonassEnabled) gnssList = gnssList + "GLO";
        ns.gnssSystems = gnssList.substring(gnssList.length() - 1).equals("+") ? gnssList.substring(0, gnssList.length() - 1) : gnssList;
        // NTRIP version 2 for RWS or isRzsD receivers, and 1 otherwise.
        ns.ntripVersion = (this.isRwsReceiver || this.isRzsD) ? "2" : "1";
        // Coordinates are formatted with two decimals in the default locale.
        ns.latitude = String.format("%.2f", Double.valueOf(this.gnssState.tmodeLat));
        ns.longitude = String.format("%.2f", Double.valueOf(this.gnssState.tmodeLon));
        // tmodePosInfo 1, 0 and 2 map to named position sources; any other value gives
        // Unspecified.
        ns.posInfo = "posInfo:" + (this.gnssState.tmodePosInfo == 1 ? "Jgd2011_B" :
                this.gnssState.tmodePosInfo == 0 ? "Jgd2011_R" :
                this.gnssState.tmodePosInfo == 2 ? "Current" : "Unspecified");
        return ns;
    }

    /**
     * Profile bits for the station position info (placed at bit 19 of the masks);
     * bit 2 is cleared when converting semi-dynamic coordinates to JGD2011.
     */
    public final int getMsgProfile() {
        // With ntripOn the profile stays 5. Otherwise stationPosInfo 1 gives 6, 2 keeps 5, and
        // anything else gives 7. semiDynaJgd then clears value 4 (and with -5), turning 7 into 3,
        // 6 into 2 and 5 into 1.
        int profile = 5;
        if (!this.ntripOn) {
            int posInfo = this.gnssState.stationPosInfo;
            if (posInfo == 1) {
                profile = 6;
            } else if (posInfo != 2) {
                profile = 7;
            }
        }
        if (this.semiDynaJgd) {
            profile &= -5;
        }
        return profile;
    }

    /** True when a correction link is active on a model with all bits of 7 set and ntripOn is off. */
    public final boolean isRateBoostable() {
        return (this.gnssState.isNtripClient() || this.gnssState.movingBaseRole != 0 || this.connState.correctionActive)
                && hasFlag(7) && !this.ntripOn;
    }

    /** True when the upper Bluetooth mask has any of bits 0x10032 and logging or UBX routing is on. */
    public final boolean hasMsgRoute() {
        // The shift binds tighter than &, so the upper 16 bits of navMask are tested against
        // 0x10032.
        return (this.msgMasks.navMask >> 16 & 0x10032) > 0
                && (this.msgMasks.logEnabled || this.msgMasks.ubxEnabled);
    }

    /** True when the receiver model code matches the given mode. */
    public final boolean isMode(int mode) {
        return this.receiverCode == mode;
    }

    /** True when the receiver model code has all bits of the given flag set. */
    public final boolean hasFlag(int flag) {
        // For example, receiverCode 927 with flag 1024 gives 927 & 1024 == 0, so false; with flag
        // 16 it gives true.
        return (this.receiverCode & flag) == flag;
    }

    // ═══════════════════════════════════════════════════════════════
    // 1. PUBLIC API
    // ═══════════════════════════════════════════════════════════════

    public final void reloadPreferences() {
        // migratePreferences runs first so every read below sees the current key formats, and the
        // pairing is loaded before receiverCode is derived from the paired name.
        Context ctx = this.context;
        ReceiverSettings.migratePreferences(ctx);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        loadBluetoothPairing();
        this.receiverCode = ReceiverSettings.receiverModelId(this.pairedDeviceName);
        // The mock provider bits split into outputMode (low four bits) and logFlags (16 gives 1,
        // 32 gives 2, 64 gives 4). For example, {"1","16","32"} gives mask 49, outputMode 1 and
        // logFlags 3.
        int mockBits = readMockProviderMask(ctx);
        int am = mockBits & 15;
        this.outputMode = am;
        int logMask = (mockBits & 16) > 0 ? 1 : 0;
        this.logFlags = logMask;
        logMask |= (mockBits & 64) > 0 ? 4 : 0;
        this.logFlags = logMask |= ((mockBits & 32) > 0 ? 2 : 0);
        // applyMsgMasks uses this to choose whether TCP output takes the TCP masks or the
        // Bluetooth ones.
        this.firmUsesDataService = ReceiverSettings.isRwsReceiver(prefs) || ReceiverSettings.isRzsDReceiver(prefs)
                || ParcelUtils.getBooleanPref(prefs, "FIRM_DATA_SERVICE_NEW_FIRM", false);
        // The NTRIP override near the end of this method sets it back to 2.
        this.receiverKind = this.receiverCode == 0 ? 1 : 2;
        String rt = ParcelUtils.getStringPref(PreferenceManager.getDefaultSharedPreferences(ctx), "PREF_RECEIVER_TYPE", "");
        // The family flags come from the stored type string rather than the paired name, and
        // updateRateLimits may still change them from receiverCode.
        this.isRwsReceiver = rt != null && (rt.indexOf("DG-PRO1RW") == 0 || rt.indexOf("RWS.") == 0);
        this.ublox8p = ParcelUtils.getBooleanPref(PreferenceManager.getDefaultSharedPreferences(ctx), "PREF_U_BLOX_M8P", false);
        ParcelUtils.getBooleanPref(PreferenceManager.getDefaultSharedPreferences(ctx), "PREF_U_BLOX_M9N", false);
        String rt2 = ParcelUtils.getStringPref(PreferenceManager.getDefaultSharedPreferences(ctx), "PREF_RECEIVER_TYPE", "");
        this.isRzsD = rt2 != null && rt2.indexOf("RZS.D") == 0;
        String rt3 = ParcelUtils.getStringPref(PreferenceManager.getDefaultSharedPreferences(ctx), "PREF_RECEIVER_TYPE", "");
        boolean isRzsDc = rt3 != null && rt3.indexOf("RZS.DC") == 0;
        // rzsDc must be set before freqL5, whose default depends on it.
        this.connState.rzsDc = isRzsDc;
        this.msgMasks.ratesLocked = ParcelUtils.getBooleanPref(prefs, "PREF_FREE_RAWRATE", false);
        // SAS authentication is kept only for RWS or isRzsD receivers.
        this.sasAuth = ParcelUtils.getBooleanPref(prefs, "PREF_SAS_AUTH", false) & (this.isRwsReceiver || this.isRzsD);
        this.freqL5 = ParcelUtils.getBooleanPref(prefs, "PREF_FREQ_L5", this.isRzsD && !this.connState.rzsDc);
        this.btKeepAlive = ParcelUtils.getBooleanPref(prefs, "PREF_BT_KEEP_ALIVE", false);
        // Reads that pass the field itself as default leave it unchanged when the key is absent,
        // keeping the constructor default or the previous load; reads with a literal default reset
        // the field instead.
        this.cnoThreshold = ParcelUtils.getIntPref(prefs, "PREF_UBX_CFG_CNOTHESH", this.cnoThreshold);
        this.minElevation = ParcelUtils.getIntPref(prefs, "PREF_UBX_CFG_MINELEV", this.minElevation);
        this.nav5Dynamics = (byte) ParcelUtils.getIntPref(prefs, "PREF_NAV5_DYNAMICS", this.nav5Dynamics);
        this.staticHold = ParcelUtils.getBooleanPref(prefs, "PREF_STATIC_HOLD", false);
        this.staticRover = ParcelUtils.getBooleanPref(prefs, "PREF_STATIC_ROVER", false);
        // The raw stored value; updateRateLimits adjusts it after all settings are loaded.
        this.measureRate = (short) ParcelUtils.getIntPref(prefs, "PREF_MESURE_RATE", this.measureRate);
        this.rtkBeep = ParcelUtils.getBooleanPref(prefs, "PREF_RTK_BEEP", true);
        this.pmsPowerOn = ParcelUtils.getIntPref(prefs, "PREF_PMS_CFG_POWER_ON", this.pmsPowerOn);
        this.pmsPowerOff = ParcelUtils.getIntPref(prefs, "PREF_PMS_CFG_POWER_OFF", this.pmsPowerOff);
        this.msgRateScreenOff = ParcelUtils.getBooleanPref(prefs, "PREF_MSG_RATE_SCR_OFF", this.msgRateScreenOff);
        this.connectionRetryNum = ParcelUtils.getIntPref(prefs, "PREF_CONNECTION_RETRY_NUM", this.connectionRetryNum);
        this.autoConnect = ParcelUtils.getIntPref(prefs, "PREF_AUTO_MATIC_CONNECT", this.autoConnect);
        // Stored inverted, since the key means insecure; the default !btSecure keeps the current
        // value when the key is absent.
        this.btSecure = !ParcelUtils.getBooleanPref(prefs, "PREF_BT_INSECURE", !this.btSecure);
        // A stored boolean chooses port 1 or -1, and the default reflects the current port.
        this.btPort = ParcelUtils.getBooleanPref(prefs, "PREF_BT_USE_PORT1", this.btPort != -1) ? 1 : -1;
        // Forced on at every load, so updateRateLimits always counts at least one constellation.
        this.gnssEnabled = true;
        this.gpsEnabled = ParcelUtils.getBooleanPref(prefs, "PREF_GNSS_GPS", this.gpsEnabled);
        this.qzssL1s = ParcelUtils.getBooleanPref(prefs, "PREF_QZSS_L1S", this.qzssL1s);
        this.beidouGeoEnabled = !ParcelUtils.getBooleanPref(prefs, "PREF_DISBALE_BEIDOU_GEO", !this.beidouGeoEnabled);
        this.sbasEnabled = ParcelUtils.getBooleanPref(prefs, "PREF_GNSS_SBAS", this.sbasEnabled);
        this.glonassEnabled = ParcelUtils.getBooleanPref(prefs, "PREF_GNSS_GLONASS", this.glonassEnabled);
        this.galileoEnabled = ParcelUtils.getBooleanPref(prefs, "PREF_GNSS_Galileo", this.galileoEnabled);
        this.beidouEnabled = ParcelUtils.getBooleanPref(prefs, "PREF_GNSS_BeiDo", this.beidouEnabled);
        this.imesEnabled = ParcelUtils.getBooleanPref(prefs, "PREF_GNSS_IMES", this.imesEnabled);
        this.qzssClas = ParcelUtils.getBooleanPref(prefs, "PREF_QZSS_CLAS", this.qzssClas);
        this.qzssMadoca = ParcelUtils.getBooleanPref(prefs, "PREF_QZSS_MADOCA", this.qzssMadoca);
        this.assistedGnss = ParcelUtils.getBooleanPref(prefs, "PREF_A-GNSS", this.assistedGnss);
        // Data-service switches; applyMsgMasks turns them into the enabled flags and masks.
        this.msgMasks.nmeaEnabled = ParcelUtils.getBooleanPref(prefs, "PREF_DATA_SERVICE_MSGLOG_SD", false);
        this.msgMasks.rtcmEnabled = ParcelUtils.getBooleanPref(prefs, "PREF_DATA_SERVICE_MSGLOG_AND", false);
        this.msgMasks.satEnabled = ParcelUtils.getBooleanPref(prefs, "PREF_DATA_SERVICE_USE_TCP", false);
        this.msgMasks.hpEnabled = ParcelUtils.getBooleanPref(prefs, "PREF_DATA_SERVICE_USE_TCP_AND", false);
        this.msgMasks.attEnabled = ParcelUtils.getBooleanPref(prefs, "PREF_DATA_SERVICE_USE_USB_EXT", false);
        this.msgMasks.miscEnabled = ParcelUtils.getBooleanPref(prefs, "PREF_DATA_SERVICE_USE_USB", false);
        // The masks are built again further down, after nmeaConfig.ggaOn and loadTcpPrefs have
        // been set, because applyMsgMasks reads ggaOn.
        applyMsgMasks(prefs);
        this.connState.wifi.lineOne = ParcelUtils.getStringPref(prefs, "PREF_WIFI_SSID", "");
        this.connState.wifi.lineTwo = ParcelUtils.getStringPref(prefs, "PREF_WIFI_PASSWD", "");
        this.connState.wifi.visible = ParcelUtils.getBooleanPref(prefs, "PREF_WIFI_DHCP", true);
        this.connState.wifi.lineThree = ParcelUtils.getStringPref(prefs, "PREF_WIFI_IP_ADDR", "");
        this.connState.wifi.panel = ParcelUtils.getStringPref(prefs, "PREF_WIFI_IP_MASK", "");
        this.connState.wifi.labelF = ParcelUtils.getStringPref(prefs, "PREF_WIFI_GATEWAY", "");
        ParcelUtils.getBooleanPref(prefs, "PREF_DATA_SERVICE_MSGLOG_AND", false);
        ParcelUtils.getBooleanPref(prefs, "PREF_DATA_SERVICE_MSGLOG_SD", false);
        // satsUsed is assembled as bits: the speed-head option gives 3, and the accuracy option
        // adds 4, plus 8 when satsUsed is already non-zero. Both on gives 15, accuracy only gives
        // 4, and speed head only gives 3.
        this.logConfig.satsUsed = 0;
        this.logConfig.quality = ParcelUtils.getIntPref(prefs, "PREF_LOG_TYPE", 0);
        if (ParcelUtils.getBooleanPref(prefs, "PREF_LOG_WRITE_SPEED_HEAD", false)) {
            this.logConfig.satsUsed = 3;
        } else {
            this.logConfig.satsUsed &= -4;
        }
        if (ParcelUtils.getBooleanPref(prefs, "PREF_LOG_WRITE_ACC", false)) {
            if (this.logConfig.satsUsed > 0) this.logConfig.satsUsed |= 8;
            this.logConfig.satsUsed |= 4;
        } else {
            this.logConfig.satsUsed &= -13;
        }
        this.logConfig.hdop = (float) ParcelUtils.getDoublePref(prefs, "PREF_LOG_SPEED_FILTER");
        this.logConfig.prnCount = ParcelUtils.getIntPref(prefs, "PREF_LOG_LIMIT", 5);
        this.logConfig.channels = ParcelUtils.getIntPref(prefs, "PREF_LOG_TOTAL_LOGSIZE", 500);
        // gnssState must be loaded here, before the NTRIP checks, the DMP block and loadTcpPrefs
        // that query its mode.
        this.gnssState.load(prefs);
        // Versions 1 to 5 map to 33, 35, 64, 65 and 75, and other stored values pass through
        // unchanged; the default 4 gives 65.
        byte nv = (byte) ParcelUtils.getIntPref(prefs, "PREF_NMEA_VERSION", 4);
        if (nv == 1) nv = 33;
        else if (nv == 2) nv = 35;
        else if (nv == 3) nv = 64;
        else if (nv == 4) nv = 65;
        else if (nv == 5) nv = 75;
        this.nmeaConfig.statusChar = nv;
        this.nmeaConfig.nmeaOn = ParcelUtils.getBooleanPref(prefs, "PREF_NMEA_4DIGIT", false);
        ReceiverSettings owner = this.nmeaConfig.receiver;
        // ggaOn starts true for RWS, ublox8p or isRzsD receivers. gsvOn is then cleared when ggaOn
        // is set, and ggaOn is cleared when gsvOn or nmeaOn remains. An RWS receiver with the
        // 4-digit option ends with both gsvOn and ggaOn false.
        this.nmeaConfig.ggaOn = owner.isRwsReceiver || owner.ublox8p || owner.isRzsD;
        this.nmeaConfig.rmcOn = ParcelUtils.getBooleanPref(prefs, "PREF_NMEA_USE_GP_ID", false);
        this.nmeaConfig.gsvOn = ParcelUtils.getBooleanPref(prefs, "PREF_NMEA_LIMIT_82", false);
        if (this.nmeaConfig.ggaOn) this.nmeaConfig.gsvOn = false;
        if (this.nmeaConfig.gsvOn || this.nmeaConfig.nmeaOn) this.nmeaConfig.ggaOn = false;
        this.serialPortA.load(prefs);
        this.serialPortB.load(prefs);
        // Both TCP endpoints fall back to localhost:8620 when unset.
        this.connState.dataServer.port = ParcelUtils.getIntPref(prefs, "PREF_DATA_TCP_PORT", 8620);
        this.connState.dataServer.host = ParcelUtils.getStringPref(prefs, "PREF_DATA_HOST_ADDR", "localhost");
        this.connState.dataServer.noDelay = ParcelUtils.getBooleanPref(prefs, "PREF_TCPCL_NODELAY", false);
        int port2 = ParcelUtils.getIntPref(prefs, "PREF_DATA_TCP_PORT_AND", 8620);
        this.tcpServerConfig.port = port2;
        String host2 = ParcelUtils.getStringPref(prefs, "PREF_DATA_HOST_ADDR_AND", "localhost");
        this.tcpServerConfig.host = host2;
        // ntripOn requires NTRIP client mode and host type 22; client mode also turns
        // navSettingsOn off.
        if (this.gnssState.isNtripClient()) {
            this.navSettingsOn = false;
            this.ntripOn = ParcelUtils.getIntPref(prefs, "PREF_NTRIP_CLIENT_HOST_TYPE", 0) == 22;
        } else {
            this.ntripOn = false;
        }
        // Host type 22 clears MADOCA, while MADOCA alone turns ntripOn on, so either setting ends
        // with ntripOn true.
        if (this.ntripOn && this.qzssMadoca) this.qzssMadoca = false;
        if (this.qzssMadoca) this.ntripOn = true;
        this.startCommand = ParcelUtils.getStringPref(prefs, "PREF_START_AFTER_CONNECTED", "");
        this.nmeaOnAfterConnect = ParcelUtils.getBooleanPref(prefs, "PREF_NMEA_ON_AFTER_CONNECT", false);
        // A particular start-command substring turns staticHold off.
        if (this.startCommand.indexOf("AgriBusNavi") != -1 && this.staticHold) {
            this.staticHold = false;
        }
        // dmpFlags are rebuilt from zero. The compass source goes by precedence: DMP compass (8,
        // plus 4 with LPF), then sensor compass (2, plus 1 with LPF), then LPF alone (4 when
        // hasFlag(16), else 1). For example, sensor compass, LPF and tilt correction give 19.
        this.dmpFlags = 0;
        boolean disableDmp = ParcelUtils.getBooleanPref(prefs, "PREF_DISABLE_DMP_LEARNING", false);
        boolean use6Axis = ParcelUtils.getBooleanPref(prefs, "PREF_USE_DMP_6AXIS", false);
        if (disableDmp) this.dmpFlags |= 32;
        // The whole orientation block is skipped in server mode, leaving at most the learning-off
        // bit 32.
        if (!this.gnssState.isNtripServer()) {
            boolean useLpfCog = ParcelUtils.getBooleanPref(prefs, "PREF_USE_LPF_COG", false);
            boolean useSensorCompass = ParcelUtils.getBooleanPref(prefs, "PREF_USE_SENSOR_COMPASS", false);
            boolean useDmpCompass = ParcelUtils.getBooleanPref(prefs, "PREF_USE_DMP_COMPASS", false);
            boolean tiltCorrection = ParcelUtils.getBooleanPref(prefs, "PREF_TILT_COORECTION", false);
            boolean surveyPole = ParcelUtils.getBooleanPref(prefs, "PREF_DMP_SURVEYPOLE", false);
            if (useDmpCompass) {
                this.dmpFlags |= 8;
                if (useLpfCog) this.dmpFlags = (byte) (this.dmpFlags | 4);
            } else if (useSensorCompass) {
                this.dmpFlags |= 2;
                if (useLpfCog) this.dmpFlags = (byte) (this.dmpFlags | 1);
            } else if (useLpfCog) {
                if (hasFlag(16)) this.dmpFlags |= 4;
                else this.dmpFlags |= 1;
            }
            // Survey pole replaces all earlier bits, including 32, with Byte.MIN_VALUE, the top
            // bit only; the tilt and 6-axis bits are ORed in after it.
            if (surveyPole) this.dmpFlags = Byte.MIN_VALUE;
            if (tiltCorrection) this.dmpFlags = (byte) (this.dmpFlags | 16);
            if (use6Axis) this.dmpFlags |= 64;
        }
        this.cogLpfRate = ParcelUtils.getIntPref(prefs, "PREF_COG_LPF_RATE", 5);
        this.compassOffset = (float) ParcelUtils.getDoublePref(prefs, "PREF_COMPASS_OFFSET");
        this.rollOffset = (float) ParcelUtils.getDoublePref(prefs, "PREF_ROLL_OFFSET");
        this.pitchOffset = (float) ParcelUtils.getDoublePref(prefs, "PREF_PITCH_OFFSET");
        this.antHeight = (float) ParcelUtils.getDoublePref(prefs, "PREF_ANT_HEIGHT");
        this.dmpMounting = ParcelUtils.getIntPref(prefs, "PREF_DMP_MOUTING", 0);
        this.semiDynaJgd = prefs.getBoolean("PREF_SEMIDYNA_TO_JGD2011", false);
        // Order matters here. loadTcpPrefs sets outputFlags and the route booleans, and
        // applyMsgMasks rebuilds the masks with the final ggaOn and isRzsD. updateMsgMasks then
        // derives the rates, and updateRateLimits settles measureRate, which rateBase copies next.
        loadTcpPrefs(prefs);
        applyMsgMasks(prefs);
        updateMsgMasks();
        updateRateLimits();
        this.msgMasks.rateBase = this.measureRate;
        int logWriteCycle = ParcelUtils.getIntPref(prefs, "PREF_LOG_CYCLE", 10);
        this.logConfig.satsVisible = logWriteCycle;
        // A cycle of -1 gives 1. Otherwise the cycle scales by 1000/measureRate and is truncated:
        // measureRate 200 with cycle 10 gives 50.
        this.logConfig.satsVisible = logWriteCycle == -1 ? 1 : (int) ((1000.0d / ((double) this.measureRate)) * ((double) logWriteCycle));
        Integer.toString(this.logConfig.satsVisible);
        // Applied after the mask and rate passes, so these values stay as written until another
        // updateMsgMasks or updateRateLimits call. An RWS or isRzsD receiver with ntripOn runs at
        // 1000, clears most rates and the moving-base role, enables GPS, GLONASS and Galileo, and
        // disables BeiDou, SBAS and QZSS L1S.
        if ((this.isRwsReceiver || this.isRzsD) && this.ntripOn) {
            this.navSettingsOn = this.nav5Dynamics != 20;
            this.measureRate = (short) 1000;
            this.msgMasks.rateBase = (short) 1000;
            this.msgMasks.ratesLocked = false;
            this.msgMasks.nmeaRmcRate = (byte) 0;
            this.msgMasks.rtcmRate1 = (byte) 0;
            this.msgMasks.nmeaGsaRate = (byte) 0;
            this.msgMasks.nmeaVtgRate = (byte) 0;
            this.msgMasks.gpsRate = (byte) 1;
            this.msgMasks.glonassRate = (byte) 1;
            this.msgMasks.galileoRate = (byte) 1;
            this.msgMasks.ubxStatusRate = (byte) 0;
            this.msgMasks.ubxAttRate = (byte) 0;
            this.msgMasks.ubxMiscRate = (byte) 0;
            this.msgMasks.ubxPvtRate = (byte) 0;
            this.msgMasks.ubxHpRate = (byte) 0;
            this.msgMasks.qzssRate = (byte) 0;
            this.msgMasks.beidouRate = (byte) 0;
            this.msgMasks.sbasRate = (byte) 0;
            this.msgMasks.nmeaGgaRate = (byte) 0;
            this.gnssState.movingBaseRole = 0;
            this.receiverKind = 2;
            this.beidouEnabled = false;
            this.sbasEnabled = false;
            this.galileoEnabled = true;
            this.glonassEnabled = true;
            this.gnssEnabled = true;
            this.gpsEnabled = true;
            this.qzssL1s = false;
            // L5 is forced on for an isRzsD receiver that is not rzsDc.
            if (this.isRzsD && !this.connState.rzsDc) {
                this.freqL5 = true;
            }
        }
        // Posts the instance itself, so observers also see any later field changes.
        this.liveState.postValue(this);
    }

    /** Compute the navigation message mask. */
    public final int computeMsgMask() {
        // Starts at 1, and the client-on-Wi-Fi and server-on-Wi-Fi branches replace it, so bit 0
        // is dropped there. A client not on Wi-Fi with stationPosInfo 1, and ntripOn and
        // semiDynaJgd off, gives 1 | (6 << 19) = 3145729 before the later steps.
        int result = 1;
        if (this.gnssState.isNtripClient()) {
            if (this.connState.ntripServerOnWifi) {
                // sendGga 1 gives 260 (4 plus 256), other values give 4, and values above 1 also
                // add 512.
                if (this.gnssState.sendGga == 1) result = 260;
                else result = 4;
                if (this.gnssState.sendGga > 1) result |= 512;
                if (this.gnssState.simpleClient) result |= 64;
                if (this.gnssState.casterClient) result |= 8192;
                if (this.gnssState.bizNtripSrv) result |= 262144;
            }
            getMsgProfile();
            result |= getMsgProfile() << 19;
        } else if (this.gnssState.isNtripServer()) {
            if (this.connState.ntripServerOnWifi) {
                // Server on Wi-Fi: P2P gives 130, otherwise 1008 output gives 131074, otherwise 2;
                // bit 262144 for bizNtripSrv is shared with the client branch.
                if (this.gnssState.p2pEnabled) result = 130;
                else if (this.gnssState.rtcm1008Out) result = 131074;
                else result = 2;
                if (this.gnssState.bizNtripSrv) result |= 262144;
            } else {
                result = 1;
            }
            // The server position info goes into bits 19 and 20: tmodePosInfo 1 gives 2, 2 gives
            // 1, and anything else gives 3.
            if (this.gnssState.tmodePosInfo == 1) result |= 2 << 19;
            else if (this.gnssState.tmodePosInfo == 2) result |= 1 << 19;
            else result |= 3 << 19;
        }
        // The moving-base role bits are added only when neither server mode nor the Wi-Fi server
        // is active.
        if (this.gnssState.movingBaseRole > 0 && (!this.gnssState.isNtripServer() && !this.connState.ntripServerOnWifi)) {
            result |= this.gnssState.movingBaseRole;
        }
        // The TCP data service with no moving base or role 64 swaps bit 0 for bit 11 (2048).
        // noDelay then ORs 4196352, which is bits 11 and 22; otherwise bit 22 is cleared.
        if (this.connState.dataServiceTcp && (this.gnssState.movingBaseRole == 0 || this.gnssState.movingBaseRole == 64)) {
            result &= -2;
            result |= 2048;
            if (this.connState.dataServer.noDelay) result |= 4196352;
            else result &= -4194305;
        }
        // Bit 16 comes from a message route with a non-zero count for galileoRate outside other
        // moving-base roles, or from ntripOn alone.
        if (hasMsgRoute() && this.msgMasks.rateToCount(this.msgMasks.galileoRate) > 0
                && (this.gnssState.movingBaseRole == 0
                || this.gnssState.movingBaseRole == 64)) {
            result |= 0x10000;
        } else if (this.ntripOn) {
            result |= 0x10000;
        }
        // sasAuth adds bit 27, and isRzsD with ntripOn adds bit 24.
        if (this.sasAuth) {
            result |= 0x08000000;
        }
        if (this.isRzsD) {
            result |= (this.ntripOn ? 16777216 : 0);
        }
        return result;
    }

    /** Compute the send mask. */
    public final int computeSendMask() {
        // Gives 2048 only when the TCP data service is on and the Wi-Fi NTRIP server is not
        // serving, and 1 otherwise; the profile goes into bits 19 and up. TCP on in client mode
        // with profile 6 gives 2048 | 3145728 = 3147776.
        int serverOnWifi = this.connState.ntripServerOnWifi && this.gnssState.isNtripServer() ? 1 : 0;
        int result = this.connState.dataServiceTcp && serverOnWifi == 0 ? 2048 : 1;
        return result | (getMsgProfile() << 19);
    }

    public final void loadBluetoothPairing() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // FACTORY_MODE defaults to the current value, while the name, address and BLE flag are
        // reset when their keys are absent.
        this.factoryMode = ParcelUtils.getBooleanPref(prefs, "FACTORY_MODE", this.factoryMode);
        this.pairedDeviceName = ParcelUtils.getStringPref(prefs, "BluetoothPairedName", "");
        this.pairedDeviceAddress = ParcelUtils.getStringPref(prefs, "BluetoothPairedAddress", "");
        this.pairedIsBle = ParcelUtils.getBooleanPref(prefs, "BluetoothPairedIsBLE", false);
    }

    public final void loadTcpPrefs(SharedPreferences prefs) {
        // outputFlags is rebuilt from zero: server mode gives 16 for mode 6 and 8 otherwise, then
        // TCP adds 64, TCP_AND adds 2, USB adds 4 and USB_EXT adds 32.
        this.outputFlags = 0;
        if (this.gnssState.isNtripServer()) {
            this.outputFlags = this.gnssState.mode == 6 ? 16 : 8;
        }
        this.connState.dataServiceTcp = ParcelUtils.getBooleanPref(prefs, "PREF_DATA_SERVICE_USE_TCP", false);
        if (this.connState.dataServiceTcp) this.outputFlags |= 64;
        if (ParcelUtils.getBooleanPref(prefs, "PREF_DATA_SERVICE_USE_TCP_AND", false))
            this.outputFlags |= 2;
        if (ParcelUtils.getBooleanPref(prefs, "PREF_DATA_SERVICE_USE_USB", false))
            this.outputFlags |= 4;
        // With the USB_EXT key on an advanced receiver, one of usbExtActive and tcpRouteActive is
        // set; with the key off, both keep their prior values. applyMsgMasks, which runs after
        // this in reloadPreferences and setMode, resets both when attEnabled is on.
        if (ParcelUtils.getBooleanPref(prefs, "PREF_DATA_SERVICE_USE_USB_EXT", false)) {
            this.outputFlags |= 32;
            if (ReceiverSettings.isAdvancedReceiver(prefs)) {
                if (!ReceiverSettings.isRwsReceiver(prefs) || !ReceiverSettings.isRzsDReceiver(prefs)) {
                    this.usbExtActive = true;
                    this.tcpRouteActive = false;
                } else {
                    this.usbExtActive = false;
                    this.tcpRouteActive = true;
                }
            }
        }
        // The Wi-Fi NTRIP server needs both the preference and a model code with bit 16 set
        // (hasFlag(16)).
        this.connState.ntripServerOnWifi = ParcelUtils.getBooleanPref(prefs, "PREF_NTRIP_SRV_ON_WIFI", false)
                && hasFlag(16);
        // With the Wi-Fi server, server output drops bit 8, and without P2P it also drops bit 16.
        // Mode 6 with TCP (16|64) on Wi-Fi without P2P ends at 64.
        if (this.connState.ntripServerOnWifi && this.gnssState.isNtripServer()) {
            this.outputFlags &= -9;
        }
        if (this.connState.ntripServerOnWifi && !this.gnssState.p2pEnabled) {
            this.outputFlags &= -17;
        }
    }


    /**
     * Reloads gnssState from preferences, then overrides mode and P2P and clears the moving-base
     * role. It recomputes routes, masks and rate limits in the order reloadPreferences uses and
     * clears dmpFlags afterwards. It posts nothing to liveState and leaves msgMasks.rateBase
     * unchanged.
     */
    public final void setMode(int mode, boolean p2p) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.gnssState.load(prefs);
        this.gnssState.mode = mode;
        this.gnssState.p2pEnabled = p2p;
        this.gnssState.movingBaseRole = 0;
        loadTcpPrefs(prefs);
        applyMsgMasks(prefs);
        updateMsgMasks();
        updateRateLimits();
        this.dmpFlags = 0;
    }

    /**
     * Rebuilds every mask from the four message preferences and the data-service switches. Each
     * preference yields a packed set and flag bits. msgMask combines the sets' low 16 bits with
     * the flag bits' low 16 bits shifted into the upper half, and ionoMask gathers the sets' upper
     * halves.
     */
    public final void applyMsgMasks(SharedPreferences prefs) {
        // isRws holds isAdvancedReceiver's result, not isRwsReceiver's.
        boolean isRws = ReceiverSettings.isAdvancedReceiver(prefs);
        this.msgMasks.navMask = ParcelUtils.getPackedIntSetPref(prefs, "PREF_MSGS_BT");
        this.msgMasks.satMask = ParcelUtils.getFlagBitsPref(prefs, "PREF_MSGS_BT");
        if (this.sasAuth) this.msgMasks.satMask |= 8;
        this.msgMasks.rtcmMask = ParcelUtils.getPackedIntSetPref(prefs, "PREF_MSGS_TCP");
        this.msgMasks.timeMask = ParcelUtils.getFlagBitsPref(prefs, "PREF_MSGS_TCP");
        this.msgMasks.nmeaMask = ParcelUtils.getPackedIntSetPref(prefs, "PREF_MSGS_SD");
        this.msgMasks.hpMask = ParcelUtils.getFlagBitsPref(prefs, "PREF_MSGS_SD");
        this.msgMasks.ubxMask = ParcelUtils.getPackedIntSetPref(prefs, "PREF_MSGS_SERIAL");
        this.msgMasks.attMask = ParcelUtils.getFlagBitsPref(prefs, "PREF_MSGS_SERIAL");
        // Non-advanced receivers get no TCP or serial masks, and the SD masks need
        // connState.sdCardReady, which the constructor sets to false.
        if (!isRws) {
            this.msgMasks.rtcmMask = 0;
            this.msgMasks.timeMask = 0;
            this.msgMasks.ubxMask = 0;
            this.msgMasks.attMask = 0;
        }
        if (!this.connState.sdCardReady) {
            this.msgMasks.nmeaMask = 0;
            this.msgMasks.hpMask = 0;
        }
        // These four switches depend on the masks read above and on the rtcmEnabled and
        // nmeaEnabled flags. For example, navMask 0x30000 with rtcmEnabled and a zero low half in
        // satMask sets logEnabled but not autoRestart.
        this.msgMasks.logEnabled = ((this.msgMasks.navMask >> 16) > 0) && this.msgMasks.rtcmEnabled;
        this.msgMasks.autoRestart = ((this.msgMasks.navMask & 65535) > 0 || ((this.msgMasks.satMask & 0xFFFF) > 0)) && this.msgMasks.rtcmEnabled;
        this.msgMasks.ephEnabled = ((this.msgMasks.nmeaMask >> 16) > 0) && this.msgMasks.nmeaEnabled;
        this.msgMasks.timeEnabled = (((this.msgMasks.nmeaMask & 0xFFFF) > 0) || ((this.msgMasks.hpMask & 0xFFFF) > 0)) && this.msgMasks.nmeaEnabled;
        // The combined masks are reset here, so each call rebuilds them from scratch.
        this.msgMasks.msgMask = 0;
        this.msgMasks.ionoMask = 0;
        this.msgMasks.ephMask = 0;
        this.msgMasks.miscMask = 0;
        // Without ionoEnabled or timeEnabled the SD masks lose their low halves; without
        // msmEnabled or ephEnabled, nmeaMask loses its upper half.
        if (!this.msgMasks.ionoEnabled && !this.msgMasks.timeEnabled) {
            this.msgMasks.nmeaMask &= ~0xFFFF;
            this.msgMasks.hpMask &= ~0xFFFF;
        }
        if (!this.msgMasks.msmEnabled && !this.msgMasks.ephEnabled) {
            this.msgMasks.nmeaMask &= 0xFFFF;
        }
        if (this.msgMasks.debugEnabled) {
            this.msgMasks.msgMask = (this.msgMasks.satMask & 0xFFFF) << 16 | (this.msgMasks.navMask & 0xFFFF);
        }
        if (this.msgMasks.ionoEnabled) {
            this.msgMasks.msgMask |= (this.msgMasks.hpMask & 0xFFFF) << 16 | (this.msgMasks.nmeaMask & 0xFFFF);
        }
        // ubxEnabled adds bits 16 and 17 to navMask before its upper half is copied, and
        // msmEnabled likewise adds bits 16 to 18 to nmeaMask.
        if (this.msgMasks.ubxEnabled) {
            this.msgMasks.navMask |= 196608;
            this.msgMasks.ionoMask = (this.msgMasks.navMask >> 16) & 0xFFFF;
        }
        if (this.msgMasks.msmEnabled) {
            this.msgMasks.nmeaMask |= 458752;
            this.msgMasks.ionoMask |= (this.msgMasks.nmeaMask >> 16) & 0xFFFF;
        }
        if (this.msgMasks.hpEnabled || this.msgMasks.miscEnabled || this.msgMasks.rtcmEnabled) {
            this.msgMasks.msgMask |= (this.msgMasks.satMask & 0xFFFF) << 16 | (this.msgMasks.navMask & 0xFFFF);
            this.msgMasks.ionoMask |= (this.msgMasks.navMask >> 16) & 0xFFFF;
        }
        // TCP output uses the TCP masks when firmUsesDataService is set and the Bluetooth masks
        // otherwise; with the switch off, rtcmMask is cleared.
        if (this.msgMasks.satEnabled) {
            if (this.firmUsesDataService) {
                this.msgMasks.msgMask |= (this.msgMasks.timeMask & 0xFFFF) << 16 | (this.msgMasks.rtcmMask & 0xFFFF);
                this.msgMasks.ionoMask |= (this.msgMasks.rtcmMask >> 16) & 0xFFFF;
            } else {
                this.msgMasks.msgMask |= (this.msgMasks.satMask & 0xFFFF) << 16 | (this.msgMasks.navMask & 0xFFFF);
                this.msgMasks.ionoMask |= (this.msgMasks.navMask >> 16) & 0xFFFF;
            }
        } else {
            this.msgMasks.rtcmMask = 0;
        }
        // The SD masks are always merged, after any clearing above.
        this.msgMasks.msgMask |= (this.msgMasks.hpMask & 0xFFFF) << 16 | (this.msgMasks.nmeaMask & 0xFFFF);
        this.msgMasks.ionoMask |= (this.msgMasks.nmeaMask >> 16) & 0xFFFF;
        // With attEnabled, RWS or isRzsD receivers merge the serial masks into msgMask and take
        // the TCP route. Other advanced receivers put them into ephMask and miscMask, which feed
        // the USB-ext rates in updateMsgMasks.
        if (this.msgMasks.attEnabled) {
            this.tcpRouteActive = false;
            this.usbExtActive = false;
            if (ReceiverSettings.isRwsReceiver(prefs) || ReceiverSettings.isRzsDReceiver(prefs)) {
                this.msgMasks.msgMask |= (this.msgMasks.attMask & 0xFFFF) << 16 | (this.msgMasks.ubxMask & 0xFFFF);
                this.msgMasks.ionoMask |= (this.msgMasks.ubxMask >> 16) & 0xFFFF;
                this.tcpRouteActive = true;
            } else if (isRws) {
                this.usbExtActive = true;
                this.msgMasks.ephMask = (this.msgMasks.attMask & 0xFFFF) << 16 | (this.msgMasks.ubxMask & 0xFFFF);
                this.msgMasks.miscMask = (this.msgMasks.ubxMask >> 16) & 0xFFFF;
            }
        } else {
            this.msgMasks.ubxMask = 0;
        }
        // ggaOn forces bit 0 in navMask and msgMask except on isRzsD, where bit 0 of msgMask
        // follows msgMask bit 13 (8192) instead.
        if (this.nmeaConfig.ggaOn && !this.isRzsD) {
            this.msgMasks.navMask |= 1;
            this.msgMasks.msgMask |= 1;
        }
        if (this.isRzsD && (this.msgMasks.msgMask & 8192) > 0) {
            this.msgMasks.msgMask |= 1;
        }
    }

}
