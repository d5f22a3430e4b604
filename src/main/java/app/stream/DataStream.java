/*
 * Contract shared by the stream sinks: start and stop, report stopped, connected, state and error,
 * and take each framed message.
 */
package app.stream;

import app.config.NtripStatus;

import app.gnss.FrameHeader;

public interface DataStream {
    String getErrorMessage();

    boolean isStopped();

    boolean start();

    boolean isConnected();

    int getState();

    boolean handleMessage(byte[] buf, FrameHeader frame, NtripStatus status);

    void stop();
}
