/*
 * Combines the download progress of a batch of app updates into one percentage and a
 * downloading-or-idle button state, reported through ProgressUpdateCallback. rebind loads the apps
 * to update, seeds the pending map with those actively updating, and registers a progress listener
 * per package plus one task listener. Task events add packages to or drop them from the pending
 * map, and progress events record downloaded bytes and correct sizes. updateTotalSize and
 * updateDownloadProgress turn both maps into mTotalBytes and mCurrentProgress. When
 * checkForUpdateAll finds nothing still running, reset clears the batch; onRecycle unregisters
 * everything.
 */
package com.xiaomi.appuniverse.ui;

import android.os.SystemClock;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants.ProgressStatus;
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress;
import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MineUpdateProgressController {

    private static final String TAG = "MineUpdateProgressController";

    /**
     * Keyed by package name and filled only by rebind; task events trigger a recount only for
     * packages in it.
     */
    private final Map<String, AppInfo> mNeedUpdateAppMap = CollectionUtils.newConconrrentHashMap();//要升级的全部应用
    /**
     * Values are expected bytes per package, first from getApkSize and later replaced by the total
     * a progress update reports; their sum is mTotalBytes.
     */
    private final Map<String, Long> mPendingUpdateAppMap = CollectionUtils.newConconrrentHashMap();// 将要执行升级的应用
    private final Map<String, Long> mDownloadingUpdateAppMap = CollectionUtils.newConconrrentHashMap();// 正在下载的应用已下载的字节数

    /**
     * Sum of the pending sizes, recomputed in full by updateTotalSize rather than adjusted in
     * place.
     */
    private volatile long mTotalBytes = 0;

    /**
     * Percentage from 0 to 100, rounded down to one decimal; the progress runnable reads it when
     * it runs.
     */
    private float mCurrentProgress = 0;

    private boolean mDownloadingOrInstalling;
    
    /**
     * Keeps rebind from adding mTaskListener more than once; onRecycle clears it so a later rebind
     * registers again.
     */
    private boolean mTaskRegister;

    private ProgressUpdateCallback mUpdateCallback;

    /**
     * The progress and state runnables are built once and reused. Their lambdas read the fields
     * when they run, not when posted, and the shared instance lets onRecycle remove every pending
     * post. The downloading runnable is built per package and posted with mProgressListener as
     * token, so onRecycle can remove all of its pending posts.
     */
    private Runnable mUpdateProgressRunnable;
    private Runnable mUpdateStateRunnable;
    private Runnable mDownloadingRunnable;

    public MineUpdateProgressController(ProgressUpdateCallback callback) {
        this.mUpdateCallback = callback;
    }

    /**
     * Start and resume add a package to the pending batch, and fail and pause remove it. Success
     * keeps the pending entry and only stops listening to that package's progress before
     * rechecking the state.
     */
    private final DownloadInstallManager.TaskListener mTaskListener = new DownloadInstallManager.TaskListener() {
        @Override
        public void onTaskStart(String pkgName) {
            Log.d(TAG, "onTaskStart pkgName: " + pkgName);
            addAndRefreshUpdateList(pkgName);
        }

        @Override
        public void onTaskFail(String pkgName, int errorCode) {
            Log.d(TAG, "onTaskFail pkgName: " + pkgName);
            removeAndRefreshUpdateList(pkgName);
        }

        @Override
        public void onTaskSuccess(String pkgName) {
            Log.d(TAG, "onTaskSuccess pkgName: " + pkgName);
            ProgressManager.removeProgressListener(pkgName, mProgressListener);
            if (mNeedUpdateAppMap.containsKey(pkgName)) {
                checkForUpdateAll();
            }
        }

        @Override
        public void onPause(String pkgName) {
            Log.d(TAG, "onTask onPause pkgName: " + pkgName);
            removeAndRefreshUpdateList(pkgName);
        }

        @Override
        public void onResume(String pkgName) {
            Log.d(TAG, "onTask onResume pkgName: " + pkgName);
            addAndRefreshUpdateList(pkgName);
        }
    };

    /**
     * Dropping the package from both maps takes its bytes out of the numerator and the total.
     * checkForUpdateAll runs first and may reset the batch, in which case updateTotalSize then
     * sums an empty map to 0.
     */
    private void removeAndRefreshUpdateList(String packageName) {
        mPendingUpdateAppMap.remove(packageName);
        mDownloadingUpdateAppMap.remove(packageName);
        if (mNeedUpdateAppMap.containsKey(packageName)) {
            checkForUpdateAll();
            updateTotalSize();
        }
    }

    private void addAndRefreshUpdateList(String zipPkgName) {
        // The containsKey guard keeps a size already corrected by a progress update from being
        // overwritten by the estimate when a task resumes.
        if (!mPendingUpdateAppMap.containsKey(zipPkgName) && mNeedUpdateAppMap.containsKey(zipPkgName)) {
            mPendingUpdateAppMap.put(zipPkgName, getApkSize(mNeedUpdateAppMap.get(zipPkgName)));
        }
        if (mNeedUpdateAppMap.containsKey(zipPkgName)) {
            updateTotalSize();
            checkForUpdateAll();
        }
    }

    private final ProgressManager.ProgressListener mProgressListener = new ProgressManager.ProgressListener() {
        @Override
        public void onProgressUpdate(String packageName, Progress progress) {
            // Progress for packages outside the pending batch is ignored, so paused or failed
            // packages stop counting.
            if (mPendingUpdateAppMap.containsKey(packageName)) {
                long tempTotalBytes = progress.getTotalBytes();
                long currentDownloadByte = progress.getCurrBytes();
                Log.d(TAG, "pkgName : " + packageName + " , progress ： " + progress.getPercentage() +
                        " ，getCurrBytes: " + currentDownloadByte + " ，getAllBytes: " + tempTotalBytes);
                mDownloadingUpdateAppMap.put(packageName, currentDownloadByte);
                Long appInfoSize = mPendingUpdateAppMap.get(packageName);
                // The Long is unboxed for the comparison, so sizes compare by value. E.g. an
                // estimate of 10,000,000 bytes and a reported total of 12,000,000 replace the
                // entry, and mTotalBytes is recomputed before the percentage.
                if (tempTotalBytes > 0 && (appInfoSize == null || appInfoSize != tempTotalBytes)) {
                    Log.d(TAG, "correction size ， apkName: " + packageName +
                            " , appInfoSize : " + appInfoSize + " , progressTotalBytes :" + tempTotalBytes);
                    //进度回调返回的totalBytes与本地计算出来的size不一致时，校正size
                    mPendingUpdateAppMap.put(packageName, tempTotalBytes);
                    updateTotalSize();
                }
                updateDownloadProgress();
            }
        }

        @Override
        public void onStateUpdate(String packageName, int newState, int oldState) {
            Log.d(TAG, "pkgName : " + packageName + " , newState ： " + newState + " ，oldState: " + oldState);
            // Only the downloading state triggers a list refresh.
            if ((newState == ProgressStatus.STATUS_DOWNLOADING)
                    && mUpdateCallback != null) {
                // A new runnable per call captures this packageName; the field keeps only the
                // latest, while earlier ones stay queued under the same mProgressListener token.
                mDownloadingRunnable = () -> mUpdateCallback.refreshUpdateAppList(packageName);
                AppGlobals.getMainHandler().postAtTime(mDownloadingRunnable, mProgressListener,
                        SystemClock.uptimeMillis());
            }
        }
    };

    /**
     * updateProgress, refreshUpdateAppList and switchUpdateButtonState are posted to the main
     * handler; getProgressVisible is called directly on the caller's thread and decides whether
     * progress is computed at all.
     */
    public interface ProgressUpdateCallback {

        void updateProgress(float progress);

        void refreshUpdateAppList(String pkgName);

        void switchUpdateButtonState(boolean downloadingOrInstalling);

        boolean getProgressVisible();

    }

    private void checkForUpdateAll() {
        boolean downloadingOrInstalling = false;
        // Stops at the first pending app that InstallChecker reports as downloading or installing
        // and that is not paused; an empty pending map leaves the result false.
        if (!CollectionUtils.isEmpty(mPendingUpdateAppMap)) {
            for (String pkgName : mPendingUpdateAppMap.keySet()) {
                Log.i(TAG, pkgName + " : " + mPendingUpdateAppMap.get(pkgName));
                AppInfo info = mNeedUpdateAppMap.get(pkgName);
                if (info != null) {
                    if (InstallChecker.isDownloadingOrInstalling(info)
                            && !DownloadInstallInfo.isPaused(info.packageName)) {
                        downloadingOrInstalling = true;
                        break;
                    }
                }
            }
        }
        mDownloadingOrInstalling = downloadingOrInstalling;
        Log.d(TAG, "checkForUpdateAll, downloadingOrInstalling state : " + downloadingOrInstalling);
        if (mUpdateCallback != null) {
            // Built once; it reads mDownloadingOrInstalling when it runs, so a post that runs
            // after a later check reports the newer value.
            if (mUpdateStateRunnable == null) {
                mUpdateStateRunnable = () -> mUpdateCallback.switchUpdateButtonState(mDownloadingOrInstalling);
            }
            AppGlobals.getMainHandler().post(mUpdateStateRunnable);
        }
        // With nothing running the batch is cleared, so the next started task begins again from 0
        // percent and a fresh total.
        if (!mDownloadingOrInstalling) {
            reset();
        }
    }

    private void reset() {
        Log.d(TAG, "reset success");
        // Only the batch state is cleared; mNeedUpdateAppMap and the registered listeners stay, so
        // task events can start a new batch.
        mPendingUpdateAppMap.clear();
        mDownloadingUpdateAppMap.clear();
        mTotalBytes = 0;
        mCurrentProgress = 0;
        mDownloadingOrInstalling = false;
    }

    private void updateDownloadProgress() {
        // Nothing is computed while the callback reports the progress as hidden or while no
        // package has reported bytes yet.
        if (mUpdateCallback != null && mUpdateCallback.getProgressVisible()) {
            if (mDownloadingUpdateAppMap.size() > 0) {
                long currentDownloadAllByte = 0;
                for (String packageName : mDownloadingUpdateAppMap.keySet()) {
                    Long currentDownloadByte = mDownloadingUpdateAppMap.get(packageName);
                    currentDownloadAllByte += (currentDownloadByte == null ? 0 : currentDownloadByte);
                    Log.d(TAG, "currentDownloadAllByte " + "packageName :" + packageName + " , currentDownloadByte" + currentDownloadByte + " ,totalBytes: " + mPendingUpdateAppMap.get(packageName));
                }

                float tempProgress = 0;
                if (mTotalBytes > 0 && currentDownloadAllByte > 0) {
                    // E.g. 1,234 bytes of 10,000 give 12.34, and floor(123.4) / 10 = 12.3; if
                    // either count is 0 the progress stays 0, and anything at or above 100 is
                    // capped at 100.
                    float downloadProgress = (float) (currentDownloadAllByte * 100.0f / mTotalBytes);
                    tempProgress = (float) (Math.floor(downloadProgress * 10) / 10);

                }
                mCurrentProgress = tempProgress >= 100 ? 100 : tempProgress;
                Log.d(TAG, "updateDownloadProgress :" + mCurrentProgress + " , totalBytes :" + mTotalBytes);

                if (mUpdateCallback != null) {
                    if (mUpdateProgressRunnable == null) {
                        mUpdateProgressRunnable = () -> mUpdateCallback.updateProgress(mCurrentProgress);
                    }
                    AppGlobals.getMainHandler().post(mUpdateProgressRunnable);
                }
            }

        }
    }

    public void rebind(List<AppInfo> appInfoList) {
        mNeedUpdateAppMap.clear();
        // Every app is recorded and gets the progress listener, but only apps passing
        // isUpdateWorking join the pending batch with their estimated size.
        for (AppInfo appInfo : appInfoList) {
            mNeedUpdateAppMap.put(appInfo.packageName, appInfo);
            if (isUpdateWorking(appInfo)) {
                Log.d(TAG, "rebind :" + appInfo.displayName);
                mPendingUpdateAppMap.put(appInfo.packageName, getApkSize(appInfo));
            }
            ProgressManager.addProgressListener(appInfo.packageName, mProgressListener);
        }
        Log.d(TAG, "mCurrentUpdateAppList :" + mNeedUpdateAppMap.size() + " , mOriginUpdateAppList :" + mPendingUpdateAppMap.size());
        // The task listener is registered only once, and not at all for an empty list.
        if (!mNeedUpdateAppMap.isEmpty() && !mTaskRegister) {
            mTaskRegister = true;
            DownloadInstallManager.getManager().addTaskListener(mTaskListener);
        }

        updateTotalSize();
        checkForUpdateAll();
    }

    private void updateTotalSize() {
        long tempTotalBytes = 0;
        for (String packageName : mPendingUpdateAppMap.keySet()) {
            Long appInfoSize = mPendingUpdateAppMap.get(packageName);
            tempTotalBytes += (appInfoSize == null ? 0 : appInfoSize);
            Log.d(TAG, "updateTotalSize , appInfo.packageName : " + packageName
                    + " , appInfo.size : " + appInfoSize + ", tempTotalBytes: " + tempTotalBytes);
        }
        mTotalBytes = tempTotalBytes;
    }

    private long getApkSize(AppInfo appInfo) {
        long result;
        if (appInfo != null) {
            // A positive diffSize is preferred over the full APK size, and a null AppInfo counts
            // as 0 bytes; e.g. a diffSize of 0 falls back to getApkSize().
            result = appInfo.diffSize > 0 ? (long) appInfo.diffSize : appInfo.getApkSize();
        } else {
            result = 0;
        }
        return result;
    }

    private boolean isUpdateWorking(AppInfo appInfo) {
        // Stricter than the test in checkForUpdateAll: it also excludes apps whose download has
        // finished, so rebind does not seed them into the batch.
        return (InstallChecker.isDownloadingOrInstalling(appInfo)
                && !DownloadInstallInfo.isPaused(appInfo.packageName)
                && !DownloadInstallInfo.isDownloadFinish(appInfo.packageName));
    }

    public void onRecycle() {
        // reset and the cleared flag let a later rebind start over with a new batch and register
        // the task listener again.
        reset();
        DownloadInstallManager.getManager().removeTaskListener(mTaskListener);
        mTaskRegister = false;
        if (mNeedUpdateAppMap.size() > 0) {
            // Progress listeners are removed for each package rebind registered before the map
            // holding those names is cleared.
            for (String packageName : mNeedUpdateAppMap.keySet()) {
                ProgressManager.removeProgressListener(packageName, mProgressListener);
            }
            mNeedUpdateAppMap.clear();
        }
        if (mUpdateStateRunnable != null) {
            AppGlobals.getMainHandler().removeCallbacks(mUpdateStateRunnable);
        }
        if (mUpdateProgressRunnable != null) {
            AppGlobals.getMainHandler().removeCallbacks(mUpdateProgressRunnable);
        }
        if (mDownloadingRunnable != null) {
            AppGlobals.getMainHandler().removeCallbacksAndMessages(mProgressListener);
        }
    }

}
