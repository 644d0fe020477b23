// Stand-in for the limit-speed service AIDL of the system download provider (com.android.providers.downloads, action
// com.android.providers.downloads.XL_LIMIT_SPEED): it caps the provider's download speed while the app needs the
// bandwidth and samples the current speed. Nothing here serves it; a bind to the real service finds none on this device.
package com.android.providers.downloads;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILimitSpeedService extends IInterface {
    int startLimitSpeed(long speed) throws RemoteException;

    void stopLimitSpeed() throws RemoteException;

    void startSampling() throws RemoteException;

    abstract class Stub extends Binder implements ILimitSpeedService {
        private static final String DESCRIPTOR = "com.android.providers.downloads.ILimitSpeedService";
        static final int TRANSACTION_startLimitSpeed = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stopLimitSpeed = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_startSampling = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILimitSpeedService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILimitSpeedService) {
                return (ILimitSpeedService) local;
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
                case TRANSACTION_startLimitSpeed:
                    data.enforceInterface(DESCRIPTOR);
                    int result = startLimitSpeed(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_stopLimitSpeed:
                    data.enforceInterface(DESCRIPTOR);
                    stopLimitSpeed();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startSampling:
                    data.enforceInterface(DESCRIPTOR);
                    startSampling();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ILimitSpeedService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int startLimitSpeed(long speed) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(speed);
                    mRemote.transact(TRANSACTION_startLimitSpeed, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopLimitSpeed() throws RemoteException {
                call(TRANSACTION_stopLimitSpeed);
            }

            @Override
            public void startSampling() throws RemoteException {
                call(TRANSACTION_startSampling);
            }

            private void call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
