/*
 * Defines a Binder IPC contract with four calls: two push update configuration and app data, two
 * return version numbers as longs. Stub runs on the receiving side, decoding each transaction by
 * its code and calling the matching abstract method. Proxy runs on the calling side, writing the
 * token and arguments into a Parcel, transacting to the remote binder and reading the reply. Both
 * sides must write and read fields in the same order under the same codes. A static default
 * implementation, shared by every Proxy, is called only when a transaction returns false.
 */
package com.miui.server.appupdate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

public interface IAppUpdateServiceFM extends IInterface {
    void updateConfig(AppUpdateConfig config) throws RemoteException;

    void updateAppData(AppUpdateContents response, Map<String, AppUpdateAppInfo> updateAppMap) throws RemoteException;

    long getXmsfMarketSdkVersion() throws RemoteException;

    long getFrameworkHookVersion() throws RemoteException;

    public abstract static class Stub extends Binder implements IAppUpdateServiceFM {
        /**
         * Proxies write this token first and each transaction case checks it with
         * enforceInterface; attachInterface also registers it, so queryLocalInterface can find a
         * same-process Stub.
         */
        private static final String DESCRIPTOR = "com.miui.server.appupdate.IAppUpdateServiceFM";
        /**
         * These codes are wire values.
         */
        static final int TRANSACTION_getFrameworkHookVersion = 4;
        static final int TRANSACTION_getXmsfMarketSdkVersion = 3;
        static final int TRANSACTION_updateAppData = 2;
        static final int TRANSACTION_updateConfig = 1;

        public Stub() {
            // Registering the interface lets asInterface return this object directly when the
            // caller is in the same process, with no parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAppUpdateServiceFM asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // Same-process callers get the local object; any other binder is wrapped in a
                // Proxy, so its calls are marshalled through transact.
                return iin != null && iin instanceof IAppUpdateServiceFM ? (IAppUpdateServiceFM) iin : new Proxy(obj);
            }
        }

        public static IAppUpdateServiceFM getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Can be set only once, and a second call throws; passing null leaves it unset and returns
         * false.
         */
        public static boolean setDefaultImpl(IAppUpdateServiceFM impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Every case checks the token, reads arguments in the order the Proxy wrote them, calls
         * the method, and writes the no-exception header before any result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case TRANSACTION_updateConfig:
                    data.enforceInterface(descriptor);
                    AppUpdateConfig config;
                    // A leading int flags whether a parcelable follows: nonzero means one was
                    // written, 0 means the argument was null.
                    if (data.readInt() != 0) {
                        config = AppUpdateConfig.CREATOR.createFromParcel(data);
                    } else {
                        config = null;
                    }

                    this.updateConfig(config);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateAppData:
                    data.enforceInterface(descriptor);
                    AppUpdateContents response;
                    if (data.readInt() != 0) {
                        response = AppUpdateContents.CREATOR.createFromParcel(data);
                    } else {
                        response = null;
                    }

                    // The map arrives as a count followed by key, flag and optional value for each
                    // entry; for example, two entries with the second value null arrive as 2,
                    // key1, 1, value1, key2, 0.
                    int mapSize = data.readInt();
                    // A count of -1 gives a null map, and range over a negative bound is empty, so
                    // no entries are read; a count of 0 gives an empty map.
                    Map<String, AppUpdateAppInfo> updateAppMap = mapSize >= 0 ? new HashMap() : null;
                    IntStream.range(0, mapSize).forEach((i) -> {
                        AppUpdateAppInfo appInfo = null;
                        String key = data.readString();
                        if (data.readInt() != 0) {
                            appInfo = AppUpdateAppInfo.CREATOR.createFromParcel(data);
                        }

                        // If a key repeats, the later entry replaces the earlier one.
                        updateAppMap.put(key, appInfo);
                    });
                    this.updateAppData(response, updateAppMap);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getXmsfMarketSdkVersion:
                    data.enforceInterface(descriptor);
                    long sdkVersion = this.getXmsfMarketSdkVersion();
                    reply.writeNoException();
                    // The exception header goes before the long, because the Proxy calls
                    // readException before readLong.
                    reply.writeLong(sdkVersion);
                    return true;
                case TRANSACTION_getFrameworkHookVersion:
                    data.enforceInterface(descriptor);
                    long hookVersion = this.getFrameworkHookVersion();
                    reply.writeNoException();
                    reply.writeLong(hookVersion);
                    return true;
                // Binder uses this code to ask for the descriptor; the reply holds only the
                // string, with no exception header.
                case INTERFACE_TRANSACTION:
                    // INTERFACE_TRANSACTION: reply with the interface descriptor
                    reply.writeString(descriptor);
                    return true;
            }

