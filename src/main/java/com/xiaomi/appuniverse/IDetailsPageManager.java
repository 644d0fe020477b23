/*
 * Lets callers in other processes ask for a details page with a single call that takes a Bundle
 * and returns a boolean. The Proxy writes the token, a presence flag and the Bundle into a Parcel
 * and sends it through transact. Stub.onTransact checks the token, rebuilds the Bundle, calls
 * openDetailsPage on the service's Stub subclass and answers with a no-exception marker followed
 * by 1 or 0.
 */
package com.xiaomi.appuniverse;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which other apps open a details page: the bundle carries the page
 * uri, the answer says whether the page was started.
 */
public interface IDetailsPageManager extends IInterface {

    /**
     * A null extra is allowed. It is sent as a 0 flag, and the implementation receives null.
     */
    boolean openDetailsPage(Bundle extra) throws RemoteException;

    public static abstract class Stub extends Binder implements IDetailsPageManager {
        private static final String DESCRIPTOR = "com.xiaomi.appuniverse.IDetailsPageManager";
        static final int TRANSACTION_openDetailsPage = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when it is in the same process, or a proxy otherwise. A null
         * binder gives null.
         */
        public static IDetailsPageManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process this returns the service's own Stub, so calls run directly
            // without parceling.
            if (iinterface instanceof IDetailsPageManager) {
                return (IDetailsPageManager) iinterface;
            }
            return new Proxy(binder);
        }

        public static IDetailsPageManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(IDetailsPageManager impl) {
            // This is a one-shot, process-wide setting. A second call throws even with null, and
            // null alone returns false.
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
                case TRANSACTION_openDetailsPage: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading 0 marks a null bundle.
                    Bundle extra = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    // The implementation's answer is captured before the reply is written, so the
                    // marker and the result go out in the order the proxy reads them.
                    boolean result = openDetailsPage(extra);
                    reply.writeNoException();
                    // For example, true goes out as 1, and the proxy reads any nonzero value as
                    // true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDetailsPageManager {
            /**
             * This is static and shared by every proxy of this interface. It is read only when
             * transact reports the code as unhandled.
             */
            public static IDetailsPageManager sDefaultImpl;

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
            public boolean openDetailsPage(Bundle extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The flag written before the Bundle tells the stub whether to read one.
                    // Without it, a null extra could not be told apart on the other side.
                    if (extra != null) {
                        data.writeInt(1);
                        extra.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // With flags 0 the caller waits for the reply. The fallback answers only when
                    // the remote did not handle the code and a default implementation is set.
                    if (!mRemote.transact(TRANSACTION_openDetailsPage, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().openDetailsPage(extra);
                    }
                    reply.readException();
                    // readException first rethrows any exception the service side recorded. The
                    // next int is the answer: 1 gives true and 0 gives false.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
