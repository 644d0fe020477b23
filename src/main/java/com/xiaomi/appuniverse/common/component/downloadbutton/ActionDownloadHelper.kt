/*
 * Drives one DownloadView from an AppInfo and reports download progress for it. rebind stores the
 * app and its RefInfo, subscribes to AppInfo changes and calls updateStatus. updateStatus picks a
 * bind method on the view from the app status and subscribes progress listeners for that package.
 * Progress callbacks from ProgressManager and DownloadProgressManager are passed through
 * MarketApp.runOnMainThread into onLocalProgressUpdate, and AppInfo changes lead back into rebind.
 * While installed-app data is still loading the view can stay hidden, and
 * onButtonInvisible/onButtonVisible keep a status snapshot for when the button returns to screen.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.app.Activity
import android.view.View
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants.ProgressStatus
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadProgressManager
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress
import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.receiver.MarketDownloadStatusReceiver
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.UserAgreement
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The view is fixed for the helper's lifetime, but appInfo changes on every rebind. Each listener
 * field is a single instance reused across binds, so the object passed to an add call is the same
 * one later passed to remove.
 */
class ActionDownloadHelper(view: DownloadView) {
    companion object {
        const val TAG: String = "ActionDownloadHelper"

        const val MAX_PROGRESS = 100f
        const val MIN_PROGRESS = 0f
    }

    private var actionArea: DownloadView = view
    var appInfo: AppInfo? = null
    /**
     * Snapshot written by onButtonInvisible. Null means there is no snapshot, or no app was bound,
     * and then onButtonVisible does nothing.
     */
    private var appStatusWhenInvisible: AppInfo.AppStatus? = null
    var refInfo: RefInfo? = null
    var helper: ActionContainerHelper? = null
    /**
     * The last status seen from either progress listener. It starts at -1 so that the first status
     * reported always counts as an increase in the toast check.
     */
    var progressStatus: Int = -1
    /**
     * Copied from the view config on each rebind. When true, updateStatus never hides the view to
     * wait for local installed-app data.
     */
    var dontCareLocalDataLoaded: Boolean = false


    /**
     * Both callbacks send the new AppInfo to onAppInfoUpdate on the main-thread runner. It is
     * added in rebind and onButtonVisible, and removed in removeListener.
     */
    private val updateListener = object : AppInfo.AppInfoUpdateListener {
        override fun onContentUpdate(newAppInfo: AppInfo) {
            MarketApp.runOnMainThread(object : Runnable {
                override fun run() {
                    onAppInfoUpdate(newAppInfo)
                }
            })
        }

        override fun onStatusUpdate(newAppInfo: AppInfo) {
            MarketApp.runOnMainThread(object : Runnable {
                override fun run() {
                    onAppInfoUpdate(newAppInfo)
                }
            })
        }
    }

    /**
     * Only forwards the progress to trackDownloadStatusEvent inside a GlobalScope coroutine.
     * refInfo and appInfo are read when the coroutine runs, not when the status arrived.
     */
    private val statusListenerV2 = object : MarketDownloadStatusReceiver.StatusListenerV2 {
        override fun notifyStatus(pkgName: String?, progress: Progress?) {
            GlobalScope.launch {
                DownloadProgressManager.manager.trackDownloadStatusEvent(refInfo, appInfo, progress!!)
            }
        }
    }

    /**
     * The check and progress callbacks only log. notifyStatus updates the view and progressStatus,
     * but unlike progressListener it never triggers the speed toast.
     */
    private val marketDownloadProgressListener = object : MarketDownloadStatusReceiver.StatusListener {
        override fun notifyCheckResult(pkgName: String?, resultStr: String?) {
            Log.i(TAG, "notifyCheckResult: pkgName: $pkgName, resultStr: $resultStr")
        }

        override fun notifyProgress(pkgName: String?, progress: Progress?) {
            Log.i(TAG, "notifyProgress: pkgName: $pkgName, progress: $progress")
        }

        override fun notifyStatus(pkgName: String?, progress: Progress?) {
            MarketApp.runOnMainThread(object : Runnable {
                override fun run() {
                    onLocalProgressUpdate(pkgName!!, progress!!)
                    progressStatus = progress.status
                }
            })
        }
    }

