/*
 * Binder stub that answers two transaction codes by casting itself to DataStub, so a subclass that
 * is not a DataStub fails with ClassCastException on those codes.
 */
package app.connection;

import android.os.Parcel;
import common.DataStub;
import ipc.BaseStub;
import marshal.ParcelHelper;
import wrapper.BytesWrapper;

public abstract class ServiceStub extends BaseStub implements ServiceInterface {
    public ServiceStub(String descriptor, int version) {
        super(descriptor, version);
    }

    @Override
    public final boolean dispatchTransaction(int transactionCode, Parcel data, Parcel reply) {
        if (transactionCode == 1) {
            byte[] bytesState = ((DataStub) this).getBytes();
            BytesWrapper response = new BytesWrapper(bytesState);
            reply.writeNoException();
            ParcelHelper.writeInterface(reply, response);
            return true;
        } else if (transactionCode != 2) {
            return false;
        } else {
            DataStub service = (DataStub) this;
            // 封装返回结果
            reply.writeNoException();
            reply.writeInt(service.code);
            return true;
        }
    }
}
