/*
 * Runs a SocketHandler on its own named thread and exposes it as a DataStream. start clears
 * stopped and launches the thread. write sends through the handler when connected and otherwise
 * relaunches it. stop closes the handler, waits briefly and drops the thread.
 */
package app.stream;

public abstract class BaseStream implements DataStream {
    public final SocketHandler handler;
    public Thread thread;
    public boolean stopped;
    public final String threadName;

    public BaseStream(int port, String threadNamePrefix, String baseString) {
        this.stopped = true;
        // createHandler runs during construction, before any subclass field initializers, so
        // overrides must not rely on their own fields.
        this.handler = this.createHandler(port, baseString);
        this.threadName = threadNamePrefix;
    }

    @Override
    public final String getErrorMessage() {
        return this.handler.errorMessage;
    }

    @Override
    public final boolean isStopped() {
        return this.stopped;
    }

    public abstract SocketHandler createHandler(int port, String thing);

    @Override
    public final boolean start() {
        this.stopped = false;
        return this.startThread();
    }

    @Override
    public final boolean isConnected() {
        return this.handler.isConnected();
    }

    @Override
    public final int getState() {
        return this.handler.state;
    }

    public final boolean write(byte[] data, int length) {
        boolean result = false;
        if (!this.stopped) {
            if (this.handler.isConnected()) {
                result = this.handler.writeData(data, length);
            } else {
                this.startThread();
            }
        }
        return result;
    }

    /**
     * Starts a thread only when none exists or the previous one has finished, and returns false
     * when one is still running or the start fails. Each launch reopens the handler and gives it
     * getStartDelay.
     */
    public final boolean startThread() {
        SocketHandler h = this.handler;
        boolean started = false;
        try {
            if (this.thread == null || !this.thread.isAlive()) {
                h.closed = false;
                h.startDelay = this.getStartDelay();
                this.thread = new Thread(h);
                this.thread.setName(this.threadName);
                this.thread.start();
                started = true;
            }
        } catch (Exception ignored) {
            // ignored
        }
        return started;
    }

    public int getStartDelay() {
        return 0;
    }

    @Override
    public final void stop() {
        this.stopped = true;
        try {
            SocketHandler h;
            // close2 ends the client connect loop and closes the sockets so the thread can leave a
            // blocking call. The join then waits at most 500 ms before interrupting.
            if (this.thread != null && this.thread.isAlive() && (h = this.handler) != null) {
                h.close2();
            }
            if (this.thread != null) {
                this.thread.join(500L);
                if (this.thread.isAlive()) {
                    this.thread.interrupt();
                }
            }
        } catch (Exception ignored) {
            // ignored
        }
        // Dropping the thread lets the next start create a fresh one.
        this.thread = null;
    }
}
