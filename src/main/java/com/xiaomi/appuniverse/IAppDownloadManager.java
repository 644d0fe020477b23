/*
 * Carries download control calls between processes. A caller wraps the service's binder with
 * Stub.asInterface and calls methods on the returned Proxy. Each call writes the interface token
 * and its arguments into a Parcel and sends it through IBinder.transact under its own transaction
 * code. Stub.onTransact in the service reads the arguments back in the same order and calls the
 * matching method of the service's Stub subclass, then answers with a no-exception marker and, for
 * the boolean methods, a 1 or 0. If the remote does not handle a code and a default implementation
 * has been set through Stub.setDefaultImpl, the proxy runs the call on that object instead. The
 * order in which each side writes and reads is the wire format, so proxy and stub must change
 * together.
 */
package com.xiaomi.appuniverse;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the download service that other apps bind to: start, pause, resume and
 * cancel downloads by uri, by extras or by package name. Stub, proxy and no-op default in the
 * standard AIDL layout.
 */
public interface IAppDownloadManager extends IInterface {

    /**
     * Declaration order matches transaction codes 1 to 8 below. The three uri methods, download
     * and lifecycleChanged return nothing, while pause, resume and cancel send their boolean back
     * as an int in the reply.
     */
    void downloadByUri(Uri uri) throws RemoteException;

    void pauseByUri(Uri uri) throws RemoteException;

    void resumeByUri(Uri uri) throws RemoteException;

    void download(Bundle bundle) throws RemoteException;

    /**
     * packageName is written before sourcePackage and read back in the same order. Swapping them
     * on one side only would swap their meaning on the other. A null string is written and read
     * back as null.
     */
    boolean pause(String packageName, String sourcePackage) throws RemoteException;

    boolean resume(String packageName, String sourcePackage) throws RemoteException;

    boolean cancel(String packageName, String sourcePackage) throws RemoteException;

    void lifecycleChanged(String packageName, int event) throws RemoteException;

