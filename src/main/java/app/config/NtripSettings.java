package app.config;

import android.content.SharedPreferences;

import app.layers.GeoSettings;
import app.maps.util.ParcelUtils;
import app.menu.CoordinateHelper;

/**
 * NTRIP (Networked Transport of RTCM via Internet Protocol) configuration
 * Holds NTRIP client/server settings, proxy configuration, and RTCM output
 * settings
 */
public final class NtripSettings {

  /**
   * Boolean flag: use proxy connection
   */
  public boolean useProxy;

  /**
   * NTRIP client host address
   */
  public String host;

  /**
   * NTRIP client port
   */
  public int port;

  /**
   * NTRIP client mountpoint
   */
  public String mountpoint;

  /**
   * GGA sending mode: 0 = off
   */
  public byte sendGga;

  /**
   * NTRIP client username
   */
  public String username;

  /**
   * NTRIP client password
   */
  public String password;

  /**
   * Boolean flag: peer-to-peer mode
   */
  public boolean p2pEnabled;

  /**
   * NTRIP Proxy host
   */
  public String proxyHost;

  /**
   * NTRIP Proxy port
   */
  public int proxyPort;

  /**
   * Boolean flag: use fixed position for VRS mode
   */
  public boolean fixPosition;

  /**
   * VRS latitude position
   */
  public double vrsLat;

  /**
   * VRS longitude position
   */
  public double vrsLon;

  /**
   * VRS height position
   */
  public double vrsHeight;

  /**
   * Geoid height at the VRS position
   */
  public double vrsAltitude;

  /**
   * Boolean flag: simple client mode
   */
  public boolean simpleClient;

  /**
   * Boolean flag: survey-in mode for base station
   */
  public boolean surveyIn;

  /**
   * Minimum duration for survey-in
   */
  public int surveyInMinDur;

  /**
   * Accuracy limit for survey-in
   */
  public int surveyInAccLimit;

  /**
   * Time mode latitude
   */
  public double tmodeLat;

  /**
   * Time mode longitude
   */
  public double tmodeLon;

  /**
   * Time mode height, antenna height included
   */
  public double tmodeHeight;

  /**
   * Moving base role flags
   * When role != 64: zeroed when base station mode enabled
   */
  public int movingBaseRole;

  /**
   * Moving base channel number
   */
  public short movingBaseChannel;

  /**
   * RTCM output flags for moving base (bitwise combination)
   */
  public byte rtcmFlags;

  /**
   * Boolean flag: use MSM4 RTCM format instead of MSM7
   */
  public boolean useMsm4;

  /**
   * Server RTCM type
   */
  public int srvRtcmType;

  /**
   * Boolean flag: caster client mode enabled
   */
  public boolean casterClient;

  /**
   * Boolean flag: output RTCM 1008 message
   */
  public boolean rtcm1008Out;

  /**
   * Boolean flag: use Business NTRIP server
   */
  public boolean bizNtripSrv;

  public byte tmodePosInfo;

  public byte stationPosInfo;

  /**
   * NTRIP server RTCM message interval
   */
  public byte srvRtcmInterval;

  /**
   * Client host type: 1 selects the business NTRIP server, 2, 21 and 22 are
   * caster hosts
   */
  public int clientHostType;

  /**
   * NTRIP mode: 0=Off, 1=Client, 2=Server, 6=P2P or 0.0.0.0 server host
   */
  public int mode;

  /**
   * NTRIP server host
   */
  public String srvHost;

  /**
   * Boolean flag: save host name
   */
  public boolean saveHostName;

  /**
   * NTRIP server port
   */
  public int srvPort;

  /**
   * NTRIP server mountpoint
   */
  public String srvMountpoint;

  /**
   * NTRIP server password
   */
  public String srvPassword;

  /**
   * Nearest city
   */
  public String nearestCity;

  /**
   * Peer device ID for P2P mode
   */
  public String peerId;

  /** Reference to parent receiver settings */
  public final ReceiverSettings receiver;

