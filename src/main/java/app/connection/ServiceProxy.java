/*
 * Client-side proxy for a ReceiverConnection, passing binder, descriptor and version straight to
 * BaseProxy.
 */
package app.connection;

import android.os.IBinder;
import ipc.BaseProxy;

/**
 * 服务代理，实现连接接口
 */
public final class ServiceProxy extends BaseProxy implements ReceiverConnection {
    public ServiceProxy(IBinder iBinder, String descriptor, int version) {
        super(iBinder, descriptor, version);
    }
}
