/*
 * Connects a CloudGameDownloadPluginView to the download and install events of one app. rebind
 * stores the app and registers three listeners. Each listener checks the app, then posts its
 * update to the main thread, where the view is told about progress, success (launch the game) or
 * failure. pauseAll pauses the other active downloads and remembers them, and resumeAll restarts
 * them once the app's task succeeds. unbind clears the app, so later callbacks stop reaching the
 * view.
 */
package com.xiaomi.appuniverse.ui.cloudgame

import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants.DownloadInstallStatus
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants.ProgressStatus
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadProgressManager
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress
import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.receiver.MarketDownloadStatusReceiver
import com.xiaomi.appuniverse.ui.cloudgame.view.CloudGameDownloadPluginView
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils

/**
 * to control progress
 */
class CloudGameInstallProgressController(view: CloudGameDownloadPluginView?) {

    private var mDownLoadView: CloudGameDownloadPluginView? = view
    /**
     * Holds only the downloads that the latest pauseAll call paused, so resumeAll restarts those
     * and no others.
     */
    private val pausedDownloadInfos: MutableList<DownloadInstallInfo?> = ArrayList()
    private var appInfo: AppInfo? = null
    private var refInfo: RefInfo? = null

    companion object {
        private const val TAG = "CGInstallProgressController"
    }

    private val mProgressListener: ProgressManager.ProgressListener =
        object : ProgressManager.ProgressListener {
            override fun onProgressUpdate(packageName: String, progress: Progress) {
                ThreadUtils.runOnMainThread {
                    // Drops updates for other packages, and any update that arrives after unbind
                    // has cleared appInfo.
                    if (appInfo == null || !TextUtils.equals(packageName, appInfo?.packageName)) {
                        return@runOnMainThread
                    }

                    mDownLoadView?.onProgressUpdate(progress)
                }
            }

            override fun onStateUpdate(packageName: String?, newState: Int, oldState: Int) {
                Log.d(TAG, "ProgressListener onStateUpdate")
            }
        }

    /**
     * Receives status changes from DownloadProgressManager and forwards them to the view on the
     * main thread.
     */
    private val mDownloadProgressListener: MarketDownloadStatusReceiver.StatusListener =
        object : MarketDownloadStatusReceiver.StatusListener {
            override fun notifyCheckResult(pkgName: String?, resultStr: String?) {
                Log.d(TAG, "StatusListener notifyCheckResult")
            }

            override fun notifyProgress(pkgName: String?, progress: Progress?) {
                Log.d(TAG, "StatusListener notifyProgress")
            }

            override fun notifyStatus(pkgName: String?, progress: Progress?) {
                progress ?: return
                ThreadUtils.runOnMainThread {
                    if (appInfo != null) {
                        mDownLoadView?.onProgressUpdate(progress)
                    }

                    // A success status launches the game and records an install-success event. A
                    // failed status reaches the view only when pkgName matches the bound app.
                    if (progress.status == ProgressStatus.STATUS_SUCCESS) {
                        mDownLoadView?.launchGame()
                        DownloadButtonTrackUtils.DownloadTrack.trackDownloadByOneTrack(
                            refInfo,
                            appInfo,
                            "APP_INSTALL_SUCCESS"
                        )
                    } else if (progress.status == ProgressStatus.STATUS_FAILED) {
                        if (appInfo != null &&
                            TextUtils.equals(
                                pkgName,
                                appInfo?.packageName
                            )
                        ) {
                            mDownLoadView?.pluginInstallFail()
                        }
                    }
                }
            }
        }

    /**
     * Watches tasks from DownloadInstallManager. Only failure and success change anything; the
     * other callbacks just log.
     */
    private val mTaskListener: DownloadInstallManager.TaskListener =
        object : DownloadInstallManager.TaskListener {
            override fun onPause(packageName: String?) {
                Log.d(TAG, "TaskListener onPause")
            }

            override fun onResume(packageName: String?) {
                Log.d(TAG, "TaskListener onResume")
            }

            override fun onTaskFail(packageName: String?, error: Int) {
                Log.d(TAG, "TaskListener onTaskFail")
                // The task is removed on the callback's own thread, before the failure is posted
                // to the view.
                if (appInfo != null && TextUtils.equals(packageName, appInfo?.packageName)) {
                    removePluginTask()
                }
                ThreadUtils.runOnMainThread {
                    if (appInfo != null &&
                        TextUtils.equals(
                            packageName,
                            appInfo?.packageName
                        )
                    ) {
                        mDownLoadView?.pluginInstallFail()
                    }
                }
            }

            override fun onTaskStart(packageName: String?) {
                Log.i(TAG, "TaskListener onTaskStart")
            }

