/*
 * Immutable parcelable describing a service version: three version numbers, a start and end
 * timestamp, a name, a description, a category and a priority. The constructor stores values as
 * given, and writeToParcel writes them as fields 1 to 9 in constructor order inside one object
 * header.
 */
package app.connection;

import android.os.Parcel;
import android.os.Parcelable;
import app.maps.util.ParcelUtils;
import data.BaseParcelable;

/**
 * 服务版本信息
 */
public final class ServiceVersionInfo extends BaseParcelable {
    public static final Parcelable.Creator<ServiceVersionInfo> CREATOR = new androidx.activity.result.a_2(23);
    public final String description;
    public final long timestampEnd;
    public final long timestampStart;
    public final String name;
    public final int major;
    public final int minor;
    public final int patch;
    public final int category;
    public final int priority;

    public ServiceVersionInfo(
            int major, int minor, int patch, long timestampStart, long timestampEnd, String name, String description, int category, int priority) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.timestampStart = timestampStart;
        this.timestampEnd = timestampEnd;
        this.name = name;
        this.description = description;
        this.category = category;
        this.priority = priority;
    }

    /**
     * Ints use a four-byte compact header and the two longs an eight-byte one, matching their
     * payload sizes; the strings go through ParcelUtils.writeString with ids 6 and 7. The ids
     * identify each field in the parcel, so renumbering one changes the written format.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginObjectHeader = ParcelUtils.beginObjectHeader(parcel, 20293);
        ParcelUtils.writeCompactHeader(parcel, 1, 4);
        parcel.writeInt(this.major);
        ParcelUtils.writeCompactHeader(parcel, 2, 4);
        parcel.writeInt(this.minor);
        ParcelUtils.writeCompactHeader(parcel, 3, 4);
        parcel.writeInt(this.patch);
        ParcelUtils.writeCompactHeader(parcel, 4, 8);
        parcel.writeLong(this.timestampStart);
        ParcelUtils.writeCompactHeader(parcel, 5, 8);
        parcel.writeLong(this.timestampEnd);
        ParcelUtils.writeString(parcel, 6, this.name);
        ParcelUtils.writeString(parcel, 7, this.description);
        ParcelUtils.writeCompactHeader(parcel, 8, 4);
        parcel.writeInt(this.category);
        ParcelUtils.writeCompactHeader(parcel, 9, 4);
        parcel.writeInt(this.priority);
        ParcelUtils.finishObjectHeader(parcel, beginObjectHeader);
    }
}
