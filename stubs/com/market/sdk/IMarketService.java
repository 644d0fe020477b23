// Stand-in for the market SDK's market service interface (com.market.sdk): the binder interface the store serves to
// other apps (launcher, package installer): apk verification, categories, desktop folder recommendations, icons
// and images. Only the service side is here: the store implements Stub, the framework delivers the calls to it.
package com.market.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.util.List;

public interface IMarketService extends IInterface {
    boolean allowConnectToNetwork() throws RemoteException;

    ApkVerifyInfo getApkCheckInfo(String filePath, String refer, boolean update) throws RemoteException;

    int getCategory(String[] packageNames) throws RemoteException;

    void getCategoryV2(String[] packageNames, ResultReceiver result) throws RemoteException;

    void getDesktopFolderConfig(ResultReceiver result) throws RemoteException;

    String getEnableSettings() throws RemoteException;

    ApkVerifyInfo getVerifyInfo(String filePath, String refer, boolean update) throws RemoteException;

    String getWhiteSet() throws RemoteException;

    void getWhiteSetV2(ResultReceiver result) throws RemoteException;

    void loadDesktopRecommendInfo(long folderId, String folderName, List<String> packageNames,
            IDesktopRecommendResponseListener callback) throws RemoteException;

    void loadDesktopRecommendInfoV2(long folderId, String folderName, List<String> packageNames, ResultReceiver result)
            throws RemoteException;

    void loadDesktopRecommendInfoV3(Bundle args, ResultReceiver result) throws RemoteException;

    void loadIcon(String appId, String mask, IImageCallback callback) throws RemoteException;

    void loadImage(String url, int width, int height, IImageCallback callback) throws RemoteException;

    void recordStaticsCountEvent(String key, String category) throws RemoteException;

    abstract class Stub extends Binder implements IMarketService {
        private static final String DESCRIPTOR = "com.market.sdk.IMarketService";
        static final int TRANSACTION_allowConnectToNetwork = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getApkCheckInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getCategory = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getCategoryV2 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getDesktopFolderConfig = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getEnableSettings = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getVerifyInfo = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getWhiteSet = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getWhiteSetV2 = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_loadDesktopRecommendInfo = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_loadDesktopRecommendInfoV2 = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_loadDesktopRecommendInfoV3 = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_loadIcon = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_loadImage = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_recordStaticsCountEvent = IBinder.FIRST_CALL_TRANSACTION + 14;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_allowConnectToNetwork || code > TRANSACTION_recordStaticsCountEvent) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_allowConnectToNetwork: {
                    boolean allowed = allowConnectToNetwork();
                    reply.writeNoException();
                    reply.writeInt(allowed ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getApkCheckInfo:
                case TRANSACTION_getVerifyInfo: {
                    String filePath = data.readString();
                    String refer = data.readString();
                    boolean update = data.readInt() != 0;
                    ApkVerifyInfo info = code == TRANSACTION_getApkCheckInfo
                            ? getApkCheckInfo(filePath, refer, update) : getVerifyInfo(filePath, refer, update);
                    reply.writeNoException();
                    writeParcelable(reply, info);
                    return true;
                }
                case TRANSACTION_getCategory: {
                    int category = getCategory(data.createStringArray());
                    reply.writeNoException();
                    reply.writeInt(category);
                    return true;
                }
                case TRANSACTION_getCategoryV2:
                    getCategoryV2(data.createStringArray(), readResultReceiver(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getDesktopFolderConfig:
                    getDesktopFolderConfig(readResultReceiver(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getEnableSettings: {
                    String settings = getEnableSettings();
                    reply.writeNoException();
                    reply.writeString(settings);
                    return true;
                }
                case TRANSACTION_getWhiteSet: {
                    String whiteSet = getWhiteSet();
                    reply.writeNoException();
                    reply.writeString(whiteSet);
                    return true;
                }
                case TRANSACTION_getWhiteSetV2:
                    getWhiteSetV2(readResultReceiver(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_loadDesktopRecommendInfo: {
                    long folderId = data.readLong();
                    String folderName = data.readString();
                    List<String> packageNames = data.createStringArrayList();
                    loadDesktopRecommendInfo(folderId, folderName, packageNames,
                            IDesktopRecommendResponseListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_loadDesktopRecommendInfoV2: {
                    long folderId = data.readLong();
                    String folderName = data.readString();
                    List<String> packageNames = data.createStringArrayList();
                    loadDesktopRecommendInfoV2(folderId, folderName, packageNames, readResultReceiver(data));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_loadDesktopRecommendInfoV3: {
                    Bundle args = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    loadDesktopRecommendInfoV3(args, readResultReceiver(data));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_loadIcon: {
                    String appId = data.readString();
                    String mask = data.readString();
                    loadIcon(appId, mask, IImageCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_loadImage: {
                    String url = data.readString();
                    int width = data.readInt();
                    int height = data.readInt();
                    loadImage(url, width, height, IImageCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default: {
                    String key = data.readString();
                    recordStaticsCountEvent(key, data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
        }

        private static ResultReceiver readResultReceiver(Parcel data) {
            return data.readInt() != 0 ? ResultReceiver.CREATOR.createFromParcel(data) : null;
        }

        private static void writeParcelable(Parcel reply, Parcelable value) {
            if (value != null) {
                reply.writeInt(1);
                value.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
        }
    }
}
