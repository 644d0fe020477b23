// Stand-in for the market install service interface (market.install.service / market.service.aidl): the binder
// interface a market app's install service offers, written in the AIDL layout of stub and proxy.
package market.install.service;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

public interface MarketService extends IInterface {

    /** Installs the package at uri; the result goes to observer. */
    void installPackage(Uri uri, ResultReceiver observer, Bundle params) throws RemoteException;

    abstract class InstallStub extends Binder implements MarketService {
        private static final String DESCRIPTOR = "market.install.service.MarketService";
        static final int TRANSACTION_installPackage = IBinder.FIRST_CALL_TRANSACTION;

        public InstallStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in the same process, a proxy across processes, null for a null binder. */
        public static MarketService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof MarketService) {
                return (MarketService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_installPackage) {
                data.enforceInterface(DESCRIPTOR);
                Uri uri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                ResultReceiver observer = data.readInt() != 0 ? ResultReceiver.CREATOR.createFromParcel(data) : null;
                Bundle params = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                installPackage(uri, observer, params);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements MarketService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void installPackage(Uri uri, ResultReceiver observer, Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeOptional(data, uri);
                    writeOptional(data, observer);
                    writeOptional(data, params);
                    mRemote.transact(TRANSACTION_installPackage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private static void writeOptional(Parcel data, android.os.Parcelable value) {
                if (value == null) {
                    data.writeInt(0);
                } else {
                    data.writeInt(1);
                    value.writeToParcel(data, 0);
                }
            }
        }
    }
}