  /** Create NTRIP settings with default values */
  public NtripSettings(ReceiverSettings receiver) {
    this.receiver = receiver;
    proxyHost = "";
    proxyPort = 0;
    useProxy = false;
    p2pEnabled = false;
    sendGga = 0;
    fixPosition = false;
    vrsLat = 0.0;
    vrsLon = 0.0;
    vrsHeight = 0.0;
    vrsAltitude = 0.0;
    simpleClient = false;
    surveyIn = false;
    movingBaseRole = 0;
    movingBaseChannel = 1;
    rtcmFlags = 0;
    useMsm4 = true;
    srvRtcmType = 0;
    casterClient = false;
    rtcm1008Out = false;
    bizNtripSrv = false;
    saveHostName = false;
    tmodePosInfo = 0;
    stationPosInfo = 2;
    srvRtcmInterval = 1;
    clientHostType = 0;
  }

  /**
   * Check if rover role is set
   *
   * Checks movingBaseRole flag (0x20 = rover).
   *
   * @return true if rover role is set
   */
  public boolean isRoverFlag() {
    return (movingBaseRole & 0x20) > 0;
  }

  /**
   * Check if base station role is set
   *
   * Checks movingBaseRole flag (0x08 = base station, 0x10 = base station
   * variant).
   *
   * @return true if base station role is set
   */
  public boolean isBaseFlag() {
    return (movingBaseRole & 0x08) > 0 || (movingBaseRole & 0x10) > 0;
  }

  /**
   * Check for NTRIP client mode
   *
   * @return true if mode is client
   */
  public boolean isNtripClient() {
    return mode == 1;
  }

  /**
   * Check for NTRIP server mode
   *
   * @return true if mode is a server mode
   */
  public boolean isNtripServer() {
    return mode >= 2;
  }

