/*
 * Base for receiver-side binder stubs, built with no descriptor and version zero.
 */
package app.connection;

import ipc.BaseStub;

public abstract class AbstractStub extends BaseStub implements ReceiverConnection {
    public static final int VERSION = 0;

    protected AbstractStub() {
        super(null, 0);
    }
}
