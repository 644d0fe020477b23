/*
 * Lets a client fetch further service binders by number through one binder connection. Proxy packs
 * the requested code into a parcel, sends it as transaction 1 and reads back the binder the remote
 * side returns; Stub, which the service side extends, unpacks the code and answers with its own
 * getBinder result. asInterface returns the local Stub in the same process and a Proxy otherwise.
 */
package com.miui.server.appupdate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder pool of the system app-update service: one bind gives this pool, and getBinder hands out
 * the binder of each interface by its code (the store asks for its IAppUpdateServiceFM).
 */
public interface IAppUpdateBinderPool extends IInterface {

    IBinder getBinder(int binderCode) throws RemoteException;

    public abstract static class Stub extends Binder implements IAppUpdateBinderPool {
        private static final String DESCRIPTOR = "com.miui.server.appupdate.IAppUpdateBinderPool";
        static final int TRANSACTION_getBinder = 1;

        public Stub() {
            // Lets queryLocalInterface find this object, so callers in the same process get it
            // directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object in the same process, or a Proxy.
         */
        public static IAppUpdateBinderPool asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAppUpdateBinderPool) {
                return (IAppUpdateBinderPool) iin;
            }
            return new Proxy(obj);
        }

        public static IAppUpdateBinderPool getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Only one default impl may be set: null leaves it unset and returns false, and any call
         * after one is set throws.
         */
        public static boolean setDefaultImpl(IAppUpdateBinderPool impl) {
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
                case TRANSACTION_getBinder:
                    // Throws if the parcel's token is not this descriptor, so a parcel meant for
                    // another interface is refused.
                    data.enforceInterface(DESCRIPTOR);
                    IBinder binder = this.getBinder(data.readInt());
                    reply.writeNoException();
                    // The reply carries the binder object itself; a null result is sent as null.
                    reply.writeStrongBinder(binder);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAppUpdateBinderPool {
            public static IAppUpdateBinderPool sDefaultImpl;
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

            public IBinder getBinder(int binderCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    _data.writeInt(binderCode);
                    // transact returns false when the remote side did not handle the code; a
                    // default impl then answers in its place, and without one the reply is read as
                    // usual.
                    if (!this.mRemote.transact(TRANSACTION_getBinder, _data, _reply, 0)
                            && IAppUpdateBinderPool.Stub.getDefaultImpl() != null) {
                        return IAppUpdateBinderPool.Stub.getDefaultImpl().getBinder(binderCode);
                    }
                    _reply.readException();
                    // readException throws if the remote side reported an exception; otherwise the
                    // returned binder follows the success marker.
                    return _reply.readStrongBinder();
                } finally {
                    // Both parcels come from a shared pool and are recycled on every path,
                    // including exceptions.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
