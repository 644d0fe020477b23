package com.xiaomi.appuniverse;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which other apps check, create and delete the launcher shortcuts of
 * cloud games. It follows the standard AIDL layout; the store only serves it, so there is no proxy.
 */
public interface ICloudGameIconService extends IInterface {

    boolean isExist(String appId) throws RemoteException;

    void deleteCloudGameIcon(String appId) throws RemoteException;

    void createCloudGameIcon(Bundle args) throws RemoteException;

    void registerCreateCloudGameIconListener(ICloudGameIconCreateListener listener) throws RemoteException;

    void unRegisterCreateCloudGameIconListener(ICloudGameIconCreateListener listener) throws RemoteException;

    public static abstract class Stub extends Binder implements ICloudGameIconService {
        private static final String DESCRIPTOR = "com.xiaomi.appuniverse.ICloudGameIconService";
        static final int TRANSACTION_isExist = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_deleteCloudGameIcon = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_createCloudGameIcon = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_registerCreateCloudGameIconListener = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_unRegisterCreateCloudGameIconListener = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_isExist: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean exist = isExist(data.readString());
                    reply.writeNoException();
                    reply.writeInt(exist ? 1 : 0);
                    return true;
                }
                case TRANSACTION_deleteCloudGameIcon: {
                    data.enforceInterface(DESCRIPTOR);
                    deleteCloudGameIcon(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_createCloudGameIcon: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null bundle is written as a 0 flag ahead of where its contents would be.
                    Bundle args = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    createCloudGameIcon(args);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCreateCloudGameIconListener: {
                    data.enforceInterface(DESCRIPTOR);
                    registerCreateCloudGameIconListener(
                            ICloudGameIconCreateListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unRegisterCreateCloudGameIconListener: {
                    data.enforceInterface(DESCRIPTOR);
                    unRegisterCreateCloudGameIconListener(
                            ICloudGameIconCreateListener.Stub.asInterface(data.readStrongBinder()));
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
    }
}
