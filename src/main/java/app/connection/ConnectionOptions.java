/*
 * Parcelable value object for connection options: a feature AppStorage, two booleans, a flags int
 * and two optional id arrays. The constructor stores its arguments as given, and writeToParcel
 * emits them as numbered fields inside one outer object header.
 */
package app.connection;

import android.os.Parcel;
import android.os.Parcelable;
import app.maps.util.ParcelUtils;
import data.BaseParcelable;

public final class ConnectionOptions extends BaseParcelable {
    public static final Parcelable.Creator<ConnectionOptions> CREATOR = new androidx.activity.result.a_2(28);
    /**
     * The arrays are stored by reference, so a caller that changes an array after construction
     * also changes what is later written.
     */
    public final int[] excludedIds;
    public final AppStorage feature;
    public final int flags;
    public final int[] includedIds;
    public final boolean useAsync;
    public final boolean useMainProcess;

    public ConnectionOptions(
            AppStorage appStorage,
            boolean useMainProcess,
            boolean useAsync,
            int[] _excludedFeatures,
            int _excludedFeaturesVersion,
            int[] _optionalFeatures) {
        this.feature = appStorage;
        this.useMainProcess = useMainProcess;
        this.useAsync = useAsync;
        this.excludedIds = _excludedFeatures;
        this.flags = _excludedFeaturesVersion;
        this.includedIds = _optionalFeatures;
    }

    /**
     * Fields are written with ids 1 to 6 in a fixed order. Booleans go out as int 1 or 0 behind a
     * four-byte compact header. The two arrays are written only when non-null, so a null array
     * leaves no field with id 4 or 6 in the parcel rather than writing an empty one.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The position returned for outer header 20293 is passed to the final finishObjectHeader
        // call, which closes the object after all fields.
        int beginObjectHeader = ParcelUtils.beginObjectHeader(parcel, 20293);
        ParcelUtils.writeParcelable(parcel, 1, this.feature, flags);
        ParcelUtils.writeCompactHeader(parcel, 2, 4);
        parcel.writeInt(this.useMainProcess ? 1 : 0);
        ParcelUtils.writeCompactHeader(parcel, 3, 4);
        parcel.writeInt(this.useAsync ? 1 : 0);
        int[] excluded = this.excludedIds;
        if (excluded != null) {
            int beginObjectHeader2 = ParcelUtils.beginObjectHeader(parcel, 4);
            parcel.writeIntArray(excluded);
            ParcelUtils.finishObjectHeader(parcel, beginObjectHeader2);
        }
        ParcelUtils.writeCompactHeader(parcel, 5, 4);
        parcel.writeInt(this.flags);
        int[] included = this.includedIds;
        if (included != null) {
            int beginObjectHeader3 = ParcelUtils.beginObjectHeader(parcel, 6);
            parcel.writeIntArray(included);
            ParcelUtils.finishObjectHeader(parcel, beginObjectHeader3);
        }
        ParcelUtils.finishObjectHeader(parcel, beginObjectHeader);
    }
}