    /**
     * State changes are ignored. Only onProgressUpdate updates the view, and it is the one path
     * that can show the speed toast.
     */
    private val progressListener = object : ProgressManager.ProgressListener {
        override fun onStateUpdate(appId: String, newState: Int, oldState: Int) {
        }

        override fun onProgressUpdate(packageName: String, progress: Progress) {
            MarketApp.runOnMainThread(object : Runnable {
                override fun run() {
                    onLocalProgressUpdate(packageName, progress)
                    // show the speed toast when switching into the downloading status (3)
                    if (progress.status == 3
                            && progress.status > progressStatus) {
                        MarketApp.getInstance().tryShowDownloadSpeedToast()
                    }
                    // Recorded after the check so the comparison uses the previous status.
                    // Starting from -1, a first 3 shows the toast and a repeated 3 (3 > 3 is
                    // false) does not. A drop to a lower status followed by 3 shows it again.
                    progressStatus = progress.status
                }
            })
        }
    }

    /**
     * Registered by updateStatus while local installed-app data is not yet loaded.
     */
    private val localAppLoadListener = object : LocalAppManager.LocalAppLoadListener {
        override fun onLocalAppLoaded() {
            this@ActionDownloadHelper.onLocalAppLoaded()
        }
    }

    /**
     * Drops the update when the view's Activity is not active, or when newAppInfo does not equal
     * the bound app. It also needs a refInfo, because rebind re-registers every listener and
     * redraws the view.
     */
    internal fun onAppInfoUpdate(newAppInfo: AppInfo) {
        if (actionArea.context is Activity && !ActivityMonitor.isActive(actionArea.context)) return
        if (appInfo != newAppInfo) return
        refInfo?.let { rebind(newAppInfo, it) }
    }

    private fun onLocalAppLoaded() {
        // Visibility is set before updateStatus is called because updateStatus returns at once
        // unless the view is VISIBLE.
        actionArea.post(object : Runnable {
            override fun run() {
                actionArea.visibility = View.VISIBLE
                updateStatus(appInfo)
            }
        })
        // Removed straight away, so this listener runs only once per registration.
        LocalAppManager.getManager().removeLocalAppLoadListener(localAppLoadListener)
    }

    /**
     * Same Activity gate as onAppInfoUpdate, but the event is matched to the bound app by package
     * name. Statuses not listed below change nothing except the click listener.
     */
    internal fun onLocalProgressUpdate(packageName: String, progress: Progress) {
        if (actionArea.context is Activity && !ActivityMonitor.isActive(actionArea.context)) return
        if (appInfo?.packageName != packageName) return
        // Cleared on every event before the status check, so even an unlisted status leaves the
        // view without a click listener.
        actionArea.setOnClickListener(null)
        when (progress.status) {
            ProgressStatus.STATUS_WAITING, ProgressStatus.STATUS_PENDING -> {
                actionArea.updateProgressPending(appInfo, progress)
            }

            ProgressStatus.STATUS_PAUSED -> {
                actionArea.updateProgressPaused(appInfo, progress)
            }

            ProgressStatus.STATUS_CONNECTING -> {
                actionArea.updateProgressConnecting(appInfo, progress)
            }

            ProgressStatus.STATUS_DOWNLOADING -> {
                actionArea.updateProgressDownloading(appInfo, progress)
            }

            ProgressStatus.STATUS_VERIFYING -> {
                actionArea.updateProgressVerifying(appInfo, progress)
            }

            ProgressStatus.STATUS_INSTALLING -> {
                actionArea.updateProgressInstalling(appInfo, progress)
            }

            ProgressStatus.STATUS_WAITING_INSTALL -> {
                actionArea.updateProgressWaitingInstall(appInfo, progress)
            }

            ProgressStatus.STATUS_CANCEL -> {
                actionArea.updateProgressCancel(appInfo, progress)
            }
        }
    }

