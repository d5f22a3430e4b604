/*
 * Base driver in which every method either does nothing or returns a fixed answer: start-up 0
 * (continue), firmware detected, no download, state 0, no status packet. The session calls these
 * methods at fixed points and acts on the results. Subclasses replace only what their receiver
 * uses. settings and connection are set once in the constructor and never change; cancelled is the
 * one field meant to be written from another thread.
 */
package app.device;

import android.content.Context;

import java.util.ArrayList;

import app.bluetooth.BluetoothConnection;
import app.config.GpsService;
import app.config.ReceiverSettings;
import app.gnss.DeviceInfo;
import app.gnss.StatePacket;

/**
 * The receiver driver the session talks to. This base is the driver of a plain NMEA receiver
 * (receiver type 0): it has nothing to configure, so every command is empty and the start-up
 * always succeeds. UbxDevice (u-blox UBX), NavSession (F9 key/value configuration) and
 * ReceiverCommandSender (Septentrio ASCII commands) override what their receivers understand.
 */
public class ReceiverDevice {
    public final ReceiverSettings settings;
    public final BluetoothConnection connection;
    /** set from outside to end long-running work (start-up, firmware download) early */
    public volatile boolean cancelled;

    public ReceiverDevice(ReceiverSettings settings, BluetoothConnection connection) {
        this.settings = settings;
        this.connection = connection;
        // Each new driver starts not cancelled. volatile lets a loop on one thread see a cancel
        // set on another thread without locking.
        this.cancelled = false;
    }

    /**
     * Runs right after the link is up. 0 continues the session; 1 asks for a firmware update, 2 is
     * an unsupported receiver, 3 a failed start-up, 4 a pending event, 5 a reconnect, 6 a stop.
     */
    public int performStartup(Context context, GpsService service) {
        // Returns 0 without sending anything, so a plain NMEA link goes straight into the session.
        return 0;
    }

    public boolean isSessionActive() {
        return false;
    }

    public byte getFlags() {
        return 0;
    }

    public DeviceInfo getDeviceStatus() {
        // The base has no status packet, so callers must handle a null DeviceInfo here.
        return null;
    }

    public boolean downloadFirmware(Context context, int version) {
        // Always false: the base downloads nothing.
        return false;
    }

    public int computeState(int param, boolean save) {
        return 0;
    }

    public boolean detectFirmware() {
        // Reports the firmware as detected without asking the receiver.
        return true;
    }

    public void flushConfig() {
    }

    public void sendButtonSuffix(String suffix) {
    }

    public void sendButtonAction() {
    }

    public void queryDeviceInfo() {
    }

    public void sendNavConfig() {
    }

    public void sendNavType(byte subType) {
    }

    public void stopTracking() {
    }

    public void sendNavOptions() {
    }

    public void sendFlush() {
    }

    public void resetDevice() {
    }

    public void initialize() {
    }

    public void onScreenStateChanged(boolean screenOn, boolean force) {
    }

    public void runConfigSequence() {
    }

    public void sendPowerSave(int mode) {
    }

    public void sendTextMessage(byte type, String text) {
    }

    public void sendPlainMessage(String text, ArrayList list) {
    }

    public void onUserFlagReceived(boolean flag) {
    }

    public void sendPacket(StatePacket packet) {
    }

    public void sendMode(int mode) {
    }

    public void sendNavConfig2() {
    }

    public void sendEnable(boolean enable) {
    }

    public void sendClear() {
    }

    public void reset() {
    }

    public void resetState() {
    }

    public void sendRawOutputConfig() {
    }

    public void applyVersionRate(boolean powerSave, boolean power, String version) {
    }

    public void sendFirmwareName() {
    }

    public void setReceiverDynamics() {
    }
}
