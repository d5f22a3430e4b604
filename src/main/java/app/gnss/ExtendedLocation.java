/*
 * Android Location that also carries a MutableLiveData field; the constructor passes the provider
 * name straight to Location.
 */
package app.gnss;

import android.location.Location;

import androidx.lifecycle.MutableLiveData;

public final class ExtendedLocation extends Location {
    public MutableLiveData liveData;

    public ExtendedLocation(final String s) {
        super(s);
    }
}
