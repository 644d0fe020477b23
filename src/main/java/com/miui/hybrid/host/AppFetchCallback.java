/*
 * Binder interface through which a remote process delivers the result of an app fetch request. The
 * receiving side extends the nested stub. Its constructor registers the stub under the descriptor,
 * and onTransact unpacks transaction 1 into a request id and an optional MinaResult before calling
 * the subclass's onResult. HybridHostClient supplies that subclass, which forwards results to the
 * main thread.
 */
package com.miui.hybrid.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 应用获取结果的远程回调
 */
public interface AppFetchCallback extends IInterface {

    void onResult(int requestId, MinaResult result) throws RemoteException;

    public abstract static class AppFetchCallbackStub extends Binder implements AppFetchCallback {

        private static final String DESCRIPTOR = "com.miui.hybrid.host.IAppFetchCallback";
        static final int TRANSACTION_onResult = 1;

        public AppFetchCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Dispatches by transaction code; anything other than the interface query or onResult goes
         * to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onResult:
                    // Rejects a parcel whose interface token does not match the descriptor before
                    // any field is read.
                    data.enforceInterface(DESCRIPTOR);
                    int requestId = data.readInt();
                    MinaResult result;
                    // A leading int acts as a presence flag: nonzero means a parceled MinaResult
                    // follows, and zero yields a null result, so the sender must write the same
                    // layout.
                    if (data.readInt() != 0) {
                        result = MinaResult.CREATOR.createFromParcel(data);
                    } else {
                        result = null;
                    }
                    this.onResult(requestId, result);
                    // Marks success in the reply so a caller reading the reply's exception header
                    // sees none.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }
    }

}
