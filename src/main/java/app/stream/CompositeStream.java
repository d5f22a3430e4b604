package app.stream;

import java.util.ArrayList;

import app.config.NtripStatus;

import app.gnss.FrameHeader;

/**
 * Fans each DataStream call out to every child in streams, which must be set before any call.
 * start, stop and handleMessage reach every child even after one fails. start and handleMessage
 * report true when any child does, while isConnected, like isStopped, needs all of them. It
 * reports no error and state 0.
 */
public final class CompositeStream implements DataStream {
    public ArrayList streams;

    @Override
    public final String getErrorMessage() {
        return null;
    }

    /**
     * Asks each child whether it is stopped and returns true only when all of them are, and also
     * for an empty list.
     */
    @Override
    public final boolean isStopped() {
        int i = 0;
        int count = 0;
        while (true) {
            ArrayList list = this.streams;
            if (i >= list.size()) {
                if (count == this.streams.size()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                DataStream d = (DataStream) list.get(i);
                count += d.isStopped() ? 1 : 0;
                i++;
            }
        }
    }

    @Override
    public final boolean start() {
        int count = 0;
        // No short-circuit: each child is started, and three children with one success return
        // true.
        for (int i = 0; i < this.streams.size(); i++) {
            DataStream d = (DataStream) this.streams.get(i);
            count += d.start() ? 1 : 0;
        }
        return count > 0;
    }

    @Override
    public final boolean isConnected() {
        int count = 0;
        for (int i = 0; i < this.streams.size(); i++) {
            DataStream d = (DataStream) this.streams.get(i);
            count += d.isConnected() ? 1 : 0;
        }
        // An empty list counts as connected, since 0 equals 0.
        return count == this.streams.size();
    }

    @Override
    public final int getState() {
        return 0;
    }

    @Override
    public final boolean handleMessage(byte[] buf, FrameHeader frame, NtripStatus status) {
        int count = 0;
        // Every child sees the message, so one child's true result does not hide it from the rest.
        for (int i = 0; i < this.streams.size(); i++) {
            DataStream d = (DataStream) this.streams.get(i);
            count += d.handleMessage(buf, frame, status) ? 1 : 0;
        }
        return count > 0;
    }

    @Override
    public final void stop() {
        for (int i = 0; i < this.streams.size(); i++) {
            ((DataStream) this.streams.get(i)).stop();
        }
    }
}
