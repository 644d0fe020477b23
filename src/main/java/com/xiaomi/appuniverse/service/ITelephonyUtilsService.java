/*
 * Binder IPC interface with two string getters, laid out as the usual stub and proxy pair. Stub is
 * the server side: it checks the interface token, dispatches by transaction code to the subclass's
 * getters and writes the result or exception into the reply. Proxy is the client side: it writes
 * the token, transacts with the matching code and reads the string back. A static default
 * implementation can answer when the remote side does not handle a code, and Default returns null
 * for everything.
 */
package com.xiaomi.appuniverse.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITelephonyUtilsService extends IInterface {

    String getVersion() throws RemoteException;

    String getSessionId() throws RemoteException;

    public static abstract class Stub extends Binder implements ITelephonyUtilsService {
        private static final String DESCRIPTOR = "com.xiaomi.appuniverse.service.ITelephonyUtilsService";
        /**
         * These codes must match the literals 1 and 2 that Proxy passes to transact.
         */
        static final int TRANSACTION_getSessionId = 2;
        static final int TRANSACTION_getVersion = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object directly when the binder lives in this process, wraps a remote
         * binder in a Proxy, and returns null for a null binder.
         */
        public static ITelephonyUtilsService asInterface(IBinder binder) {
            if (binder != null) {
                IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
                if (iinterface != null && iinterface instanceof ITelephonyUtilsService) {
                    return (ITelephonyUtilsService) iinterface;
                }
                return new Proxy(binder);

            }
            return null;
        }

        private static class Proxy implements ITelephonyUtilsService {
            /**
             * Fallback used by the proxy methods when transact reports the code as unhandled; set
             * once through setDefaultImpl.
             */
            public static ITelephonyUtilsService sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getSessionId() throws RemoteException {
                Parcel objData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try {
                    objData.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote side did not handle the code; the
                    // default implementation answers only if one is set, otherwise the reply is
                    // read as usual.
                    if (!this.mRemote.transact(2, objData, replyData, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getSessionId();
                    }
                    // Rethrows any exception the remote side wrote before the result string.
                    replyData.readException();
                    return replyData.readString();
                } finally {
                    // Both parcels are recycled on every path, including a thrown RemoteException.
                    replyData.recycle();
                    objData.recycle();
                }
            }

            @Override
            public String getVersion() throws RemoteException {
                Parcel objData = Parcel.obtain();
                Parcel replyData = Parcel.obtain();
                try {
                    objData.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(1, objData, replyData, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getVersion();
                    }
                    replyData.readException();
                    return replyData.readString();
                } finally {
                    replyData.recycle();
                    objData.recycle();
                }
            }
        }

        public static ITelephonyUtilsService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * A null argument returns false. Once a default is set, any further call throws, even with
         * null.
         */
        public static boolean setDefaultImpl(ITelephonyUtilsService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data,
                Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case  TRANSACTION_getVersion: {
                    // Fails the call unless the caller wrote this descriptor as its interface
                    // token.
                    data.enforceInterface(DESCRIPTOR);
                    String version = getVersion();
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                }
                case TRANSACTION_getSessionId: {
                    data.enforceInterface(DESCRIPTOR);
                    String sessionId = getSessionId();
                    reply.writeNoException();
                    reply.writeString(sessionId);
                    return true;
                }
                // Answers the framework's descriptor query without checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

    }

    /**
     * Null-returning implementation; asBinder also returns null, so it cannot be sent across
     * processes.
     */
    class Default implements ITelephonyUtilsService {

        @Override
        public String getVersion() throws RemoteException {
            return null;
        }

        @Override
        public String getSessionId() throws RemoteException {
            return null;
        }

        public IBinder asBinder() {
            return null;
        }
    }

}
