/*
 * Plain data holder with no logic. Every flag starts false, every number 0, and wifi and
 * dataServer null until the session code sets them. Other parts read and write the fields
 * directly.
 */
package app.config;

import app.service.DataServer;

/**
 * What the connected receiver can do and is doing, as far as the session knows it: link and
 * storage state, its Wi-Fi (the receiver's own network settings), its data service, the message
 * flags it reports and the corrections in use.
 */
public final class FixStatus {
    /**
     * Each value is only as fresh as the last write by the code that owns this object; nothing
     * here clears them between sessions.
     */
    public boolean connected;
    public boolean sdCardReady;
    public boolean usbAttached;
    public boolean correctionActive;
    public boolean wifiReady;
    public boolean rzsDc;
    public boolean ntripServerOnWifi;
    public boolean dataServiceTcp;
    public short messageFlags;
    /** the receiver's Wi-Fi: lineOne SSID, lineTwo password, lineThree IP, panel mask, labelF gateway, visible DHCP */
    public StatusViewHolder wifi;
    public DataServer dataServer;
    public boolean clas;
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public boolean flagD;
    public boolean flagE;
    public boolean pendingA;
    public boolean pendingB;
    /** the NTRIP link is paused from the UI */
    public boolean paused;
    public boolean messagesEnabled;
    public boolean extraEnabled;
    /** NMEA messages the receiver's own outputs carry */
    public int valid;
    /** solution type reported with the fix state */
    public int protocol;
    public boolean enabled;
    /** corrections in use, shown as letters on the status panel */
    public boolean rtk;
    public boolean dgps;
    public boolean sbas;
    public boolean madoca;
}