    /**
     * Detaches every listener from the bound app's package and does nothing when appInfo is null.
     * It must therefore run before appInfo is cleared.
     */
    private fun removeListener() {
        appInfo?.let {
            ProgressManager.removeProgressListener(it.packageName, progressListener)
            DownloadProgressManager.manager.removeProgressListener(it.packageName, marketDownloadProgressListener)
            // The package holds one status listener; it is dropped only when it is this helper's.
            if (DownloadProgressManager.sStatusListeners[it.packageName]?.get() === statusListenerV2) {
                DownloadProgressManager.manager.removeStatusListener(it.packageName)
            }
            it.removeUpdateListener(updateListener)
        }
    }

    /**
     * Only records the status. All listeners stay attached while the button is off screen.
     */
    fun onButtonInvisible() {
        appStatusWhenInvisible = appInfo?.status
    }

    fun onButtonVisible() {
        // Bails out with a debug log when there is no snapshot, when the container is detached, or
        // when the container's own visibility flag is not VISIBLE.
        if (appStatusWhenInvisible == null
                || !actionArea.actionContainer.isAttachedToWindow
                || !(actionArea.actionContainer.visibility == View.VISIBLE)
        ) {
            Log.d(
                "ActionContainer", appInfo?.displayName + "(" + appInfo?.packageName + ")" + " onButtonVisible " +
                        appStatusWhenInvisible + ", " +
                        "isAttachedToWindow: " + actionArea.actionContainer.isAttachedToWindow + ", " +
                        "isShown: " + (actionArea.actionContainer.visibility == View.VISIBLE)
            )
            return
        }
        appInfo?.let {
            if (appStatusWhenInvisible != it.status) {
                // status changed while invisible: refresh now
                onAppInfoUpdate(it)
            } else {
                // status unchanged: only register the listeners again
                it.addUpdateListener(updateListener, false)
                // An installed app gets only the update listener back, in line with the
                // STATUS_INSTALLED branch of updateStatus, which subscribes no progress listener.
                if (it.status != AppInfo.AppStatus.STATUS_INSTALLED) {
                    ProgressManager.addProgressListener(it.packageName, progressListener)
                    DownloadProgressManager.manager.addProgressListener(it.packageName, marketDownloadProgressListener)
                    DownloadProgressManager.manager.addStatusListener(it.packageName, statusListenerV2)
                }
            }
        }

    }

    /**
     * unbind runs first so that removeListener still sees the previous app's package. The view
     * config and helper are then refreshed, and updateStatus is given the parameter, not the
     * field.
     */
    fun rebind(appInfo: AppInfo?, refInfo: RefInfo?) {
        unbind()
        this.appInfo = appInfo
        this.refInfo = refInfo
        dontCareLocalDataLoaded = actionArea.baseViewConfig.dontCareLocalDataLoaded
        helper = actionArea.helper
        if (helper != null) {
            helper?.bind(appInfo, refInfo)
        }
        this.appInfo?.addUpdateListener(updateListener, false)
        updateStatus(appInfo)
    }

    /**
     * appInfo is nulled only after removeListener has used it, and refInfo is kept.
     */
    fun unbind() {
        actionArea.setOnClickListener(null)
        removeListener()
        appInfo = null
    }

