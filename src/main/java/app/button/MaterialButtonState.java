/*
 * Carries a button's checked flag through saved instance state. writeToParcel writes the wrapped
 * superstate a and then checked as 1 or 0; the parcel constructor reads the superstate before that
 * int, so both orders must match.
 */
package app.button;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui3.g3_2;

public final class MaterialButtonState extends o0.b_2 {
    public static final Parcelable.Creator<MaterialButtonState> CREATOR = new g3_2(8);
    
    public boolean checked;

    public MaterialButtonState(final Parcelable parcelable) {
        super(parcelable);
    }

    public MaterialButtonState(final Parcel parcel, final ClassLoader classLoader) {
        super(parcel, classLoader);
        if (classLoader == null) {
            MaterialButtonState.class.getClassLoader();
        }
        this.checked = (parcel.readInt() == 1);
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int n) {
        parcel.writeParcelable(super.a, n);
        parcel.writeInt((int)(this.checked ? 1 : 0));
    }
}
