// Stand-in for the system ad service's message interface (com.miui.systemAdSolution.splashAd): the binder
// interface through which an app passes an install's deep-link message to that service, in the AIDL layout of
// stub and proxy.
package com.miui.systemAdSolution.splashAd;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemExtMessageService extends IInterface {

    void sendExtMessage(String packageName, String message, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements ISystemExtMessageService {
        private static final String DESCRIPTOR = "com.miui.systemAdSolution.splashAd.ISystemExtMessageService";
        static final int TRANSACTION_sendExtMessage = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in the same process, a proxy across processes, null for a null binder. */
        public static ISystemExtMessageService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISystemExtMessageService) {
                return (ISystemExtMessageService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_sendExtMessage) {
                data.enforceInterface(DESCRIPTOR);
                String packageName = data.readString();
                String message = data.readString();
                Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                sendExtMessage(packageName, message, extras);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISystemExtMessageService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void sendExtMessage(String packageName, String message, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(message);
                    if (extras == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    }
                    mRemote.transact(TRANSACTION_sendExtMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