    /**
     * A service subclasses Stub, implements the eight methods and hands that object out as its
     * IBinder. Calls from other processes then reach the methods through onTransact.
     */
    public static abstract class Stub extends Binder implements IAppDownloadManager {
        /**
         * The same string is the token checked at the start of every call and the key for the
         * same-process lookup in asInterface. Both sides must use an identical value.
         */
        private static final String DESCRIPTOR = "com.xiaomi.appuniverse.IAppDownloadManager";
        /**
         * The proxy sends these numbers and the stub switches on them, so changing one breaks
         * calls from peers that still use the old value.
         */
        static final int TRANSACTION_downloadByUri = 1;
        static final int TRANSACTION_pauseByUri = 2;
        static final int TRANSACTION_resumeByUri = 3;
        static final int TRANSACTION_download = 4;
        static final int TRANSACTION_pause = 5;
        static final int TRANSACTION_resume = 6;
        static final int TRANSACTION_cancel = 7;
        static final int TRANSACTION_lifecycleChanged = 8;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in the same
            // process return it directly, so same-process callers skip parceling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when it is in the same process, or a proxy otherwise. A null
         * binder gives null.
         */
        public static IAppDownloadManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // For a binder from another process this gives null, so the instanceof check fails and
            // the binder is wrapped in a Proxy.
            IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iinterface instanceof IAppDownloadManager) {
                return (IAppDownloadManager) iinterface;
            }
            // A new Proxy is made on every call, so two lookups of the same binder give different
            // objects that share one remote.
            return new Proxy(binder);
        }

        public static IAppDownloadManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * This is a one-shot, process-wide setting stored in Proxy.sDefaultImpl and used by every
         * proxy of this interface. Passing null stores nothing and returns false.
         */
        public static boolean setDefaultImpl(IAppDownloadManager impl) {
            // This check runs before the null check, so once an implementation is stored, even
            // setDefaultImpl(null) throws.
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
                case TRANSACTION_downloadByUri: {
                    // This rejects a parcel whose leading token is not this DESCRIPTOR, so a call
                    // meant for another interface under the same code is not misread.
                    data.enforceInterface(DESCRIPTOR);
                    // The int read first is the presence flag written by writeUri. A 0 passes null
                    // to the implementation; any other value means a Uri follows.
                    downloadByUri(data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
                    // The no-exception marker comes before any result because the proxy calls
                    // readException before it reads the result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pauseByUri: {
                    data.enforceInterface(DESCRIPTOR);
                    pauseByUri(data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resumeByUri: {
                    data.enforceInterface(DESCRIPTOR);
                    resumeByUri(data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_download: {
                    data.enforceInterface(DESCRIPTOR);
                    download(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    // The first readString is packageName and the second is sourcePackage,
                    // matching the proxy's write order.
                    boolean result = pause(data.readString(), data.readString());
                    reply.writeNoException();
                    // The boolean travels as an int. For example, true becomes 1, and the proxy
                    // turns any nonzero value back into true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_resume: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = resume(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_cancel: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = cancel(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_lifecycleChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The string is read before the int, the same order lifecycleChanged in the
                    // proxy writes them.
                    lifecycleChanged(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                // This descriptor query carries no token, so it is answered without
                // enforceInterface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Codes not listed here go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAppDownloadManager {
            /**
             * This is static, so one instance serves every Proxy in the process. It is only read
             * when transact returns false.
             */
            public static IAppDownloadManager sDefaultImpl;

            /**
             * This is the binder of the remote service. All eight methods send through it.
             */
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                // This returns the remote binder, not the proxy, so passing this object on to
                // another call sends the original service binder.
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Writes the parcelable behind a presence flag, 0 for null, as the stub reads it.
             */
            private static void writeUri(Parcel data, Uri uri) {
                if (uri != null) {
                    data.writeInt(1);
                    uri.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            @Override
            public void downloadByUri(Uri uri) throws RemoteException {
                // Both parcels come from the platform pool and go back to it in the finally block.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeUri(data, uri);
                    // The flags value 0 makes the call synchronous: the calling thread waits for
                    // the service to fill the reply. The default implementation is used only when
                    // transact reports the code as unhandled and one has been set.
                    if (!mRemote.transact(TRANSACTION_downloadByUri, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().downloadByUri(uri);
                        return;
                    }
                    // This rethrows an exception recorded in the reply. On success it consumes the
                    // no-exception marker.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pauseByUri(Uri uri) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeUri(data, uri);
                    if (!mRemote.transact(TRANSACTION_pauseByUri, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().pauseByUri(uri);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resumeByUri(Uri uri) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeUri(data, uri);
                    if (!mRemote.transact(TRANSACTION_resumeByUri, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().resumeByUri(uri);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void download(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // This uses the same presence flag as writeUri, written inline because the
                    // value here is a Bundle, which the stub reads with Bundle.CREATOR.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!mRemote.transact(TRANSACTION_download, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().download(bundle);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean pause(String packageName, String sourcePackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(sourcePackage);
                    if (!mRemote.transact(TRANSACTION_pause, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().pause(packageName, sourcePackage);
                    }
                    reply.readException();
                    // This reads the int written after the marker. For example, a reply of 1 gives
                    // true and 0 gives false.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean resume(String packageName, String sourcePackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(sourcePackage);
                    if (!mRemote.transact(TRANSACTION_resume, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().resume(packageName, sourcePackage);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean cancel(String packageName, String sourcePackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(sourcePackage);
                    if (!mRemote.transact(TRANSACTION_cancel, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().cancel(packageName, sourcePackage);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void lifecycleChanged(String packageName, int event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(event);
                    // The packageName and event values are resent unchanged to the default
                    // implementation, which runs in this process.
                    if (!mRemote.transact(TRANSACTION_lifecycleChanged, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().lifecycleChanged(packageName, event);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
