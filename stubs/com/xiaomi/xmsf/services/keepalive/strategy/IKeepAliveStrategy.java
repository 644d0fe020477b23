// Stand-in for the system push service's keep-alive interface (com.xiaomi.xmsf...strategy): the binder interface
// through which an app hands its wake-up strategy (JSON) to that service, in the AIDL layout of stub and proxy.
package com.xiaomi.xmsf.services.keepalive.strategy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKeepAliveStrategy extends IInterface {

    void updateKeepAliveStrategy(String strategyJson) throws RemoteException;

    abstract class Stub extends Binder implements IKeepAliveStrategy {
        private static final String DESCRIPTOR = "com.xiaomi.xmsf.services.keepalive.strategy.IKeepAliveStrategy";
        static final int TRANSACTION_updateKeepAliveStrategy = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in the same process, a proxy across processes, null for a null binder. */
        public static IKeepAliveStrategy asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IKeepAliveStrategy) {
                return (IKeepAliveStrategy) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_updateKeepAliveStrategy) {
                data.enforceInterface(DESCRIPTOR);
                updateKeepAliveStrategy(data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IKeepAliveStrategy {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void updateKeepAliveStrategy(String strategyJson) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(strategyJson);
                    mRemote.transact(TRANSACTION_updateKeepAliveStrategy, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
