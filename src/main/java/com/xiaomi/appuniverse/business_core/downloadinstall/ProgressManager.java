/*
 * Tracks download progress per package across two download engines, the system download provider
 * and the in-app SuperDownload engine. The latest Progress for each package is kept in a static
 * map, and changes are fanned out to weakly held per-package and global listeners. checkProgress
 * posts a message to the DelayInitHandler, whose ProgressHandlerProxy polls both engines. Each
 * engine forwards rows to the DownloadListener registered for that download id, then cancels any
 * active install whose download id has vanished. initProgress restores in-flight statuses at
 * startup, and the MIUI engine also watches the downloads provider so that changes trigger a poll.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadManagerInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadSplitInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.SelfEngineUtils;
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat;
import com.xiaomi.appuniverse.common.component.focus_video.CmsVideoManager;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.model.DownloadInstallResult;
import com.xiaomi.appuniverse.util.Algorithms;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DelayInitHandler;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ProcessUtils;
import com.xiaomi.downloader.ProgressInfo;
import com.xiaomi.downloader.RefreshListener;
import com.xiaomi.downloader.SuperDownload;
import com.xiaomi.downloader.database.SuperTask;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Singleton reached through getManager. The progress and listener maps are static, so the static
 * listener methods work before any instance exists.
 */
public class ProgressManager {
    private static final String TAG = "ProgressManager";

    private volatile ProgressHandler mKcgSdkDownloadHandler;
    /**
     * Created on first use by getMiuiHandler and shared by the proxy and by addDownloadListener.
     */
    private volatile ProgressHandler mMiuiHandler;
    /**
     * Created on first use by getSelfHandler.
     */
    private volatile ProgressHandler mSelfHandler;

    /**
     * Shared by the proxy and both engine handlers: checkProgress polls current engine state, and
     * initProgress restores state once at startup.
     */
    interface ProgressHandler {
        void checkProgress();
        void initProgress();
    }

    private Context mContext;

    /**
     * Callbacks for progress changes; onStateUpdate fires only when the status actually differs
     * from the previous one.
     */
    public interface ProgressListener {
        void onProgressUpdate(String pkgName, Progress progress);
        void onStateUpdate(String pkgName, int currState, int prevState);
    }

    /**
     * The init method builds the proxy on the DelayInitHandler's own looper, so
     * MSG_CHECK_PROGRESS, the posted two-argument updateProgress and the posted SuperDownload
     * refreshes run in order on that looper.
     */
    private DelayInitHandler<ProgressHandlerProxy> mHandler = new DelayInitHandler<ProgressHandlerProxy>(TAG) {
        @Override
        public Handler init() {
            return new ProgressHandlerProxy(getLooper());
        }
    };

    /**
     * checkProgress removes any pending copy of this message before sending, so a burst of calls
     * collapses into one poll.
     */
    private static final int MSG_CHECK_PROGRESS = 1;

    /**
     * Latest Progress per package. updateProgress creates entries with status -1, and only
     * removeProgress deletes them.
     */
    private static final ConcurrentHashMap<String, Progress> sCurrProgressMap = CollectionUtils.newConconrrentHashMap();
    /**
     * Per-package listener sets, held weakly. removeProgressListener drops a package's set once it
     * becomes empty.
     */
    private static final ConcurrentHashMap<String, CopyOnWriteArraySet<WeakReference<ProgressListener>>> sProgressListeners = CollectionUtils.newConconrrentHashMap();
    /**
     * Notified for every package, after that package's own listeners.
     */
    private static final CopyOnWriteArraySet<WeakReference<ProgressListener>> sGlobalProgressListener = CollectionUtils.newCopyOnWriteArraySet();
    /**
     * Keyed by download id; the values are DownloadListenerProxy instances created in
     * addDownloadListener.
     */
    private static final ConcurrentHashMap<Long, DownloadSplitInfo.DownloadListener> sDownloadListeners = CollectionUtils.newConconrrentHashMap();


    private static volatile ProgressManager sInstance;

    /**
     * Creation outside the main process is only logged, with a stack trace, and then proceeds.
     */
    private ProgressManager() {
        if(!ProcessUtils.isInProcess(ProcessUtils.Processes.MAIN)) {
            Log.e(TAG, "ProgressManager init in non-main process", new Exception());
        }
        mContext = AppGlobals.getContext();
    }

    public static void addGlobalProgressListener(ProgressListener progressListener) {
        Algorithms.addWeakReference(sGlobalProgressListener, progressListener);
    }

