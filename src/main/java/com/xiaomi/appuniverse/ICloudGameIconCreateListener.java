package com.xiaomi.appuniverse;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which an app that asked for a cloud game shortcut learns whether it was
 * created. It follows the standard AIDL layout of stub and proxy.
 */
public interface ICloudGameIconCreateListener extends IInterface {

    void onCreateCloudGameIconResult(boolean result) throws RemoteException;

    public static abstract class Stub extends Binder implements ICloudGameIconCreateListener {
        private static final String DESCRIPTOR = "com.xiaomi.appuniverse.ICloudGameIconCreateListener";
        static final int TRANSACTION_onCreateCloudGameIconResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object in the same process, a proxy to the remote one otherwise; null for a
         * null binder.
         */
        public static ICloudGameIconCreateListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iinterface instanceof ICloudGameIconCreateListener) {
                return (ICloudGameIconCreateListener) iinterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onCreateCloudGameIconResult: {
                    data.enforceInterface(DESCRIPTOR);
                    onCreateCloudGameIconResult(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICloudGameIconCreateListener {
            private final IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onCreateCloudGameIconResult(boolean result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(result ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_onCreateCloudGameIconResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
