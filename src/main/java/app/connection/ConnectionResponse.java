/*
 * Mutable parcelable reply to a connection request: an optional Bundle, an array of ResultEntry, a
 * status code and the ConnectionOptions in effect. Callers set the fields directly, and
 * writeToParcel writes them as ids 1 to 4 inside one object header.
 */
package app.connection;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import app.maps.util.ParcelUtils;
import common.ResultEntry;
import data.BaseParcelable;

/**
 * 连接响应
 */
public final class ConnectionResponse extends BaseParcelable {
    public static final Parcelable.Creator<ConnectionResponse> CREATOR = new androidx.activity.result.a_2(27);
    public Bundle bundle;
    public ConnectionOptions connectionInfo;
    public ResultEntry[] results;
    public int statusCode;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int beginObjectHeader = ParcelUtils.beginObjectHeader(parcel, 20293);
        // The bundle is written under id 1 only when set; a null bundle leaves that field out
        // entirely.
        Bundle bundle = this.bundle;
        if (bundle != null) {
            int beginObjectHeader2 = ParcelUtils.beginObjectHeader(parcel, 1);
            parcel.writeBundle(bundle);
            ParcelUtils.finishObjectHeader(parcel, beginObjectHeader2);
        }
        // results and connectionInfo are handed to ParcelUtils helpers together with the caller's
        // flags.
        ParcelUtils.writeParcelableArray(parcel, 2, this.results, flags);
        ParcelUtils.writeCompactHeader(parcel, 3, 4);
        parcel.writeInt(statusCode);
        ParcelUtils.writeParcelable(parcel, 4, connectionInfo, flags);
        ParcelUtils.finishObjectHeader(parcel, beginObjectHeader);
    }
}
