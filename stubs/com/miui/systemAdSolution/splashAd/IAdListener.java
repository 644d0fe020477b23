// Stand-in for the system ad service's splash listener (com.miui.systemAdSolution.splashAd): the binder interface
// the ad service calls back on while it shows a splash ad, in the AIDL layout of stub and proxy.
package com.miui.systemAdSolution.splashAd;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAdListener extends IInterface {

    void onAdClick() throws RemoteException;

    void onAdDismissed() throws RemoteException;

    void onAdError() throws RemoteException;

    void onAdLoaded() throws RemoteException;

    void onAdShowError(int errorCode) throws RemoteException;

    void onAdSkip() throws RemoteException;

    boolean onClickJumpToMiniProgram(long adId, String miniProgramId, String path) throws RemoteException;

    void onTransitionAdLoaded(String adInfo) throws RemoteException;

    abstract class Stub extends Binder implements IAdListener {
        private static final String DESCRIPTOR = "com.miui.systemAdSolution.splashAd.IAdListener";
        static final int TRANSACTION_onAdClick = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onAdDismissed = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onAdError = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onAdLoaded = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onAdShowError = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onAdSkip = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onClickJumpToMiniProgram = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onTransitionAdLoaded = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in the same process, a proxy across processes, null for a null binder. */
        public static IAdListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAdListener) {
                return (IAdListener) local;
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
                case TRANSACTION_onAdClick:
                    data.enforceInterface(DESCRIPTOR);
                    onAdClick();
                    break;
                case TRANSACTION_onAdDismissed:
                    data.enforceInterface(DESCRIPTOR);
                    onAdDismissed();
                    break;
                case TRANSACTION_onAdError:
                    data.enforceInterface(DESCRIPTOR);
                    onAdError();
                    break;
                case TRANSACTION_onAdLoaded:
                    data.enforceInterface(DESCRIPTOR);
                    onAdLoaded();
                    break;
                case TRANSACTION_onAdShowError:
                    data.enforceInterface(DESCRIPTOR);
                    onAdShowError(data.readInt());
                    break;
                case TRANSACTION_onAdSkip:
                    data.enforceInterface(DESCRIPTOR);
                    onAdSkip();
                    break;
                case TRANSACTION_onClickJumpToMiniProgram: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean handled = onClickJumpToMiniProgram(data.readLong(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(handled ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onTransitionAdLoaded:
                    data.enforceInterface(DESCRIPTOR);
                    onTransitionAdLoaded(data.readString());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IAdListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onAdClick() throws RemoteException {
                call(TRANSACTION_onAdClick, start()).recycle();
            }

            @Override
            public void onAdDismissed() throws RemoteException {
                call(TRANSACTION_onAdDismissed, start()).recycle();
            }

            @Override
            public void onAdError() throws RemoteException {
                call(TRANSACTION_onAdError, start()).recycle();
            }

            @Override
            public void onAdLoaded() throws RemoteException {
                call(TRANSACTION_onAdLoaded, start()).recycle();
            }

            @Override
            public void onAdShowError(int errorCode) throws RemoteException {
                Parcel data = start();
                data.writeInt(errorCode);
                call(TRANSACTION_onAdShowError, data).recycle();
            }

            @Override
            public void onAdSkip() throws RemoteException {
                call(TRANSACTION_onAdSkip, start()).recycle();
            }

            @Override
            public boolean onClickJumpToMiniProgram(long adId, String miniProgramId, String path) throws RemoteException {
                Parcel data = start();
                data.writeLong(adId);
                data.writeString(miniProgramId);
                data.writeString(path);
                Parcel reply = call(TRANSACTION_onClickJumpToMiniProgram, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void onTransitionAdLoaded(String adInfo) throws RemoteException {
                Parcel data = start();
                data.writeString(adInfo);
                call(TRANSACTION_onTransitionAdLoaded, data).recycle();
            }
        }
    }
}
