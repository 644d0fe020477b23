// Stand-in for the market SDK (com.market.sdk) image callback: the binder interface through which the launcher
// hears where an icon or image it asked the store for was saved, written in the AIDL layout of stub and proxy.
package com.market.sdk;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IImageCallback extends IInterface {

    /** The image asked for by url (or app id) can be read at uri. */
    void onImageLoadSuccess(String url, Uri uri) throws RemoteException;

    void onImageLoadFailed(String url) throws RemoteException;

    abstract class Stub extends Binder implements IImageCallback {
        private static final String DESCRIPTOR = "com.market.sdk.IImageCallback";
        static final int TRANSACTION_onImageLoadSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onImageLoadFailed = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in the same process, a proxy across processes, null for a null binder. */
        public static IImageCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IImageCallback) {
                return (IImageCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onImageLoadSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    String url = data.readString();
                    Uri uri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    onImageLoadSuccess(url, uri);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onImageLoadFailed:
                    data.enforceInterface(DESCRIPTOR);
                    onImageLoadFailed(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IImageCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onImageLoadSuccess(String url, Uri uri) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    if (uri == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    }
                    mRemote.transact(TRANSACTION_onImageLoadSuccess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onImageLoadFailed(String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    mRemote.transact(TRANSACTION_onImageLoadFailed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
