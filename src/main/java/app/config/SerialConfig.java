package app.config;

import android.content.SharedPreferences;

import app.maps.util.ParcelUtils;

/**
 * Serial port configuration settings
 * 
 * Holds configuration for the main and the external serial port.
 */
public final class SerialConfig {

  public int baudRate;
  public byte dataBits;
  public byte parity;
  public byte stopBit;
  public int flowControl;
  public final int portIndex;

  /**
   * Create serial config
   * 
   * @param portIndex 0 for the main port, 1 for the external port
   */
  public SerialConfig(int portIndex) {
    this.portIndex = portIndex;
    // Set defaults based on port index
    if (portIndex == 1) {
      // External serial port defaults
      baudRate = 115200;
      dataBits = 1;
      parity = 0;
      stopBit = 1;
      flowControl = 0;
    } else {
      // Main serial port defaults
      baudRate = 115200;
      dataBits = 8;
      parity = 0;
      stopBit = 0;
      flowControl = 0;
    }
  }

  /**
   * Load serial port settings from preferences
   * 
   * @param prefs Shared preferences
   */
  public final void load(SharedPreferences prefs) {
    // Any portIndex other than 0 reads the _EXT keys, so index 1 and any other index share the
    // external port's preferences.
    switch (portIndex) {
      default:
        baudRate = ParcelUtils.getIntPref(prefs, "PREF_SERIAL_BAUDRATE_EXT", 115200);
        // The byte cast keeps only the low 8 bits, so a stored value outside -128..127 wraps.
        dataBits = (byte) ParcelUtils.getIntPref(prefs, "PREF_SERIAL_DATABIT_EXT", 1);
        parity = (byte) ParcelUtils.getIntPref(prefs, "PREF_SERIAL_PARITY_EXT", 0);
        stopBit = (byte) ParcelUtils.getIntPref(prefs, "PREF_SERIAL_STOPBIT_EXT", 1);
        flowControl = ParcelUtils.getIntPref(prefs, "PREF_SERIAL_FLOWCONTROL_EXT", 0);
        break;
      case 0:
        baudRate = ParcelUtils.getIntPref(prefs, "PREF_SERIAL_BAUDRATE", 115200);
        // The fallbacks here match the constructor's main-port defaults, so a missing key leaves
        // the field unchanged.
        dataBits = (byte) ParcelUtils.getIntPref(prefs, "PREF_SERIAL_DATABIT", 8);
        parity = (byte) ParcelUtils.getIntPref(prefs, "PREF_SERIAL_PARITY", 0);
        stopBit = (byte) ParcelUtils.getIntPref(prefs, "PREF_SERIAL_STOPBIT", 0);
        flowControl = ParcelUtils.getIntPref(prefs, "PREF_SERIAL_FLOWCONTROL", 0);
        break;
    }
  }
}
