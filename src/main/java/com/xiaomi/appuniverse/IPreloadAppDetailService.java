/*
 * Defines a Binder contract with one call, preloadAppDetail, which carries a deeplink string. A
 * caller wraps a binder with Stub.asInterface and gets back either the service's own Stub or a
 * Proxy. The Proxy writes the interface token and the string into a Parcel and sends transaction
 * code 1. The receiving Stub's onTransact checks the token, reads the string and calls the
 * implementation. A process-wide default implementation, set at most once, takes the call when the
 * remote side reports the code as not handled.
 */
package com.xiaomi.appuniverse;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which other apps ask for a details page to be fetched ahead of time,
 * named by its deeplink.
 */
public interface IPreloadAppDetailService extends IInterface {

    void preloadAppDetail(String deeplink) throws RemoteException;

    public static abstract class Stub extends Binder implements IPreloadAppDetailService {
        /**
         * The Proxy writes this first into every request and onTransact checks it with
         * enforceInterface, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.xiaomi.appuniverse.IPreloadAppDetailService";
        static final int TRANSACTION_preloadAppDetail = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it within the same process and no proxy is made.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when it is in the same process, or a proxy otherwise. A null
         * binder gives null.
         */
        public static IPreloadAppDetailService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iinterface instanceof IPreloadAppDetailService) {
                return (IPreloadAppDetailService) iinterface;
            }
            return new Proxy(binder);
        }

        public static IPreloadAppDetailService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(IPreloadAppDetailService impl) {
            if (Proxy.sDefaultImpl != null) {
                // Once a default is set, every later call throws, even with null; a first call
                // with null stores nothing and returns false.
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
                case TRANSACTION_preloadAppDetail: {
                    // Rejects a parcel whose leading token is not DESCRIPTOR before the deeplink
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    preloadAppDetail(data.readString());
                    // Lets the Proxy's reply.readException see that the call completed without an
                    // exception.
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Codes not handled here go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPreloadAppDetailService {
            public static IPreloadAppDetailService sDefaultImpl;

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
            public void preloadAppDetail(String deeplink) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deeplink);
                    // transact returns false when the remote side does not handle the code; only
                    // then, and only if a default was set, does the default get the call, and the
                    // reply is not read.
                    if (!mRemote.transact(TRANSACTION_preloadAppDetail, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().preloadAppDetail(deeplink);
                        return;
                    }
                    reply.readException();
                } finally {
                    // Both parcels came from Parcel.obtain and are recycled on every path,
                    // including when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
