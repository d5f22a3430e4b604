/*
 * Carries the location service object to clients bound in the same process, which read it from the
 * service field.
 */
package app.ui2;

import android.os.Binder;

import jp.garmerix.jaltetor.JalteTorLocationService;

/**
 * The local binder the location service hands to its in-process clients, which take the service
 * straight from it.
 */
public final class ServiceBinder extends Binder {
    public final JalteTorLocationService service;

    public ServiceBinder(JalteTorLocationService service) {
        this.service = service;
    }
}
