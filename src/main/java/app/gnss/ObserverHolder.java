/*
 * Lets a subclass push itself to observers: register creates the MutableLiveData on first use and
 * attaches an observer, and publish posts this object to it, doing nothing until someone has
 * registered.
 */
package app.gnss;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

public abstract class ObserverHolder {
    public MutableLiveData liveData;

    public ObserverHolder() {
        liveData = null;
    }

    public final void publish() {
        final MutableLiveData liveData = this.liveData;
        if (liveData != null) {
            // posted, since packets are parsed on the link's thread
            liveData.postValue(this);
        }
    }

    public final void register(final LifecycleOwner owner, final Observer observer) {
        // Later registrations share the first LiveData, so every observer receives the same posts.
        if (this.liveData == null) {
            this.liveData = new MutableLiveData();
        }
        this.liveData.observe(owner, observer);
    }
}