  /** Load NTRIP settings from preferences */
  public final void load(SharedPreferences prefs) {
    srvRtcmType = ParcelUtils.getIntPref(prefs, "PREF_NTRIP_SRV_RTCM_TYPE", 0);
    useProxy = !ParcelUtils.getBooleanPref(prefs, "PREF_NTRIP_DISABLE_PROXY", false);
    // load never reads proxyHost or proxyPort, so their values from before the call decide this.
    // With the constructor's "" and 0, useProxy ends false.
    useProxy = useProxy && proxyHost != null && !proxyHost.equals("") && proxyPort > 0;
    boolean useNtrip = ParcelUtils.getBooleanPref(prefs, "PREF_NTRIP_USE", false);
    boolean isBase = ParcelUtils.getBooleanPref(prefs, "PREF_NTRIP_BASE", false);
    // When both prefs are set, client wins (mode 1). isBase still drives the base-only flags
    // below.
    mode = useNtrip ? 1 : (isBase ? 2 : 0);
    // The non-short-circuit & still reads the pref, but the result is true only in base mode.
    rtcm1008Out = isBase & ParcelUtils.getBooleanPref(prefs, "PREF_OUTPUT_RTCM_1008", false);
    srvHost = ParcelUtils.getStringPref(prefs, "PREF_NTRIP_SRV_HOST", "");

    // Mode 6, set here or below, can still be reset to 0 later when the moving-base role has a
    // base bit.
    if (srvHost.equals("0.0.0.0") && isBase) {
      mode = 6;
    }

    // P2P is kept only when client or base is enabled.
    p2pEnabled = ParcelUtils.getBooleanPref(prefs, "PREF_P2P", false) & (useNtrip | isBase);

    if (p2pEnabled && isBase) {
      mode = 6;
    }

    byte posInfoType = (byte) ParcelUtils.getIntPref(prefs, "PREF_TMODE_POS_INFO", 3);

    // Pref values 1, 2 and 3 map to 2, 3 and 1. Any other value leaves tmodePosInfo as it was.
    switch (posInfoType) {
      case 0:
        tmodePosInfo = 0;
        break;
      case 1:
        tmodePosInfo = 2;
        break;
      case 2:
        tmodePosInfo = 3;
        break;
      case 3:
        tmodePosInfo = 1;
        break;
    }

    peerId = ParcelUtils.getStringPref(prefs, "PREF_P2P_PEER_ID", "");
    host = ParcelUtils.getStringPref(prefs, "PREF_NTRIP_HOST", "");
    port = ParcelUtils.getIntPref(prefs, "PREF_NTRIP_PORT", 80);
    mountpoint = ParcelUtils.getStringPref(prefs, "PREF_NTRIP_MOUNTPOINT", "");
    clientHostType = ParcelUtils.getIntPref(prefs, "PREF_NTRIP_CLIENT_HOST_TYPE", 0);
    casterClient = clientHostType == 2 || clientHostType == 21 || clientHostType == 22;
    // A caster client is only possible in plain client mode.
    if (isBase || p2pEnabled || !useNtrip) {
      casterClient = false;
    }

    sendGga = (byte) ParcelUtils.getIntPref(prefs, "PREF_NTRIP_SEND_GGA", 0);
    // GGA is sent only by a plain client, never by a caster client, base or P2P.
    if (!useNtrip || isBase || p2pEnabled || casterClient) {
      sendGga = 0;
    }

    // The VRS fields are refreshed only when GGA is sent; otherwise they keep earlier values.
    if (sendGga > 0) {
      fixPosition = ParcelUtils.getBooleanPref(prefs, "PREF_VRS_FIX_POS", false);
      vrsLat = ParcelUtils.getDoublePref(prefs, "PREF_VRS_POS_LAT");
      vrsLon = ParcelUtils.getDoublePref(prefs, "PREF_VRS_POS_LON");
      vrsHeight = ParcelUtils.getDoublePref(prefs, "PREF_VRS_POS_HEIGHT");
      CoordinateHelper coordHelper = new CoordinateHelper(9);
      GeoSettings geoSettings = (GeoSettings) coordHelper.extra;
      geoSettings.loadPreferences(receiver.context);
      // These overrides come after loadPreferences so saved unit choices do not affect the geoid
      // lookup.
      geoSettings.latLonUnit = 0;
      geoSettings.jUnitNum = 0;
      geoSettings.useJapanGeoid = true;
      coordHelper.initGeoid();
      vrsAltitude = coordHelper.getGeoidHeight(vrsLat, vrsLon);
      // A result of 999.0 never reaches vrsAltitude; 0 is used instead.
      if (vrsAltitude == 999.0) {
        vrsAltitude = 0.0;
      }
    }

    simpleClient = ParcelUtils.getBooleanPref(prefs, "PREF_NTRIP_CLIENT_SIMPLE", false);
    if (p2pEnabled) {
      simpleClient = false;
    }

    username = ParcelUtils.getStringPref(prefs, "PREF_NTRIP_USERNAME", "");
    password = ParcelUtils.getStringPref(prefs, "PREF_NTRIP_PASSWORD", "");
    srvPort = ParcelUtils.getIntPref(prefs, "PREF_NTRIP_SRV_PORT", 80);
    srvMountpoint = ParcelUtils.getStringPref(prefs, "PREF_NTRIP_SRV_MOUNTPOINT", "");
    srvPassword = ParcelUtils.getStringPref(prefs, "PREF_NTRIP_SRV_PASSWORD", "");
    nearestCity = ParcelUtils.getStringPref(prefs, "PREF_NTRIP_NEAREST_CITY", "");
    surveyIn = ParcelUtils.getBooleanPref(prefs, "PREF_SURVEYIN_MODE", false);
    // Survey-in applies only in base mode.
    surveyIn = surveyIn && isBase;

    surveyInMinDur = ParcelUtils.getIntPref(prefs, "PREF_SURVEYIN_MIN_DUR", 60);
    surveyInAccLimit = ParcelUtils.getIntPref(prefs, "PREF_SURVEYIN_ACC_LIMIT", 12500);
    tmodeLat = ParcelUtils.getDoublePref(prefs, "PREF_TMODE_LAT");
    tmodeLon = ParcelUtils.getDoublePref(prefs, "PREF_TMODE_LON");
    tmodeHeight = ParcelUtils.getDoublePref(prefs, "PREF_TMODE_HEIGHT");
    double antHeight = ParcelUtils.getDoublePref(prefs, "PREF_TMMODE_ANT_HEIGHT");
    // From here on, tmodeHeight includes the antenna height.
    tmodeHeight = tmodeHeight + antHeight;

    if (!receiver.isRzsD) {
      movingBaseRole = ParcelUtils.getIntPref(prefs, "PREF_MOVING_BASE_ROLE", 0);
      // Role 64 survives base mode; every other role is cleared when base is set.
      if (movingBaseRole == 64) {
        // role 64 is kept even in base mode
      } else if (isBase) {
        movingBaseRole = 0;
      }

      if (movingBaseRole != 0) {
        movingBaseChannel = (short)
          ParcelUtils.getIntPref(prefs, "PREF_MOVING_BASE_CHANNLE", 1);
        rtcmFlags = (byte) ParcelUtils.getIntPref(prefs, "PREF_MOVING_BASE_ROVER_DIRECTION", 0);
        // A base role bit disables NTRIP (mode 0). Role 0x10 also clears bit 0 and sets 0x22, e.g.
        // 0x01 becomes 0x22.
        if ((movingBaseRole & 0x08) > 0 || (movingBaseRole & 0x10) > 0) {
          if ((movingBaseRole & 0x10) > 0) {
            rtcmFlags = (byte) ((rtcmFlags & 0xFE) | 0x22);
          }
          mode = 0;
        } else if ((movingBaseRole & 0x40) <= 0) {
          rtcmFlags = 0;
        } else {
          rtcmFlags = (byte) (rtcmFlags | 8);
        }

        // This reads receiver.msgMasks, which must be built before load runs.
        boolean hasUbxOrMsm = receiver.msgMasks.isMaskSet(0x800) || (receiver.msgMasks.navMask & 0x800) > 0;
        if (hasUbxOrMsm) {
          rtcmFlags = (byte) (rtcmFlags | 8);
        }

        if ((movingBaseRole & 0x40) == 0
          && ParcelUtils.getBooleanPref(prefs, "PREF_MB_RTCM_BT_OUT", false)) {
          rtcmFlags = (byte) (rtcmFlags | 0x10);
        }
      }
    } else {
      movingBaseRole = 0;
      rtcmFlags = 0;
    }

    // This runs for every receiver type, including isRzsD and role 0. It sets bit 1 only when
    // neither bit 0 nor bit 1 is set.
    if (ReceiverSettings.isRwsDcmReceiver(prefs)
      && (rtcmFlags & 1) == 0
      && (rtcmFlags & 2) == 0) {
      rtcmFlags = (byte) (rtcmFlags | 2);
    }

    // The pref selects MSM7, so its inverse means MSM4.
    useMsm4 = !ParcelUtils.getBooleanPref(prefs, "PREF_USE_MSM7_OUT", false);
    bizNtripSrv = ParcelUtils.getBooleanPref(prefs, "PREF_USE_BIZ_NTRIPSRV", false);
    srvRtcmInterval = (byte) ParcelUtils.getIntPref(prefs, "PREF_NTRIP_SRV_RTCM_INTERVAL", 1);

    if (useNtrip) {
      // In client mode, the host type overrides the PREF_USE_BIZ_NTRIPSRV value read above.
      bizNtripSrv = clientHostType == 1;
      byte stationPosType = (byte) ParcelUtils.getIntPref(prefs, "PREF_STATION_POS_INFO", 3);
      stationPosInfo = stationPosType;
      // This uses the same remap as tmodePosInfo. A value of 0 or any other value is stored as
      // read.
      switch (stationPosType) {
        case 1:
          stationPosInfo = 2;
          break;
        case 2:
          stationPosInfo = 3;
          break;
        case 3:
          stationPosInfo = 1;
          break;
      }

    } else {
      // Without the client, stationPosInfo is always 2 regardless of the pref.
      stationPosInfo = 2;
    }

    saveHostName = ParcelUtils.getBooleanPref(prefs, "PREF_SAVE_HOST_NAME", false);
  }
}
