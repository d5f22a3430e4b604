/*
 * AppStorage built on BinderProxyBase; the constructor hands binder, string and flags to the
 * superclass unchanged.
 */
package service;

import android.os.IBinder;

import binder.BinderProxyBase;

public final class ServiceProxy extends BinderProxyBase implements AppStorage {

    public ServiceProxy(final IBinder binder, final String s, final int flags) {
        super(binder, s, flags);
    }
}
