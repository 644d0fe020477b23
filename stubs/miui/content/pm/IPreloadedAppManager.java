// Stand-in for miui.content.pm.IPreloadedAppManager (MIUI framework AIDL): asks the app store to reinstall a preloaded app.
package miui.content.pm;

import android.content.pm.IPackageInstallObserver;
import android.content.pm.IPackageInstallObserver2;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPreloadedAppManager extends IInterface {
    void reinstallPreloadedApp(String packageName, IPackageInstallObserver observer, int flag) throws RemoteException;

    void reinstallPreloadedApp2(String packageName, IPackageInstallObserver2 observer, int flag) throws RemoteException;

    abstract class Stub extends Binder implements IPreloadedAppManager {
        private static final String DESCRIPTOR = "miui.content.pm.IPreloadedAppManager";
        static final int TRANSACTION_reinstallPreloadedApp = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_reinstallPreloadedApp2 = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPreloadedAppManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPreloadedAppManager) {
                return (IPreloadedAppManager) local;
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
                case TRANSACTION_reinstallPreloadedApp:
                    data.enforceInterface(DESCRIPTOR);
                    reinstallPreloadedApp(data.readString(),
                            IPackageInstallObserver.Stub.asInterface(data.readStrongBinder()), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_reinstallPreloadedApp2:
                    data.enforceInterface(DESCRIPTOR);
                    reinstallPreloadedApp2(data.readString(),
                            IPackageInstallObserver2.Stub.asInterface(data.readStrongBinder()), data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPreloadedAppManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private void call(int code, String packageName, IInterface observer, int flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    data.writeInt(flag);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reinstallPreloadedApp(String packageName, IPackageInstallObserver observer, int flag)
                    throws RemoteException {
                call(TRANSACTION_reinstallPreloadedApp, packageName, observer, flag);
            }

            @Override
            public void reinstallPreloadedApp2(String packageName, IPackageInstallObserver2 observer, int flag)
                    throws RemoteException {
                call(TRANSACTION_reinstallPreloadedApp2, packageName, observer, flag);
            }
        }
    }
}
