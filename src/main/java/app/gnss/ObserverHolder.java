package app.gnss;

import androidx.lifecycle.a0_2;
import androidx.lifecycle.b0_2;

import e.BaseActivity;

public abstract class ObserverHolder {
    public a0_2 observerRegistry;

    public ObserverHolder() {
        observerRegistry = null;
    }

    public final void unregister() {
        // Does nothing if register was never called.
        final a0_2 observerRegistry = this.observerRegistry;
        if (observerRegistry != null) {
            observerRegistry.h(this);
        }
    }

    public final void register(final BaseActivity baseActivity, final b0_2 observer) {
        // Created on first register and reused for every later observer.
        if (this.observerRegistry == null) {
            this.observerRegistry = new a0_2();
        }
        this.observerRegistry.d(baseActivity, observer);
    }
}