            // Any other code goes to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAppUpdateServiceFM {
            private IBinder mRemote;
            /**
             * Static, so one fallback serves every Proxy instance; it is set through
             * Stub.setDefaultImpl.
             */
            public static IAppUpdateServiceFM sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IAppUpdateServiceFM.Stub.DESCRIPTOR;
            }

            public void updateConfig(AppUpdateConfig cfg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    if (cfg != null) {
                        _data.writeInt(1);
                        cfg.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Flags 0 make this a two-way call that waits for the reply.
                    boolean _status = this.mRemote.transact(TRANSACTION_updateConfig, _data, _reply, 0);
                    // A false result means the remote did not handle the code; the call then goes
                    // to the default implementation if one is set, and otherwise the reply is read
                    // as usual.
                    if (!_status && IAppUpdateServiceFM.Stub.getDefaultImpl() != null) {
                        IAppUpdateServiceFM.Stub.getDefaultImpl().updateConfig(cfg);
                        return;
                    }

                    // Rethrows any exception the Stub recorded in the reply.
                    _reply.readException();
                } finally {
                    // The finally block recycles both parcels on every path, including the early
                    // return and thrown exceptions, so neither may be used afterwards.
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void updateAppData(AppUpdateContents response, Map<String, AppUpdateAppInfo> updateAppMap) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    if (response != null) {
                        _data.writeInt(1);
                        response.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (updateAppMap == null) {
                        // -1 tells the Stub the map is null, as distinct from an empty map, which
                        // is sent as 0.
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(updateAppMap.size());
                        // Entries follow the map's own iteration order; the Stub rebuilds them
                        // into a HashMap, so order is not kept.
                        updateAppMap.forEach((k, v) -> {
                            _data.writeString(k);
                            if (v != null) {
                                _data.writeInt(1);
                                v.writeToParcel(_data, 0);
                            } else {
                                _data.writeInt(0);
                            }

                        });
                    }

                    boolean _status = this.mRemote.transact(TRANSACTION_updateAppData, _data, _reply, 0);
                    if (!_status && IAppUpdateServiceFM.Stub.getDefaultImpl() != null) {
                        IAppUpdateServiceFM.Stub.getDefaultImpl().updateAppData(response, updateAppMap);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public long getXmsfMarketSdkVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                long _result;
                try {
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    boolean _status = this.mRemote.transact(TRANSACTION_getXmsfMarketSdkVersion, _data, _reply, 0);
                    if (!_status && IAppUpdateServiceFM.Stub.getDefaultImpl() != null) {
                        _result = IAppUpdateServiceFM.Stub.getDefaultImpl().getXmsfMarketSdkVersion();
                        return _result;
                    }

                    _reply.readException();
                    // The long is read only after the exception header, matching the order the
                    // Stub writes.
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public long getFrameworkHookVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                long _result;
                try {
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    boolean _status = this.mRemote.transact(TRANSACTION_getFrameworkHookVersion, _data, _reply, 0);
                    if (!_status && IAppUpdateServiceFM.Stub.getDefaultImpl() != null) {
                        _result = IAppUpdateServiceFM.Stub.getDefaultImpl().getFrameworkHookVersion();
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }

    /**
     * Does nothing: the void calls return at once, both versions return 0, and asBinder returns
     * null, so it has no binder behind it.
     */
    public static class Default implements IAppUpdateServiceFM {
        public Default() {
        }

        public void updateConfig(AppUpdateConfig cfg) throws RemoteException {
        }

        public void updateAppData(AppUpdateContents response, Map<String, AppUpdateAppInfo> updateAppMap) throws RemoteException {
        }

        public long getXmsfMarketSdkVersion() throws RemoteException {
            return 0L;
        }

        public long getFrameworkHookVersion() throws RemoteException {
            return 0L;
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
