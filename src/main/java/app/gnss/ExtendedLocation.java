package app.gnss;

import android.location.Location;

import androidx.lifecycle.a0_2;

public final class ExtendedLocation extends Location {
    public a0_2 metadata;

    /**
     * Provider name s passes straight to Location.
     */
    public ExtendedLocation(final String s) {
        super(s);
    }
}
