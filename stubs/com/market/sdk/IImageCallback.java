// Stand-in for the market SDK's image callback (com.market.sdk): the binder interface through which the market
// service tells the app that asked for an icon or image where the loaded file can be read, or that it failed.
package com.market.sdk;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IImageCallback extends IInterface {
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onImageLoadSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    String url = data.readString();
                    Uri uri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    onImageLoadSuccess(url, uri);
                    return true;
                case TRANSACTION_onImageLoadFailed:
                    data.enforceInterface(DESCRIPTOR);
                    onImageLoadFailed(data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** One-way calls: the service does not wait for the app it tells. */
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
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onImageLoadSuccess, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onImageLoadFailed(String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    mRemote.transact(TRANSACTION_onImageLoadFailed, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
