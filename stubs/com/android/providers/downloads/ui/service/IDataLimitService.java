// Stand-in for the data-limit service AIDL of the system downloads UI (com.android.providers.downloads.ui, action
// com.android.downloads_ui.service.DataLimitService): the mobile-data download limit. Nothing here serves it; a bind
// to the real service finds none on this device.
package com.android.providers.downloads.ui.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDataLimitService extends IInterface {
    void setDataLimit(long limit) throws RemoteException;

    Bundle getDataLimitList() throws RemoteException;

    Bundle getCurrentLimit() throws RemoteException;

    abstract class Stub extends Binder implements IDataLimitService {
        private static final String DESCRIPTOR = "com.android.providers.downloads.ui.service.IDataLimitService";
        static final int TRANSACTION_setDataLimit = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getDataLimitList = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getCurrentLimit = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDataLimitService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDataLimitService) {
                return (IDataLimitService) local;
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
                case TRANSACTION_setDataLimit:
                    data.enforceInterface(DESCRIPTOR);
                    setDataLimit(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getDataLimitList:
                    data.enforceInterface(DESCRIPTOR);
                    writeBundle(reply, getDataLimitList());
                    return true;
                case TRANSACTION_getCurrentLimit:
                    data.enforceInterface(DESCRIPTOR);
                    writeBundle(reply, getCurrentLimit());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static void writeBundle(Parcel reply, Bundle bundle) {
            reply.writeNoException();
            if (bundle != null) {
                reply.writeInt(1);
                bundle.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
        }

        private static class Proxy implements IDataLimitService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setDataLimit(long limit) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(limit);
                    mRemote.transact(TRANSACTION_setDataLimit, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getDataLimitList() throws RemoteException {
                return readBundle(TRANSACTION_getDataLimitList);
            }

            @Override
            public Bundle getCurrentLimit() throws RemoteException {
                return readBundle(TRANSACTION_getCurrentLimit);
            }

            private Bundle readBundle(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