    fun updateStatus(appInfo: AppInfo?) {
        // A view left GONE while waiting for local data is ignored here until onLocalAppLoaded
        // makes it visible.
        if (actionArea.visibility != View.VISIBLE) return

        actionArea.resetInstalledStatus()
        val localAppManager = LocalAppManager.getManager()
        if (!dontCareLocalDataLoaded) {
            // The view is hidden only when the data is unloaded and network use is allowed. The
            // bind below still runs, so the view is prepared while hidden.
            if (!localAppManager.isLocalInstalledLoaded && UserAgreement.allowConnectNetwork()) {
                actionArea.visibility = View.GONE
                localAppManager.addLocalAppLoadListener(localAppLoadListener)
            } else if (actionArea.visibility == View.GONE) {
                actionArea.visibility = View.VISIBLE
            }
        }

        // With no app, only the default binding is applied and no listener is added.
        if (appInfo == null) {
            actionArea.bindDefault(appInfo)
            actionArea.onBtnStatusChange()
            return
        }

        when (appInfo.status) {
            AppInfo.AppStatus.STATUS_NORMAL -> {
                actionArea.bindNormal(appInfo)
                DownloadProgressManager.manager.addProgressListener(appInfo.packageName, marketDownloadProgressListener)
                DownloadProgressManager.manager.addStatusListener(appInfo.packageName, statusListenerV2)
                ProgressManager.addProgressListener(appInfo.packageName, progressListener)
                actionArea.onBtnStatusChange()
            }

            AppInfo.AppStatus.STATUS_INSTALL_IMMEDIATELY -> {
                actionArea.bindInstallImmediately(appInfo)
                DownloadProgressManager.manager.addProgressListener(appInfo.packageName, marketDownloadProgressListener)
                DownloadProgressManager.manager.addStatusListener(appInfo.packageName, statusListenerV2)
                ProgressManager.addProgressListener(appInfo.packageName, progressListener)
                actionArea.onBtnStatusChange()
            }

            // Unlike the other branches, this one calls no bind method on the view. It only forces
            // the view visible and subscribes.
            AppInfo.AppStatus.STATUS_INSTALLING -> {
                actionArea.visibility = View.VISIBLE
                ProgressManager.addProgressListener(appInfo.packageName, progressListener)
                DownloadProgressManager.manager.addProgressListener(appInfo.packageName, marketDownloadProgressListener)
                DownloadProgressManager.manager.addStatusListener(appInfo.packageName, statusListenerV2)
                actionArea.onBtnStatusChange()
            }

            AppInfo.AppStatus.STATUS_INSTALLED -> {
                // 已安装/更新状态
                val localAppInfo = localAppManager.getLocalAppInfo(appInfo.packageName, false)
                if (localAppInfo == null) {
                    Log.e(
                        TAG,
                        "status error for app " + appInfo.packageName + " : local app does not exists, but status " +
                                "is STATUS_INSTAILLED"
                    )
                } else if (localAppInfo.versionCode < appInfo.versionCode
                        && actionArea.baseViewConfig.showUpdate) {
                    actionArea.bindUpdate(appInfo)
                } else {
                    actionArea.bindInstalled(appInfo)
                    actionArea.visibility = View.VISIBLE
                }
                // Only the two progress listeners are dropped here. The status listener and the
                // AppInfo update listener stay until removeListener runs.
                DownloadProgressManager.manager.removeProgressListener(appInfo.packageName, marketDownloadProgressListener)
                ProgressManager.removeProgressListener(appInfo.packageName, progressListener)
                actionArea.onBtnStatusChange()
            }

            else -> {
                // 缺省状态
                actionArea.bindDefault(appInfo)
                // 因为之前可能是下载中状态, 所以这里也要add一下, 确保下载中|下载完成|安装中|安装完成状态下的进度回调会执行
                ProgressManager.addProgressListener(appInfo.packageName, progressListener)
                DownloadProgressManager.manager.addProgressListener(appInfo.packageName, marketDownloadProgressListener)
                DownloadProgressManager.manager.addStatusListener(appInfo.packageName, statusListenerV2)
                actionArea.onBtnStatusChange()
            }
        }
    }

}
