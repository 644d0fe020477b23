/*
 * Lets the cloud game icon service report back to the app that registered for results. The app
 * subclasses Stub and registers it with ICloudGameIconService. The service then holds a Proxy to
 * it and calls onCreateCloudGameIconResult, which crosses back into the app's process and arrives
 * at the Stub through onTransact.
 */
package com.xiaomi.appuniverse;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback that a caller of ICloudGameIconService registers to learn whether a cloud game
 * shortcut it asked for was created.
 */
public interface ICloudGameIconCreateListener extends IInterface {

    /**
     * The result travels as an int: 1 for true and 0 for false.
     */
    void onCreateCloudGameIconResult(boolean result) throws RemoteException;

    /**
     * The app's listener object. Its binder is what registerCreateCloudGameIconListener sends to
     * the service.
     */
    public static abstract class Stub extends Binder implements ICloudGameIconCreateListener {
        private static final String DESCRIPTOR = "com.xiaomi.appuniverse.ICloudGameIconCreateListener";
        static final int TRANSACTION_onCreateCloudGameIconResult = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when it is in the same process, or a proxy otherwise. A null
         * binder gives null.
         */
        public static ICloudGameIconCreateListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iinterface instanceof ICloudGameIconCreateListener) {
                return (ICloudGameIconCreateListener) iinterface;
            }
            // A fresh Proxy is made for every remote binder, so the same listener seen twice gives
            // two distinct proxy objects.
            return new Proxy(binder);
        }

        public static ICloudGameIconCreateListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * This can be set only once per process. A second call throws, even with null, and null
         * alone returns false.
         */
        public static boolean setDefaultImpl(ICloudGameIconCreateListener impl) {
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
                case TRANSACTION_onCreateCloudGameIconResult: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int decodes as true.
                    onCreateCloudGameIconResult(data.readInt() != 0);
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

        private static class Proxy implements ICloudGameIconCreateListener {
            /**
             * This is shared by all proxies of this interface and used only when transact reports
             * the code as unhandled.
             */
            public static ICloudGameIconCreateListener sDefaultImpl;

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
            public void onCreateCloudGameIconResult(boolean result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(result ? 1 : 0);
                    // With flags 0 this call is synchronous, so the service thread that reports a
                    // result waits until the app's listener method returns.
                    if (!mRemote.transact(TRANSACTION_onCreateCloudGameIconResult, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCreateCloudGameIconResult(result);
                        return;
                    }
                    reply.readException();
                } finally {
                    // Recycling happens in finally, so the pooled parcels are returned even if
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
