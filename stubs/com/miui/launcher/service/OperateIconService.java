// Stand-in for the MIUI launcher's operation-icon AIDL interface (obfuscated j.l.a.a.a.a.a_2 in the caller): the
// store hands the launcher its list of operation icons as JSON. No launcher here offers the service, so the
// caller's bind by action finds nothing; the binder code below is what a bound client would use.
package com.miui.launcher.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OperateIconService extends IInterface {

    void updateOperationIcons(String operateIconConfigInfo) throws RemoteException;

    abstract class Stub extends Binder implements OperateIconService {
        private static final String DESCRIPTOR = "com.miui.launcher.service.OperateIconService";
        static final int TRANSACTION_updateOperationIcons = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static OperateIconService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof OperateIconService) {
                return (OperateIconService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_updateOperationIcons:
                    data.enforceInterface(DESCRIPTOR);
                    updateOperationIcons(data.readString());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements OperateIconService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void updateOperationIcons(String operateIconConfigInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(operateIconConfigInfo);
                    mRemote.transact(TRANSACTION_updateOperationIcons, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
