// Stand-in for the market SDK (com.market.sdk) desktop recommendation callback: the binder interface through which
// the launcher hears the store's answer to a folder recommendation request, written in the AIDL layout of stub
// and proxy.
package com.market.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDesktopRecommendResponse extends IInterface {

    void onLoadSuccess(DesktopRecommendInfo info) throws RemoteException;

    void onLoadFailed() throws RemoteException;

    abstract class Stub extends Binder implements IDesktopRecommendResponse {
        private static final String DESCRIPTOR = "com.market.sdk.IDesktopRecommendResponse";
        static final int TRANSACTION_onLoadSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onLoadFailed = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in the same process, a proxy across processes, null for a null binder. */
        public static IDesktopRecommendResponse asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDesktopRecommendResponse) {
                return (IDesktopRecommendResponse) local;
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
                case TRANSACTION_onLoadSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    onLoadSuccess(data.readInt() != 0 ? DesktopRecommendInfo.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onLoadFailed:
                    data.enforceInterface(DESCRIPTOR);
                    onLoadFailed();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDesktopRecommendResponse {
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
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (info == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    }
                    mRemote.transact(TRANSACTION_onLoadSuccess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onLoadFailed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onLoadFailed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
