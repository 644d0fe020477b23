/*
 * Binder interface for asking the hybrid host service to show a mina window, start a mina app or
 * start a hybrid app with extras. Callers get an implementation through
 * HostRequestStub.asInterface, which returns a same-process binder directly and otherwise wraps
 * the binder in a proxy. Each proxy method writes the interface token and its arguments into a
 * fresh parcel and makes a blocking transaction under its own code (3, 4 or 5). It then rethrows
 * any exception the remote side wrote into the reply. The argument order written here must match
 * what the service reads.
 */
package com.miui.hybrid.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * 通过HostService远程调用的接口
 */
public interface HostRequest extends IInterface {


    /**
     * 展示Mina应用窗口
     * @param packageName  包名
     * @param pages pages
     * @param params 请求参数
     * @throws RemoteException
     */
    void notifyMinaShow(String packageName, String[] pages, String[] params) throws RemoteException;

    /**
     * 由客户端开启一个Mina应用
     * @param packageName  包名
     * @param pageName 页面标识
     * @throws RemoteException
     */
    void startMina(String packageName, String pageName, String[] params) throws RemoteException;

    /**
     * 开启快应用，附带Extra
     * @throws RemoteException
     */
    void startHybridApp(String packageName, String pageName, String params, Map extras) throws RemoteException;

    public abstract static class HostRequestStub extends Binder implements HostRequest {

        private static final String DESCRIPTOR = "com.miui.hybrid.host.IHostRequest";
        static final int TRANSACTION_notifyMinaShow = 3;
        static final int TRANSACTION_startMina = 4;
        static final int TRANSACTION_startHybridApp = 5;

        /**
         * Returns null for a null binder; a local implementation found under the descriptor is
         * used without marshalling, otherwise calls go through a proxy.
         */
        public static HostRequest asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof HostRequest) ? (HostRequest) iin : new HostRequestStub.HostRequestProxy(obj);
            }
        }


        private static class HostRequestProxy implements HostRequest {
            /**
             * Remote end of every transaction; the proxy keeps no other state.
             */
            private IBinder remoteBinder;

            HostRequestProxy(IBinder remote) {
                remoteBinder = remote;
            }

            public IBinder asBinder() {
                return remoteBinder;
            }

            @Override
            public void notifyMinaShow(String packageName, String[] pages, String[] parameters) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in the finally block,
                // whether or not the transaction throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    // The token lets the receiving stub verify the interface before reading
                    // arguments.
                    _data.writeInterfaceToken(HostRequestStub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeStringArray(pages);
                    _data.writeStringArray(parameters);
                    // Flags 0 makes this a two-way call that blocks until the service replies.
                    remoteBinder.transact(HostRequestStub.TRANSACTION_notifyMinaShow, _data, _reply, 0);
                    // Rethrows an exception the service recorded in the reply, so remote failures
                    // surface as exceptions here.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void startMina(String packageName, String pageName, String[] parameters) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(HostRequestStub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(pageName);
                    // Extra parameters travel as one string array after the package and page
                    // names.
                    _data.writeStringArray(parameters);
                    remoteBinder.transact(HostRequestStub.TRANSACTION_startMina, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startHybridApp(String packageName, String pageName, String parameters, Map extras) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(HostRequestStub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(pageName);
                    _data.writeString(parameters);
                    // Written with Parcel.writeMap, so keys and values must be types a parcel can
                    // hold.
                    _data.writeMap(extras);
                    remoteBinder.transact(HostRequestStub.TRANSACTION_startHybridApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }
}
