/*
 * Turns an SSID and passphrase into a ConnectivityManager network request and relays that
 * request's callbacks to its WifiConnector. join registers this object as the callback and sets
 * requested. onAvailable and onLost keep network current for WifiConnector.start to read, and
 * leave unregisters once and clears network.
 */
package jp.garmerix.jaltetor.gnss.ntrip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

/**
 * Joins the Wi-Fi network with the given SSID and passphrase (WPA2) and tells {@link #listener}
 * which Network to open sockets on. The network is requested without internet capability, so it
 * may be a receiver's or a field router's own access point.
 */
public class WifiJoiner extends ConnectivityManager.NetworkCallback {
    public final Context context;
    public final String ssid;
    public final String password;
    public WifiConnector listener;
    public Network network;
    public boolean requested;

    public WifiJoiner(Context context, String ssid, String password) {
        this.context = context;
        this.ssid = ssid;
        this.password = password;
    }

    /** Asks the system for the network; false when it can't be asked for (API < 29, no SSID). */
    public boolean join() {
        // WifiNetworkSpecifier exists only from API 29, and an empty SSID gives nothing to match.
        if (Build.VERSION.SDK_INT < 29 || ssid == null || ssid.isEmpty()) {
            return false;
        }
        WifiNetworkSpecifier.Builder spec = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        // Without a passphrase the specifier describes an open network.
        if (password != null && !password.isEmpty()) {
            spec.setWpa2Passphrase(password);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(spec.build())
                .build();
        ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).requestNetwork(request, this);
        requested = true;
        return true;
    }

    public void leave() {
        // requested guards the unregister, so a second leave, or one without join, skips it; any
        // exception the unregister throws is ignored.
        if (requested) {
            requested = false;
            try {
                ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(this);
            } catch (Exception ignored) {
            }
        }
        network = null;
    }

    @Override
    public void onAvailable(Network network) {
        // The network is stored before the listener is told, so a start that runs during the
        // callback already sees it.
        this.network = network;
        if (listener != null) {
            listener.onNetworkAvailable(network);
        }
    }

    @Override
    public void onLost(Network network) {
        // Clearing the network makes a later WifiConnector.start wait again while the request
        // stays registered.
        this.network = null;
        if (listener != null) {
            listener.onNetworkLost();
        }
    }

    @Override
    public void onUnavailable() {
        // When no matching network was found, the connector is told as on a loss, and network
        // stays null.
        if (listener != null) {
            listener.onNetworkLost();
        }
    }
}
