/*
 * Lets callers in other processes manage cloud game shortcuts by app id through a binder. A Proxy
 * writes the token and arguments of each call into a Parcel, and Stub.onTransact in the service
 * reads them back in the same order. Listener registration sends the caller's
 * ICloudGameIconCreateListener binder along, so the service can call the caller back on that
 * listener. When transact reports a code as unhandled and a default implementation has been set,
 * the proxy calls that object instead.
 */
package com.xiaomi.appuniverse;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which allowed callers manage cloud game shortcuts: ask whether one
 * exists, create or delete it, and (un)register a listener for creation results.
 */
public interface ICloudGameIconService extends IInterface {

    /**
     * The app id is sent as a string. The existence check comes back as an int in the reply,
     * decoded to a boolean.
     */
    boolean isExist(String appId) throws RemoteException;

    void deleteCloudGameIcon(String appId) throws RemoteException;

    void createCloudGameIcon(Bundle args) throws RemoteException;

    /**
     * The listener crosses the process boundary as its binder, not as a copy. The service receives
     * a proxy that calls back into the registering process.
     */
    void registerCreateCloudGameIconListener(ICloudGameIconCreateListener listener) throws RemoteException;

    void unRegisterCreateCloudGameIconListener(ICloudGameIconCreateListener listener) throws RemoteException;

    /**
     * The service side subclasses this and implements the five methods. Codes 1 to 5 map to them
     * in declaration order.
     */
    public static abstract class Stub extends Binder implements ICloudGameIconService {
        private static final String DESCRIPTOR = "com.xiaomi.appuniverse.ICloudGameIconService";
        static final int TRANSACTION_isExist = 1;
        static final int TRANSACTION_deleteCloudGameIcon = 2;
        static final int TRANSACTION_createCloudGameIcon = 3;
        /**
         * The proxy sends these numbers and the stub switches on them, so both sides must share
         * the same numbering.
         */
        static final int TRANSACTION_registerCreateCloudGameIconListener = 4;
        static final int TRANSACTION_unRegisterCreateCloudGameIconListener = 5;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when it is in the same process, or a proxy otherwise. A null
         * binder gives null.
         */
        public static ICloudGameIconService asInterface(IBinder binder) {
            // With a null binder there is nothing to wrap, so the caller gets null instead of a
            // proxy.
            if (binder == null) {
                return null;
            }
            IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iinterface instanceof ICloudGameIconService) {
                return (ICloudGameIconService) iinterface;
            }
            return new Proxy(binder);
        }

        public static ICloudGameIconService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * This is a one-shot, process-wide default for every proxy of this interface. Once set,
         * any further call throws, and null is refused with false.
         */
        public static boolean setDefaultImpl(ICloudGameIconService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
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
                    boolean result = isExist(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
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
                    // A leading 0 stands for a null Bundle. Any other value means a Bundle
                    // follows, written by the proxy's args.writeToParcel.
                    createCloudGameIcon(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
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
                    // Every call here builds a new Proxy from the binder. An implementation that
                    // must match this listener against the registered one has to compare their
                    // asBinder() values, not the objects themselves.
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
            // Codes outside 1 to 5 and the descriptor query go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICloudGameIconService {
            /**
             * This is static and shared by all proxies in the process. It is read only when a
             * transaction reports its code as unhandled.
             */
            public static ICloudGameIconService sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isExist(String appId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    // The flags value 0 makes the call synchronous. If the remote reports the code
                    // as unhandled and a default implementation is set, that object answers
                    // instead.
                    if (!mRemote.transact(TRANSACTION_isExist, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isExist(appId);
                    }
                    reply.readException();
                    // The service's boolean arrives as an int after the marker. For example, 1
                    // gives true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void deleteCloudGameIcon(String appId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    if (!mRemote.transact(TRANSACTION_deleteCloudGameIcon, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().deleteCloudGameIcon(appId);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void createCloudGameIcon(Bundle args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The presence flag keeps a null args distinguishable from an empty Bundle on
                    // the stub side.
                    if (args != null) {
                        data.writeInt(1);
                        args.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!mRemote.transact(TRANSACTION_createCloudGameIcon, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().createCloudGameIcon(args);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCreateCloudGameIconListener(ICloudGameIconCreateListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // For a listener created in this process, asBinder() is the Stub itself. For a
                    // Proxy it is the remote binder, so the service always ends up with the real
                    // listener's binder. A null listener is sent as a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (!mRemote.transact(TRANSACTION_registerCreateCloudGameIconListener, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerCreateCloudGameIconListener(listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unRegisterCreateCloudGameIconListener(ICloudGameIconCreateListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // The binder passed here has to be the same one that was registered if the
                    // service matches listeners by binder.
                    if (!mRemote.transact(TRANSACTION_unRegisterCreateCloudGameIconListener, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().unRegisterCreateCloudGameIconListener(listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    // Both pooled parcels are returned in finally, even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