            override fun onTaskSuccess(packageName: String?) {
                Log.d(TAG, "TaskListener  onTaskSuccess pkgName: $packageName  status: " + appInfo?.status)
                ThreadUtils.runOnMainThread {
                    if (appInfo == null || !TextUtils.equals(packageName, appInfo?.packageName)) {
                        return@runOnMainThread
                    }
                    // Other downloads are resumed before the game launches, undoing what pauseAll
                    // did.
                    resumeAll()
                    mDownLoadView?.launchGame()
                }
            }
        }

    /**
     * Listeners are registered only for a non-null app. With null, the previous appInfo is kept,
     * while refInfo is always replaced.
     */
    fun rebind(appInfo: AppInfo?, refInfo: RefInfo) {
        if (appInfo != null) {
            this.appInfo = appInfo
            ProgressManager.addProgressListener(
                appInfo.packageName,
                mProgressListener
            )
            DownloadProgressManager.manager.addProgressListener(
                appInfo.packageName, mDownloadProgressListener
            )
            DownloadInstallManager.getManager().addTaskListener(mTaskListener)
        }
        this.refInfo = refInfo
    }

    /**
     * appInfo is set to null so that in-flight callbacks fail their checks.
     */
    fun unbind() {
        if (appInfo != null) {
            ProgressManager.removeProgressListener(
                appInfo?.packageName,
                mProgressListener
            )
            DownloadProgressManager.manager.removeProgressListener(
                appInfo?.packageName, mDownloadProgressListener
            )
            appInfo = null
        }
        // The task listener is removed even when no app is bound, because it was added without a
        // package key.
        DownloadInstallManager.getManager().removeTaskListener(mTaskListener)
    }


    // states that count as waiting or still downloading
    private fun isWaitingOrDownloading(info: DownloadInstallInfo): Boolean {
        val state: Int = info.state
        // The downloading state counts only if the task isn't paused and bytes remain, e.g. 40 of
        // 100.
        return state == DownloadInstallStatus.DOWNLOAD_PREPARE || state == DownloadInstallStatus.DOWNLOAD_WAITING_PROGRESS
                || state == DownloadInstallStatus.DOWNLOAD_CONNECTING || (!info.isPaused
                && state == DownloadInstallStatus.DOWNLOAD_DOWNLOADING && info.currBytes != info.totalBytes)
    }

    /**
     * For example, take A downloading 40 of 100 bytes, B preparing, and C downloading 100 of 100.
     * A and B are paused and remembered, and C is left alone.
     */
    fun pauseAll() {
        val infos = DownloadInstallInfo.getAll()
        if (infos.isEmpty()) {
            return
        }
        // Drops the list from any earlier call, so only the downloads paused now are restored
        // later.
        if (!pausedDownloadInfos.isNullOrEmpty()) {
            pausedDownloadInfos.clear()
        }
        for (info in infos) {
            // Null entries are skipped, and so is the package "com.cloudgame.plugin.mi", which
            // keeps running.
            if (null == info || info.packageName == "com.cloudgame.plugin.mi") {
                continue
            }
            if (isWaitingOrDownloading(info)) {
                pausedDownloadInfos.add(info)
                // The info object is stored before pausing, and resumeAll later uses its
                // packageName.
                DownloadInstallManager.getManager().pauseAndTrackDownload(info)
            }
        }
    }

    fun pausePluginDownload() {
        appInfo?.let {
            DownloadInstallManager.getManager().pause(it.packageName)
        }
    }

    fun resumePluginDownload() {
        appInfo?.let {
            DownloadInstallManager.getManager().resume(it.packageName)
        }
    }

    /**
     * Does nothing when no app is bound, when the app has no download record, or when canDelete
     * refuses.
     */
    fun removePluginTask() {
        appInfo?.let { appInfo ->
            val info: DownloadInstallInfo? = DownloadInstallInfo.get(appInfo.packageName)
            if (null == info || !info.canDelete()) {
                return
            }
            // A task that is still processing is cancelled. Otherwise its failed record is
            // removed.
            if (TaskManager.get().isProcessing(info.packageName)) {
                DownloadInstallManager.getManager()
                    .cancel(info.packageName, 1)
            } else {
                DownloadInstallManager.getManager().removeFailedTask(info)
            }
        }

    }

    /**
     * Called from onTaskSuccess after the bound app's task succeeds. It returns at once when
     * nothing was paused.
     */
    fun resumeAll() {
        if (pausedDownloadInfos.isNullOrEmpty()) {
            return
        }
        for (info in pausedDownloadInfos) {
            // Entries are never null, because pauseAll skips null infos before adding.
            DownloadInstallManager.getManager().resume(info!!.packageName)
        }
        // Clearing the list makes a second call do nothing until pauseAll runs again.
        pausedDownloadInfos.clear()
    }
}
