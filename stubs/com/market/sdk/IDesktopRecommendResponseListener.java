// Stand-in for the market SDK's desktop recommendation listener (com.market.sdk): the binder interface through which
// the market service hands a launcher folder's recommendation to the app that asked for it, or says it failed.
package com.market.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDesktopRecommendResponseListener extends IInterface {
    void onLoadSuccess(DesktopRecommendInfo info) throws RemoteException;

    void onLoadFailed() throws RemoteException;

    abstract class Stub extends Binder implements IDesktopRecommendResponseListener {
        private static final String DESCRIPTOR = "com.market.sdk.IDesktopRecommendResponseListener";
        static final int TRANSACTION_onLoadSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onLoadFailed = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in the same process, a proxy across processes, null for a null binder. */
        public static IDesktopRecommendResponseListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDesktopRecommendResponseListener) {
                return (IDesktopRecommendResponseListener) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onLoadSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    onLoadSuccess(data.readInt() != 0 ? DesktopRecommendInfo.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_onLoadFailed:
                    data.enforceInterface(DESCRIPTOR);
                    onLoadFailed();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** One-way calls: the service does not wait for the app it tells. */
        private static class Proxy implements IDesktopRecommendResponseListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onLoadSuccess(DesktopRecommendInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onLoadSuccess, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onLoadFailed() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onLoadFailed, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
