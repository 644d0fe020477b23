/*
 * Reports how many bytes an installed package occupies, choosing the mechanism by platform level.
 * On Android O and later, query passes the app's storage volume and owning user to
 * StorageStatsManager. Earlier releases reflectively call PackageManager.getPackageSizeInfo and
 * block until its observer callback runs. Either path gives -1 when no size was obtained, so a
 * negative result means unknown.
 */
package com.xiaomi.appuniverse.util;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.RemoteException;
import android.os.UserHandle;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.reflect.Method;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AppStorageUsageQueryCompat {
    private static final String TAG = "AppStorageUsageQueryCompat";

    /**
     * Sums app and data bytes (data includes cache) for the package on the given volume and user.
     * Any exception thrown here gives -1.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static long byStorageStatsManager(UUID storageUuid, String pkg, UserHandle user) {
        long bytesCode;
        long bytesData;

        StorageStatsManager storageStatsManager
                = (StorageStatsManager) MarketUtils.getSystemService(Context.STORAGE_STATS_SERVICE);
        try {
            StorageStats storageStats
                    = storageStatsManager.queryStatsForPackage(storageUuid, pkg, user);
            bytesCode = storageStats.getAppBytes();
            bytesData = storageStats.getDataBytes();
            // Only code plus data are summed, because StorageStats also reports cache separately
            // and adding it here would count cache twice.
            return bytesCode + bytesData;
        } catch (Exception e) {
            Log.d(TAG,
                    "Fail query storage usage by storage stats manager with app "
                            + pkg, e);
        }
        return -1;
    }

    private static long byPackageManager(String pkg) {
        // The observer is called back later on another thread, so this one-count latch lets the
        // caller block until onGetStatsCompleted has run.
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array is used because the anonymous observer can capture only effectively
        // final locals but must publish its sum; it stays -1 unless a successful callback
        // overwrites it.
        final Long[] ret = new Long[]{-1L};
        PackageManager pm
                = AppGlobals.getContext().getPackageManager();
        try {
            // Finds getPackageSizeInfo by name and JVM descriptor (String, IPackageStatsObserver,
            // returning void) and invokes it on pm for this package.
            Method.of(
                    AppGlobals.getContext().getPackageManager().getClass(), "getPackageSizeInfo",
                    "(Ljava/lang/String;Landroid/content/pm/IPackageStatsObserver;)V")
                    .invoke(pm.getClass(), pm, pkg, new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats packageStats, boolean b)
                                throws RemoteException {
                            // b is the success flag. On failure ret keeps -1, but the latch is
                            // still counted down so the waiting thread wakes at once.
                            if (b) {
                                long pkgExternalSize =
                                        packageStats.externalCacheSize + packageStats.externalCodeSize
                                                + packageStats.externalDataSize
                                                + packageStats.externalMediaSize
                                                + packageStats.externalObbSize;
                                // Internal code and data are added; internal cacheSize is not.
                                long pkgInternalSize = packageStats.codeSize
                                        + packageStats.dataSize;
                                ret[0] =
                                        pkgExternalSize + pkgInternalSize;
                            }
                            latch.countDown();
                        }
                    });
        } catch (NoSuchMethodException e) {
            Log.e(TAG, e);
        }

        try {
            // Waits at most 5 seconds and ignores whether the callback arrived, so on a timeout
            // whatever ret holds is returned, normally -1.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.d(TAG, "Fail query storage usage by package manager with app "
                    + pkg, e);
        }
        return ret[0];

    }

    public static long query(PackageInfo packageInfo) {
        // StorageStatsManager and ApplicationInfo.storageUuid exist only from API 26, which the
        // @TargetApi method needs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApplicationInfo info = packageInfo.applicationInfo;
            // The user is the one that owns the app's uid, so the query targets the profile that
            // uid belongs to.
            return byStorageStatsManager(info.storageUuid, packageInfo.packageName,
                    UserHandle.getUserHandleForUid(info.uid));
        } else {
            return byPackageManager(packageInfo.packageName);
        }
    }
}
