package com.xiaomi.appuniverse.business_core.downloadinstall;

import android.content.pm.IPackageDeleteObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.IOUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PkgUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class UninstallAppsManager {
    private static final String TAG = "UninstallAppsManager";

    private static final int DELETE_TIMEOUT_TOTAL = 60 * 1000; // 被卸载的app多的时候
    private static final int DELETE_TIMEOUT_SINGLE = 15 * 1000; // 单个卸载接口反馈时间

    private static volatile UninstallAppsManager instance;

    private UninstallAppsManager() {

        if (ignorePkgSet != null && LocalAppManager.getManager().isInstalled("com.xiaomi.mihomemanager")) {
            Cursor cursor = null;
            try {
                Uri uri = Uri.parse("content://com.xiaomi.mihomemanager.whitelistProvider/packageName");
                cursor = AppGlobals.getContext().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String packageName = cursor.getString(1);
                        if (!TextUtils.isEmpty(packageName)) {
                            ignorePkgSet.add(packageName);
                        }
                    }
                }
            } catch (Exception exception) {
                // 白名单查询失败时忽略
            } finally {
                IOUtils.closeQuietly(cursor);
            }
        }
    }

    public static UninstallAppsManager getInstance() {
        if (instance == null) {
            synchronized (UninstallAppsManager.class) {
                if (instance == null) {
                    instance = new UninstallAppsManager();
                }
            }
        }
        return instance;
    }

    public interface IDeleteFinishCallBack {
        /**
         * @param deletedPackages 被卸载的包名
         */
        void onDeleteFinished(List<String> deletedPackages);
    }

    public static class PackageDeleteObserver extends IPackageDeleteObserver.Stub {

        private AtomicBoolean mDeleted = new AtomicBoolean(false);
        private AtomicInteger mTotalCount = new AtomicInteger(0);
        private AtomicBoolean mAllDeletedReported = new AtomicBoolean();

        private Set<IDeleteFinishCallBack> mCallBacks = new HashSet<>();

        private volatile int mDeletedCount = 0;

        private List<String> deletedPackages;

        void addDeleteFinishedCallBack(IDeleteFinishCallBack callBack) {
            mCallBacks.add(callBack);
        }

        boolean getDeleted() {
            return mDeleted.get();
        }

        void onAllDeleteFinished() {

            if (mAllDeletedReported.compareAndSet(false, true)) {
                mDeletedCount = 0;

                for (IDeleteFinishCallBack callBack : mCallBacks) {
                    if (callBack != null) {
                        callBack.onDeleteFinished(deletedPackages);
                    }
                }
            }
        }

        @Override
        public void packageDeleted(String packageName, int returnCode) {
            LocalAppInfo appInfo = LocalAppManager.getManager().getLocalAppInfo(packageName, true);
            if (returnCode != 1 || appInfo != null && appInfo.isSystem) {
                LocalAppManager.removeApp(packageName);
            }

            if (returnCode == 1) {
                deletedPackages.add(packageName);
            }

            mDeletedCount++;
            synchronized (PackageDeleteObserver.this) {
                mDeleted.set(true);
                this.notifyAll();
            }

            if (mDeletedCount == mTotalCount.get()) {
                onAllDeleteFinished();
            }
        }

        void removeDeleteFinishCallBack(IDeleteFinishCallBack callBack) {
            mCallBacks.remove(callBack);
        }

        public void reset(int totalCount) {
            mTotalCount.set(totalCount);
            deletedPackages = new ArrayList<>(totalCount);
            mAllDeletedReported.set(false);
        }

        void setDeleted(boolean deleted) {
            mDeleted.set(deleted);
        }

    }

    private Set<String> ignorePkgSet = new HashSet<>();

    private final PackageDeleteObserver observer = new PackageDeleteObserver();

    private boolean isAppUninstallable(LocalAppInfo appInfo) {
        // 系统集成的, 不允许删除

        return appInfo != null
                && !ignorePkgSet.contains(appInfo.packageName)
                && !appInfo.isInSystemImage
                && (!appInfo.isSystem || PackageManagerCompat.isAllowDeleteSourceApp());
    }

    public void addDeleteFinishedCallBack(IDeleteFinishCallBack callBack) {
        observer.addDeleteFinishedCallBack(callBack);
    }

    public synchronized void deleteAppsByPkgNames(List<String> toBeDelete) {
        long startTime = System.currentTimeMillis();

        Set<String> packageNames = CollectionUtils.newHashSet(toBeDelete);
        for (String packageName : packageNames) {

            LocalAppInfo appInfo = LocalAppManager.getManager().getLocalAppInfo(packageName, false);

            if (!isAppUninstallable(appInfo)) {
                continue;
            }

            observer.setDeleted(false);

            boolean isFailed = false;

            try {
                MarketPackageManager.get().deletePackage(appInfo.packageName, observer, 4);
                if (PkgUtils.isAppInXSpace(appInfo.packageName)) {
                    MarketPackageManager.getForXSpace().deletePackage(appInfo.packageName, observer, 4);
                }
            } catch (Exception e) {
                Log.w(TAG, "uninstall failed: " + e);
                observer.packageDeleted(appInfo.packageName, -1);
                isFailed = true;
            }

            if (!isFailed) {
                synchronized (observer) {
                    boolean breakForLoop = false;

                    while (!observer.getDeleted()) {
                        long currentTime = System.currentTimeMillis();

                        // 批量卸载超过最大时间，退出
                        if (currentTime - startTime >= DELETE_TIMEOUT_TOTAL) {
                            breakForLoop = true;
                            break;
                        }

                        try {
                            observer.wait(DELETE_TIMEOUT_SINGLE);

                            long intervalTime = System.currentTimeMillis() - currentTime;
                            if (intervalTime >= DELETE_TIMEOUT_SINGLE) {
                                // 单个卸载, 超过最大时间
                                observer.packageDeleted(appInfo.packageName, -1);
                                break;
                            }
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Batch delete is interrupted outside - " + e.toString());
                        }
                    }

                    if (breakForLoop) {
                        // 超过批量最大时间, 强制退出
                        break;
                    }
                }
            }
        }

        observer.onAllDeleteFinished();
    }

    /**
     * 获取可以卸载的app列表
     */
    public ArrayList<LocalAppInfo> getCanUninstallApps() {
        ArrayList<LocalAppInfo> canUninstall = new ArrayList<>();

        List<LocalAppInfo> localAppInfoList = LocalAppManager.getManager().getInstalledApps();
        for (LocalAppInfo appInfo : localAppInfoList) {
            if (isAppUninstallable(appInfo)) {
                canUninstall.add(appInfo);
            }
        }

        return canUninstall;
    }

    public PackageDeleteObserver getObserver() {
        return observer;
    }

    public void removeDeleteFinishCallBack(IDeleteFinishCallBack callBack) {
        observer.removeDeleteFinishCallBack(callBack);
    }

}