    /**
     * Replays the current progress, if any, straight to the new listener so it doesn't have to
     * wait for the next change.
     */
    public static void addProgressListener(String pkgName, ProgressListener progressListener) {
        if(progressListener == null || TextUtils.isEmpty(pkgName)) {
            return;
        }
        Progress progress = sCurrProgressMap.get(pkgName);

        CopyOnWriteArraySet<WeakReference<ProgressListener>> progressListeners = sProgressListeners.get(pkgName);
        if(progressListeners == null) {
            progressListeners = new CopyOnWriteArraySet<>();
            sProgressListeners.put(pkgName, progressListeners);
        }
        Algorithms.addWeakReference(progressListeners, progressListener);

        if(progress != null) {
            progressListener.onProgressUpdate(pkgName, progress);
        }
    }

    /**
     * Double-checked locking; sInstance is volatile so other threads see a fully built instance.
     */
    public static ProgressManager getManager() {
        if (sInstance == null) {
            synchronized (ProgressManager.class) {
                if (sInstance == null) {
                    sInstance = new ProgressManager();
                }
            }
        }
        return sInstance;
    }

    private ProgressHandler getMiuiHandler() {
        if(mMiuiHandler == null) {
            mMiuiHandler = new MiuiEngineHandler();
        }
        return mMiuiHandler;
    }

    public static Progress getProgress(String pkgName) {
        return sCurrProgressMap.get(pkgName);
    }

    private ProgressHandler getSelfHandler() {
        if(mSelfHandler == null) {
            mSelfHandler = new SelfEngineHandler();
        }
        return mSelfHandler;
    }

    public static void removeGlobalProgressListener(ProgressListener progressListener) {
        Algorithms.removeWeakReference(sGlobalProgressListener, progressListener);
    }

    /**
     * Drops only the cached progress. Listeners stay registered, and the next update starts again
     * from status -1.
     */
    public static void removeProgress(String pkgName) {
        sCurrProgressMap.remove(pkgName);
    }

    public static void removeProgressListener(String pkgName, ProgressListener progressListener) {
        if(progressListener == null || TextUtils.isEmpty(pkgName)) {
            return;
        }
        CopyOnWriteArraySet<WeakReference<ProgressListener>> progressListeners = sProgressListeners.get(pkgName);
        if(progressListeners == null) {
            return;
        }
        Algorithms.removeWeakReference(progressListeners, progressListener);
        if(progressListeners.isEmpty()) {
            sProgressListeners.remove(pkgName);
        }
    }

    /**
     * Only the first listener for a download id is kept; later calls with the same id are ignored.
     * For type 1 the proxy is registered with SuperDownload. Any other type relies on the MIUI
     * content observer, which is started here if it isn't running yet.
     */
    public void addDownloadListener(long downloadId, DownloadSplitInfo.DownloadListener downloadListener, int type, boolean isDana) {
        if(sDownloadListeners.containsKey(downloadId)) {
            return;
        }
        DownloadListenerProxy proxy = new DownloadListenerProxy(downloadListener);
        sDownloadListeners.put(downloadId, proxy);
        if(type != 1) {
            ((MiuiEngineHandler) getMiuiHandler()).startObserverIfNeeded();
        } else {
            SuperDownload.INSTANCE.addProgressListener(downloadId, proxy, isDana);
        }
    }

    /**
     * Removing first means several calls made before the handler runs produce a single poll.
     */
    public void checkProgress() {
        mHandler.removeMessages(MSG_CHECK_PROGRESS);
        mHandler.sendEmptyMessage(MSG_CHECK_PROGRESS);
    }

    public DownloadSplitInfo.DownloadListener getDownloadListener(long downloadId) {
        return sDownloadListeners.get(downloadId);
    }

    /**
     * Calls the proxy directly instead of posting, so both engines initialise on the caller's
     * thread, the MIUI engine first.
     */
    public void initProgress() {
        mHandler.get().initProgress();
    }

    /**
     * Only type 1 also unregisters from SuperDownload; the MIUI path has no per-id registration to
     * undo.
     */
    public void removeDownloadListener(long downloadId, int type) {
        if(!sDownloadListeners.containsKey(downloadId)) {
            return;
        }
        sDownloadListeners.remove(downloadId);
        if(type == 1) {
            SuperDownload.INSTANCE.unRegisterProgressListener(downloadId);
        }
    }

