/*
 * Defines the three calls the system update service makes into the store over binder, and the code
 * that carries them. Proxy turns each call into a parcel holding the interface token and the
 * arguments, sends it under its transaction code and reads back any exception. Stub, which the
 * store extends, checks the token, reads the arguments in the same order and calls its own method.
 * asInterface decides which side a caller gets, and a default implementation, set at most once,
 * takes over calls the remote side does not handle.
 */
package com.miui.server.appupdate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract the store serves to the system app-update service: the exposure and clicks of
 * its update dialog, and the update button itself. Stub and Proxy agree on the codes and the
 * order of the arguments.
 */
public interface IAppUpdateMarketService extends IInterface {

    void trackExposeForDialog(String packageName, boolean afterAppLaunch) throws RemoteException;

    void trackClickForDialog(String packageName, String itemName) throws RemoteException;

    void updateApp(String packageName, int downloadingNotification, int installingNotification,
                   int floatCardType, long floatCardDuration) throws RemoteException;

    public abstract static class Stub extends Binder implements IAppUpdateMarketService {
        private static final String DESCRIPTOR = "com.miui.server.appupdate.IAppUpdateMarketService";
        /**
         * Codes 1 to 3 must match in both processes: Proxy sends them and Stub switches on them,
         * so renumbering one side routes a call to the wrong method.
         */
        static final int TRANSACTION_trackExposeForDialog = 1;
        static final int TRANSACTION_trackClickForDialog = 2;
        static final int TRANSACTION_updateApp = 3;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object in its own
            // process, so asInterface hands back the object itself and calls skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object in the same process, or a Proxy.
         */
        public static IAppUpdateMarketService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAppUpdateMarketService) {
                return (IAppUpdateMarketService) iin;
            }
            return new Proxy(obj);
        }

        public static IAppUpdateMarketService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * A null impl is not stored and returns false; once one is set, any further call throws,
         * even with null.
         */
        public static boolean setDefaultImpl(IAppUpdateMarketService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_trackExposeForDialog:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int: Proxy writes 1 or 0, and any non-zero value
                    // read here counts as true.
                    this.trackExposeForDialog(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_trackClickForDialog:
                    data.enforceInterface(DESCRIPTOR);
                    // Package first, item second, the order Proxy writes them.
                    this.trackClickForDialog(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateApp:
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order the Proxy writes them.
                    String packageName = data.readString();
                    int downloadingNotification = data.readInt();
                    int installingNotification = data.readInt();
                    int floatCardType = data.readInt();
                    // floatCardDuration is the only long argument and matches Proxy's writeLong;
                    // reading it as an int would take only 4 of its 8 bytes.
                    long floatCardDuration = data.readLong();
                    this.updateApp(packageName, downloadingNotification, installingNotification,
                            floatCardType, floatCardDuration);
                    // Proxy's readException consumes this marker; this call returns no data after
                    // it.
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query, so the other side can check which
                    // interface this binder serves.
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            // Binder handles its own system codes here; any other code returns false to the
            // caller, which then triggers Proxy's default-impl fallback.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAppUpdateMarketService {
            public static IAppUpdateMarketService sDefaultImpl;
            /**
             * The binder of the other process; every call goes through its transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void trackExposeForDialog(String packageName, boolean afterAppLaunch) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token lets Stub's enforceInterface reject a parcel meant for another
                    // interface.
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    _data.writeString(packageName);
                    _data.writeInt(afterAppLaunch ? 1 : 0);
                    // transact returns false when the remote side did not handle the code; with a
                    // default impl set the call goes to it instead, otherwise readException runs
                    // on the reply.
                    if (!this.mRemote.transact(TRANSACTION_trackExposeForDialog, _data, _reply, 0)
                            && IAppUpdateMarketService.Stub.getDefaultImpl() != null) {
                        IAppUpdateMarketService.Stub.getDefaultImpl().trackExposeForDialog(packageName, afterAppLaunch);
                        return;
                    }
                    // Rethrows an exception the remote method reported; on success it only
                    // consumes the marker.
                    _reply.readException();
                } finally {
                    // Both parcels come from a shared pool, so they are recycled in finally, even
                    // when transact or the default impl throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void trackClickForDialog(String packageName, String itemName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    _data.writeString(packageName);
                    _data.writeString(itemName);
                    // Same fallback as trackExposeForDialog, passing both strings straight
                    // through.
                    if (!this.mRemote.transact(TRANSACTION_trackClickForDialog, _data, _reply, 0)
                            && IAppUpdateMarketService.Stub.getDefaultImpl() != null) {
                        IAppUpdateMarketService.Stub.getDefaultImpl().trackClickForDialog(packageName, itemName);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void updateApp(String packageName, int downloadingNotification, int installingNotification,
                                  int floatCardType, long floatCardDuration) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Written in the exact order Stub's updateApp case reads them: token, string,
                    // three ints, then the long. For example, swapping the two notification ints
                    // here would swap them at the receiver.
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    _data.writeString(packageName);
                    _data.writeInt(downloadingNotification);
                    _data.writeInt(installingNotification);
                    _data.writeInt(floatCardType);
                    _data.writeLong(floatCardDuration);
                    // A false result with a default impl set sends all five arguments to it
                    // unchanged, and no exception is read from the reply.
                    if (!this.mRemote.transact(TRANSACTION_updateApp, _data, _reply, 0)
                            && IAppUpdateMarketService.Stub.getDefaultImpl() != null) {
                        IAppUpdateMarketService.Stub.getDefaultImpl().updateApp(packageName, downloadingNotification,
                                installingNotification, floatCardType, floatCardDuration);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
