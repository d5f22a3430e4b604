/*
 * Wraps an NtripClient so that it runs on the network a WifiJoiner obtains. start either begins at
 * once or only requests the network, and the joiner's callbacks later call onNetworkAvailable or
 * onNetworkLost, which create or drop the client. The stopped flag, set by start and stop, gates
 * every restart. The synchronized methods keep the callbacks and the UI calls from swapping
 * connection at the same time.
 */
package jp.garmerix.jaltetor.gnss.ntrip;

import android.net.Network;

import app.config.NtripStatus;
import app.config.ReceiverSettings;
import app.gnss.FrameHeader;
import app.stream.DataStream;

/**
 * NTRIP client over a chosen Wi-Fi network (caster host types 2/21/22): {@link #wifiJoiner} joins
 * the configured SSID, and once the system hands over that network an {@link NtripClient} bound
 * to it ({@link #connection}) runs the caster stream. Without a joiner the default network is used.
 * While the network is awaited the state reads 8 ("Wifi connecting").
 */
public class WifiConnector implements DataStream {
    public NtripClient connection;
    public WifiJoiner wifiJoiner;
    public ReceiverSettings settings;
    public NtripCallback provider;
    public String deviceId = "";
    public boolean stopped = true;
    public String errorMessage = "";

    @Override
    public synchronized boolean start() {
        stopped = false;
        // When the joiner has no network yet and was already requested, start returns true and
        // waits for onAvailable. If join fails (API below 29 or no SSID), the client runs on the
        // default network.
        if (wifiJoiner != null && wifiJoiner.network == null) {
            if (!wifiJoiner.requested && !wifiJoiner.join()) {
                // no way to pick the network: run on the default one
                return startClient(null);
            }
            return true;
        }
        return startClient(wifiJoiner != null ? wifiJoiner.network : null);
    }

    public synchronized boolean startClient(Network network) {
        // A network callback that arrives after stop must not restart the client.
        if (stopped) {
            return false;
        }
        // Only one client runs at a time; the old one is stopped before its replacement is built
        // on the new network.
        if (connection != null) {
            connection.stop();
        }
        connection = new NtripClient(settings, deviceId, network);
        connection.provider = provider;
        return connection.start();
    }

    public void onNetworkAvailable(Network network) {
        startClient(network);
    }

    public synchronized void onNetworkLost() {
        if (connection != null) {
            connection.stop();
            // Clearing connection makes getState return 8 and getErrorMessage return this message
            // until a new network arrives.
            connection = null;
        }
        errorMessage = "Wifi network lost";
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        // connection is kept after stop, so getState and getErrorMessage still report the stopped
        // client.
        if (connection != null) {
            connection.stop();
        }
        if (wifiJoiner != null) {
            wifiJoiner.leave();
        }
    }

    @Override
    public String getErrorMessage() {
        return connection != null ? connection.getErrorMessage() : errorMessage;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    @Override
    public int getState() {
        return connection != null ? connection.getState() : (stopped ? 0 : 8);
    }

    @Override
    public boolean handleMessage(byte[] buf, FrameHeader frame, NtripStatus status) {
        // Read once into a local, so a concurrent onNetworkLost setting connection to null cannot
        // cause a null dereference between the check and the call.
        NtripClient client = connection;
        return client != null && client.handleMessage(buf, frame, status);
    }
}