    /**
     * Runs on the handler's looper with reason 0 and both byte counts -1, meaning unknown.
     */
    public void updateProgress(String pkgName, int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateProgress(pkgName, status, 0, -1, -1);
            }
        });
    }

    /**
     * Merges the new status and bytes into the cached Progress. It returns early when there is no
     * DownloadInstallInfo or nothing changed; otherwise it notifies the result, the desktop
     * progress, per-package listeners and then global listeners.
     */
    public void updateProgress(String pkgName, int status, int reason, long currBytes, long totalBytes) {
        DownloadInstallInfo downloadInstallInfo = DownloadInstallInfo.get(pkgName);
        if (downloadInstallInfo == null) {
            return;
        }
        // For downloaded statuses, unknown byte counts are taken from the stored install info so
        // the percentage stays complete.
        if (DownloadConstants.ProgressStatus.isDownloadedProgress(status)) {
            if (currBytes == -1) {
                currBytes = downloadInstallInfo.getCurrBytes();
            }
            if (totalBytes == -1) {
                totalBytes = downloadInstallInfo.getTotalBytes();
            }
        }

        Progress progress = sCurrProgressMap.get(pkgName);
        // Starting at status -1 makes the first real status count as a change, so listeners get an
        // onStateUpdate.
        if (progress == null) {
            progress = new Progress();
            progress.setStatus(-1);
            sCurrProgressMap.put(pkgName, progress);
        }

        int prevStatus = progress.getStatus();
        long prevBytes = progress.getCurrBytes();

        // A change in reason alone does not notify. For example, status unchanged and bytes
        // unchanged with reason 0 becoming 5 returns here, and the new reason is never stored.
        if (prevStatus == status && prevBytes == currBytes) {
            //no status and bytes changed
            return;
        }

        progress.setStatus(status);
        progress.setReason(reason);

        // A value of -1 keeps the previous counts, so a status-only update such as a pause still
        // reports the last known bytes.
        if (currBytes != -1) {
            progress.setCurrBytes(currBytes);
        }
        if (totalBytes != -1) {
            progress.setTotalBytes(totalBytes);
        }

        // Logged only when both counts are known and the Progress itself asks for a dump.
        if (currBytes != -1 && totalBytes != -1 && progress.needDumpProgress()) {
            DownloadUtils.Logger.i(TAG, "update progress of %s from %s -> %s", pkgName, prevBytes, currBytes);
        }

        if (prevStatus != status) {
            DownloadUtils.Logger.i(TAG, "update progress status of %s from %s -> %s", pkgName,
                    DownloadConstants.ProgressStatus.getProgressStatusName(prevStatus),
                    DownloadConstants.ProgressStatus.getProgressStatusName(status));
        }

        DownloadInstallResult.notifyDownloadProgressChanged(downloadInstallInfo, progress);
        // The percentage is rounded to an int for the desktop entry, e.g. 42.6 becomes 43.
        DesktopProgressManager.getManager().findOrCreate(downloadInstallInfo.appId).update(Math.round(progress.getPercentage()), status);

        CopyOnWriteArraySet<WeakReference<ProgressListener>> progressListeners = sProgressListeners.get(pkgName);
        if (progressListeners != null) {
            // Cleared references are skipped but not removed here; removal happens only through
            // removeProgressListener.
            for (WeakReference<ProgressListener> pl : progressListeners) {
                ProgressListener listener = pl.get();
                if (listener == null) {
                    continue;
                }
                listener.onProgressUpdate(pkgName, progress);
                if(prevStatus != status) {
                    listener.onStateUpdate(pkgName, status, prevStatus);
                }
            }
        }

        for (WeakReference<ProgressListener> pl : sGlobalProgressListener) {
            ProgressListener listener = pl.get();
            if (listener == null) {
                continue;
            }
            listener.onProgressUpdate(pkgName, progress);
            if (prevStatus != status) {
                listener.onStateUpdate(pkgName, status, prevStatus);
            }
        }
    }

    /**
     * Runs polls on the handler's looper and fans both ProgressHandler calls out to the MIUI
     * engine and then the self engine.
     */
    private class ProgressHandlerProxy extends Handler implements ProgressHandler {

        public ProgressHandlerProxy(Looper looper) {
            super(looper);
        }

        @Override
        public void checkProgress() {
            getMiuiHandler().checkProgress();
            getSelfHandler().checkProgress();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_PROGRESS) {

                // Runs before polling so that both engines compare engine ids against the reloaded
                // download-install records.
                DownloadInstallManager.getManager().waitForReloadDownloadInstall();

                checkProgress();
            }
        }

        @Override
        public void initProgress() {
            getMiuiHandler().initProgress();
            getSelfHandler().initProgress();
        }
    }

    /**
     * Shared logic for cancelling an install whose download has disappeared from its engine.
     */
    abstract class DownloadEngine {
        abstract void tryHandleDeletedDownloads(Set<Long> allIds);

        /**
         * For example, an install downloading with current id 42 while the engine reports ids {40,
         * 41} is marked finish-handled and then cancelled with its cancelType. Marking first stops
         * a later poll from cancelling the same id again.
         */
        protected void tryHandleDeletedDownload(Set<Long> allIds, DownloadInstallInfo downloadInstallInfo) {
            if (!downloadInstallInfo.isDownloading()) {
                return;
            }
            long downloadId = downloadInstallInfo.getCurrentDownloadId();

            if (allIds.contains(downloadId)) {
                return;
            }
            if (DownloadSplitInfo.isDownloadFinishHandled(downloadId)) {
                return;
            }
            DownloadSplitInfo.markDownloadFinishHandled(downloadId);

            int downloadFinalStatus = downloadInstallInfo.cancelType;
            if(downloadFinalStatus == 0) {
                downloadFinalStatus = 0;
            }

            DownloadUtils.Logger.i(TAG, "handle delete download with [id=%d,cancelType=%d]", downloadId, downloadFinalStatus);
            DownloadInstallManager.getManager().cancel(downloadInstallInfo.packageName, downloadFinalStatus);
        }
    }

    /**
     * Polls the system download provider and keeps a content observer on it.
     */
    class MiuiEngineHandler extends DownloadEngine implements ProgressHandler {

        /**
         * Set only after registration succeeds, so a failed registration is retried on the next
         * call.
         */
        private volatile boolean mIsObserverStarted;

        MiuiEngineHandler() {
        }

        @Override
        public void checkProgress() {
            // Every row is offered to its registered listener, and the full id set then drives the
            // deleted-download check.
            Map<Long, DownloadManagerInfo> infos = DownloadManagerInfo.queryAllDownloads();
            for (DownloadManagerInfo info:infos.values()) {
                DownloadSplitInfo.DownloadListener downloadListener = getDownloadListener(info.id);
                if(downloadListener != null) {
                    downloadListener.onRefresh(info);
                }
            }
            tryHandleDeletedDownloads(infos.keySet());
        }

        @Override
        public void tryHandleDeletedDownloads(Set<Long> allIds) {
            List<DownloadInstallInfo> allActiveDownloadInstallInfos = DownloadInstallInfo.getAll();
            for (DownloadInstallInfo downloadInstallInfo : allActiveDownloadInstallInfos) {
                if(downloadInstallInfo.isDownloadBySelfEngine()) {
                    continue;
                }
                tryHandleDeletedDownload(allIds, downloadInstallInfo);
            }
        }

        @Override
        public void initProgress() {

            List<DownloadInstallInfo> initInfos = DownloadInstallInfo.getAll();
            boolean isFirstRun = !PrefUtils.getBoolean("ever_created_download", false);
            if(!CollectionUtils.isEmpty(initInfos) || isFirstRun) {
                Map<Long, DownloadManagerInfo> infos = DownloadManagerInfo.queryAllDownloads();
                for (DownloadManagerInfo info:infos.values()) {
                    DownloadSplitInfo downloadSplitInfo = DownloadInstallInfo.getByDownloadId(info.id);
                    if (downloadSplitInfo == null || downloadSplitInfo.useSelfEngine()) {
                        if (isFirstRun && !CmsVideoManager.INSTANCE.isCmsVideoFile(info.localUri)) {
                            DownloadManagerCompat.safeDelete(info.id, 0);
                        }
                    } else if (info.status == 1
                            || info.status == 2
                            || info.status == 4) {
                        downloadSplitInfo.updateStatus(DownloadConstants.DownloadSplitStatus.DOWNLOAD_DOWNLOADING);
                        int progressStatus = DownloadConstants.ProgressStatus.translateMiuiStatusToLocal(info.status, downloadSplitInfo.isFirstSplit());
                        DesktopProgressManager.getManager().findOrCreate(downloadSplitInfo.info.appId)
                                .updateStatus(progressStatus);
                    }
                }

            }
            startObserverIfNeeded();
        }

        /**
         * Synchronized so that addDownloadListener and initProgress racing from different threads
         * register the observer at most once.
         */
        public synchronized void startObserverIfNeeded() {
            if(mIsObserverStarted) {
                return;
            }
            try {
                // Passing true for descendants also reports changes to individual download rows
                // under this URI.
                mContext.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, mDownloadObserver);
                mIsObserverStarted = true;
            } catch (Exception e) {
                Log.e(TAG, "[Progress] failed to register progress observer: " + e);
            }
        }

        /**
         * With a null handler, onChange arrives on a binder thread, so this poll runs directly
         * there and not through MSG_CHECK_PROGRESS.
         */
        ContentObserver mDownloadObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                checkProgress();
            }
        };
    }

    /**
     * Polls SuperDownload tasks through SelfEngineUtils.
     */
    class SelfEngineHandler extends DownloadEngine implements ProgressHandler {
        /**
         * Lets the paused self-engine tasks be auto-resumed once per handler instance, on the
         * first poll that finds tasks.
         */
        private volatile boolean mHasAutoResumePaused;

        SelfEngineHandler() {
        }

        @Override
        public void checkProgress() {
            List<SuperTask> tasks = SelfEngineUtils.getSelfTasks(mContext);
            // With no tasks this returns before the deleted-download check and before the
            // auto-resume.
            if (CollectionUtils.isEmpty(tasks)) {
                return;
            }
            Set<Long> allIds = CollectionUtils.newHashSet();
            for (SuperTask task : tasks) {
                DownloadSplitInfo.DownloadListener downloadListener = getDownloadListener(task.getTaskId());
                if(downloadListener != null) {
                    downloadListener.onRefresh(task.convert());
                }
                allIds.add(task.getTaskId());
            }

            tryHandleDeletedDownloads(allIds);

            if(!mHasAutoResumePaused) {
                DownloadUtils.Logger.i(TAG, "auto resume selfEngine paused task");
                DownloadManagerCompat.autoResumePaused(true);
                mHasAutoResumePaused = true;
            }
        }

        /**
         * Checks only self-engine installs, mirroring the MIUI filter.
         */
        @Override
        public void tryHandleDeletedDownloads(Set<Long> allIds) {
            List<DownloadInstallInfo> allActiveDownloadInstallInfos = DownloadInstallInfo.getAll();
            for (DownloadInstallInfo downloadInstallInfo : allActiveDownloadInstallInfos) {
                if (!downloadInstallInfo.isDownloadBySelfEngine()) {
                    continue;
                }
                tryHandleDeletedDownload(allIds, downloadInstallInfo);
            }
        }

        @Override
        public void initProgress() {
            List<SuperTask> tasks = SelfEngineUtils.getSelfTasks(mContext);
            if (CollectionUtils.isEmpty(tasks)) {
                return;
            }
            for (SuperTask task : tasks) {
                DownloadSplitInfo downloadSplitInfo = DownloadInstallInfo.getByDownloadId(task.getTaskId());
                if(downloadSplitInfo == null) {
                    continue;
                }
                if (downloadSplitInfo == null || !downloadSplitInfo.useSelfEngine()) {
                    DownloadUtils.Logger.w(TAG, "superTask with id=%d has been deleted", task.getTaskId());
                    DownloadManagerCompat.safeDelete(task.getTaskId(), 1);
                    continue;
                }
                DownloadUtils.Logger.i(TAG, "init progress of %s with superTask=%s", downloadSplitInfo.getCharacters(), task);

                // only tasks that are still active get restored
                switch (task.getStatus()) {
                    case "pending":
                    case "waiting":
                    case "connecting":
                    case "downloading":
                    case "paused":
                        break;
                    default:
                        continue;
                }

                // Reached only for the five active statuses listed above.
                downloadSplitInfo.updateStatus(DownloadConstants.DownloadSplitStatus.DOWNLOAD_DOWNLOADING);
                int progressStatus = DownloadConstants.ProgressStatus.translateSelfStatusToLocal(task.getStatus(), downloadSplitInfo.isFirstSplit());
                DesktopProgressManager.getManager().findOrCreate(downloadSplitInfo.info.appId)
                        .updateStatus(progressStatus);

            }
        }
    }

    /**
     * Wraps a caller's listener. System-engine rows are forwarded on the polling thread, while
     * SuperDownload callbacks are posted to the handler's looper.
     */
    public class DownloadListenerProxy implements DownloadSplitInfo.DownloadListener, RefreshListener {

        private DownloadSplitInfo.DownloadListener mListener;

        public DownloadListenerProxy(DownloadSplitInfo.DownloadListener listener) {
            mListener = listener;
        }

        @Override
        public void onRefresh(DownloadManagerInfo info) {
            mListener.onRefresh(info);
        }

        @Override
        public void onRefresh(ProgressInfo info) {
            // Posting moves SuperDownload's callback thread onto the handler's looper before the
            // wrapped listener runs.
            mHandler.post(() -> mListener.onRefresh(info));
        }
    }
}
