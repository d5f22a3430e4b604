package app.ui2;

import android.os.Binder;

import jp.garmerix.jaltetor.JalteTorLocationService;

/**
 * The in-process binder of JalteTorLocationService: a bound screen takes the service from it.
 */
public final class ServiceBinder extends Binder {
    public final JalteTorLocationService service;

    public ServiceBinder(JalteTorLocationService service) {
        this.service = service;
    }
}
