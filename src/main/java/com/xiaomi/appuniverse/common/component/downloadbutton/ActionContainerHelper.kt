/*
 * Turns taps on an app's action button into download, retry, pause, resume, launch, subscribe and
 * game-launch work, and records tracking parameters on the bound RefInfo for each action. A caller
 * binds an AppInfo, a RefInfo and optionally a BaseAppDataBean, then attaches the ready-made click
 * listeners, which all read those fields at click time. Client.useSelfDownload() decides whether a
 * download is handled in-process through InstallChecker or handed to the market app by deep link.
 * Optional hook listeners run before and after the core action so the owning view can update
 * itself. An AtomicBoolean is shared by the subscribe and unsubscribe paths so that only one
 * request is in flight at a time.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager
import com.xiaomi.appuniverse.business_core.downloadinstall.data.BaseDownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat
import com.xiaomi.appuniverse.common.component.componentbeans.BaseAppDataBean
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.MarketSdkManager
import com.xiaomi.appuniverse.common.utils.OnUnsubscribeConfirmListener
import com.xiaomi.appuniverse.common.utils.RequestSubscribeCallback
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager
import com.xiaomi.appuniverse.common.utils.getSubscribeStateWithBetaTest
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.DownloadInstallResultItem
import com.xiaomi.appuniverse.model.MarketDownloadRecord
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.service.AppActiveStatService
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.InstallChecker
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameLaunchManager
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DirectMailStatus
import com.xiaomi.appuniverse.util.FileUtils
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.JumpMarketDpUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.util.ViewUtils
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the bound app state and the hooks; nothing is copied, so every listener sees whatever was
 * bound most recently.
 */
class ActionContainerHelper(context: Context) {
    var context: Context = context
    var appInfo: AppInfo? = null
    var refInfo: RefInfo? = null
    var baseAppDataBean: BaseAppDataBean? = null
    /**
     * One shared launch listener per helper; its cached intent and last result live on this
     * instance across clicks.
     */
    var launchClickListener: LaunchClickListener = LaunchClickListener()
    /**
     * Told the launch outcome after each launch attempt, whether or not the start succeeded.
     */
    var launchWrappedListener: LaunchListener? = null
    var quickArrangeListener: View.OnClickListener? = null
    var beforeArrangeListener: View.OnClickListener? = null
    var afterArrangeListener: View.OnClickListener? = null
    /**
     * Checked first on a launch click; returning true consumes the click before any tracking or
     * intent lookup.
     */
    var handleLaunchListener: (() -> Boolean)? = null
    var startDownloadTrackAnimatorListener: View.OnClickListener? = null
    var pauseButtonListener: View.OnClickListener? = null
    var resumeButtonListener: View.OnClickListener? = null
    /**
     * Its shouldInterrupt result only controls whether the launch-failed toast is shown.
     */
    var beforeLaunchListener: PreHandleLaunchListener? = null
    /**
     * Receives success and error results of subscribe and unsubscribe requests.
     */
    var subscribeCallback: SubscribeCallback? = null
    /**
     * True while a subscribe or unsubscribe is in progress; because both paths share it, one
     * blocks the other until its callback resets it.
     */
    var handleSubscribe: AtomicBoolean = AtomicBoolean(false)

    /**
     * Leaves baseAppDataBean as it was, so a bean from an earlier three-argument bind stays in use
     * for the game listeners.
     */
    fun bind(appInfo: AppInfo?, refInfo: RefInfo?) {
        this.appInfo = appInfo
        this.refInfo = refInfo
    }

    /**
     * Needed before the quick-game and cloud-game listeners do anything, since both return
     * silently when the bean is null.
     */
    fun bind(appInfo: AppInfo?, refInfo: RefInfo?, baseAppDataBean: BaseAppDataBean?) {
        this.appInfo = appInfo
        this.refInfo = refInfo
        this.baseAppDataBean = baseAppDataBean
    }

    /**
     * Primary download button action; it reads appInfo at click time, so a later bind changes what
     * is downloaded.
     */
    var appArrangeClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // In-process downloading goes through the full hook sequence; otherwise the market app
            // handles it and no hooks run.
            if (Client.useSelfDownload()) {
                handleDownload(v, false)
            } else {
                handleDownloadV2(appInfo)
            }
        }
    }

    /**
     * Used once a download has finished but installation was held back; it confirms the install
     * and pushes the task to run now.
     */
    var appArrangeClickAfterDownloadSuccess: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            val info = DownloadInstallInfo.get(appInfo?.packageName)
            // Without a task record for the package the click does nothing.
            if (info != null) {
                // The confirm flag goes on the task's own RefInfo, which is the one the scheduler
                // reads.
                info.refInfo?.setInstallImmediatelyConfirm(true)
                DownloadUtils.Logger.i(
                    TAG, "restart delayed install app " + info.displayName + "/" + info
                        .packageName
                )
                // -9: back to the delayed state so the task is scheduled again
                info.updateStatus(-9)
                TaskManager.get().tryScheduleImmidately(info)
                DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(info.refInfo)
            }
        }
    }

    /**
     * Retries a failed or stuck task with a copy of the bound RefInfo marked as a user retry,
     * framed by the arrange hooks.
     */
    var retryClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Runs before the retry even if the clone below fails.
            if (beforeArrangeListener != null) {
                beforeArrangeListener!!.onClick(v)
            }
            try {
                // The retry-only params isUserRetry and errorCode are written to the clone, not to
                // the bound refInfo.
                val retryInfo = refInfo?.clone()
                retryInfo?.addExtraParam("isUserRetry", "1")
                val info = DownloadInstallInfo.get(appInfo?.packageName)
                // The error code is attached only when the existing task is in DOWNLOAD_FAILED;
                // e.g. a task with errorCode 12 adds errorCode "12".
                if (info != null && info.state == DownloadConstants.DownloadInstallStatus.DOWNLOAD_FAILED && retryInfo != null) {
                    retryInfo.addExtraParam("errorCode", info.errorCode.toString())
                }
                // This control param is set on the bound refInfo, after the clone was made.
                refInfo?.addControlParam("marketClientControlParam_need_security_check", true)
                InstallChecker.checkAndInstall(
                    appInfo, retryInfo,
                    ViewUtils.findUIContext(v)
                )
            } catch (ex: CloneNotSupportedException) {
                // A failed clone skips the install attempt, but the after hook and the retry
                // tracking below still run.
                ex.printStackTrace()
            }
            if (afterArrangeListener != null) {
                afterArrangeListener!!.onClick(v)
            }
            // Tracked after the install attempt, so the event reflects the click even when nothing
            // was rescheduled.
            DownloadButtonTrackUtils.DownloadTrack.trackEvent(
                appInfo,
                refInfo,
                "COUNT_ONLY_CLICK",
                "downloadButtonRetry",
                "APP_DOWNLOAD_RETRY"
            )
            DownloadButtonTrackUtils.DownloadTrack.trackDownloadByOneTrack(
                refInfo, appInfo,
                "APP_DOWNLOAD_RETRY"
            )
            DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(refInfo)
        }
    }

    /**
     * Pauses the package's download; in market mode the market must accept the pause first.
     */
    var pauseClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // In market mode the record, its deep link and a successful market pause are all
            // required; any missing one stops the click silently.
            if (!Client.useSelfDownload()) {
                val downloadRecord: MarketDownloadRecord =
                    MarketDownloadRecord.get(appInfo?.packageName) ?: return
                val dp = downloadRecord.getMarketDownloadDp() ?: return
                val sdkManager = MarketSdkManager(AppGlobals.getContext())
                if (!sdkManager.pauseByFloatCard(dp)) {
                    return
                }
            }
            // Even after a market pause succeeded, nothing is done locally or tracked when pause
            // and resume are not supported.
            if (!DownloadManagerCompat.isPauseAndResumeSupported()) {
                return
            }
            // The local pause comes before the hook, so the hook sees the paused state.
            DownloadInstallManager.getManager().pause(appInfo?.packageName)
            if (pauseButtonListener != null) {
                pauseButtonListener!!.onClick(v)
            }
            if (refInfo != null) {
                refInfo!!.addSourceOneTrackParams(
                    "button_word",
                    OneTrackAnalyticUtils.getButtonWord(appInfo?.packageName)
                )
            }
            // Two events with different types are sent for one click: a count-only event and a
            // regular click event.
            DownloadButtonTrackUtils.DownloadTrack.trackEvent(
                appInfo,
                refInfo,
                "COUNT_ONLY_CLICK",
                "downloadButtonPause",
                "APP_DOWNLOAD_PAUSE"
            )
            DownloadButtonTrackUtils.DownloadTrack.trackEvent(
                appInfo,
                refInfo,
                "CLICK",
                "downloadButtonPause",
                "APP_DOWNLOAD_PAUSE"
            )
            DownloadButtonTrackUtils.DownloadTrack.trackDownloadByOneTrack(
                refInfo, appInfo,
                "APP_DOWNLOAD_PAUSE"
            )
            DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(refInfo)
        }
    }

    /**
     * Mirrors the pause listener, with resume-specific tracking params written into the task
     * before resuming.
     */
    var resumeClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Same gates as pausing: market record, deep link and a successful market resume.
            if (!Client.useSelfDownload()) {
                val downloadRecord = MarketDownloadRecord.get(appInfo?.packageName) ?: return
                val dp = downloadRecord.getMarketDownloadDp() ?: return
                val sdkManager = MarketSdkManager(AppGlobals.getContext())
                if (!sdkManager.resumeByFloatCard(dp)) {
                    return
                }
            }
            if (!DownloadManagerCompat.isPauseAndResumeSupported()) {
                return
            }
            // Must run before checkAndResume so the task's RefInfo already carries resumeRef and
            // any new ex value when the download restarts.
            handleResumeTrackParams()
            // The local resume is routed through InstallChecker rather than called on
            // DownloadInstallManager directly as the pause is.
            InstallChecker.checkAndResume(appInfo?.packageName)
            if (resumeButtonListener != null) {
                resumeButtonListener!!.onClick(v)
            }
            if (refInfo != null) {
                refInfo!!.addSourceOneTrackParams(
                    "button_word",
                    OneTrackAnalyticUtils.getButtonWord(appInfo?.packageName)
                )
            }
            DownloadButtonTrackUtils.DownloadTrack.trackEvent(
                appInfo,
                refInfo,
                "COUNT_ONLY_CLICK",
                "downloadButtonResume",
                "APP_DOWNLOAD_RESUME"
            )
            DownloadButtonTrackUtils.DownloadTrack.trackEvent(
                appInfo,
                refInfo,
                "CLICK",
                "downloadButtonResume",
                "APP_DOWNLOAD_RESUME"
            )
            DownloadButtonTrackUtils.DownloadTrack.trackDownloadByOneTrack(
                refInfo, appInfo,
                "APP_DOWNLOAD_RESUME"
            )
            DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(refInfo)
        }
    }

    /**
     * Opens a quick game described by the bound bean; the quick-arrange hook runs first, even when
     * no bean is bound.
     */
    val quickGameClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (quickArrangeListener != null) {
                quickArrangeListener!!.onClick(v)
            }
            try {
                // With no bean nothing is opened or tracked.
                if (baseAppDataBean != null) {
                    // The bean is serialized to a JSON string and parsed back into a JSONObject; a
                    // JSONException skips the open and the tracking.
                    JumpUtils.openQuickGame(
                        this@ActionContainerHelper.context,
                        JSONObject(JSONParser.get().objectToJSON(baseAppDataBean)),
                        refInfo
                    )
                    if (refInfo != null) {
                        // The button word is looked up from the refInfo's packageName extra, not
                        // from appInfo.
                        refInfo!!.addLocalOneTrackParams(
                            "button_word",
                            OneTrackAnalyticUtils.getButtonWord(refInfo!!.getExtraParam("packageName"))
                        )
                        DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(refInfo)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Starts a cloud game from a small JSON built from the bound bean; does nothing without a
     * bean.
     */
    val cloudGameClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (baseAppDataBean != null) {
                val game = JSONObject()
                game.put("appId", baseAppDataBean!!.appId)
                game.put("displayName", baseAppDataBean!!.displayName)
                game.put("appChannel", baseAppDataBean!!.apkChannel)
                game.put("packageName", baseAppDataBean!!.packageName)
                // The icon URL is built from the bean's thumbnail and icon through
                // UriUtils.getImageUrl.
                game.put(
                    "appIconUrl",
                    UriUtils.getImageUrl(
                        baseAppDataBean!!.thumbnail,
                        baseAppDataBean!!.icon,
                        -1,
                        -1,
                        80
                    )
                )
                if (refInfo != null) {
                    refInfo!!.addLocalOneTrackParams(
                        "button_word",
                        OneTrackAnalyticUtils.getButtonWord(refInfo!!.getExtraParam("packageName"))
                    )
                }
                // Only local button_word params are added here; no click event is sent from this
                // listener.
                CloudGameLaunchManager.Instance
                    .launchCloudGame(this@ActionContainerHelper.context, game, refInfo)
            }
        }
    }

    /**
     * Fixed order: before hook, animator hook, the download itself, then the after hook, so views
     * can prepare and then react.
     */
    fun handleDownload(view: View, autoDownload: Boolean) {
        if (beforeArrangeListener != null) {
            beforeArrangeListener!!.onClick(view)
        }
        if (startDownloadTrackAnimatorListener != null) {
            startDownloadTrackAnimatorListener!!.onClick(view)
        }
        // Delegates to the companion, which needs a UIContext found from the view rather than the
        // view itself.
        handleDownload(
            ViewUtils.findUIContext(view), appInfo, refInfo,
            autoDownload
        )
        if (afterArrangeListener != null) {
            afterArrangeListener!!.onClick(view)
        }
    }

    /**
     * Same path as a tap but flagged automatic, which changes tracking and turns off the security
     * check.
     */
    fun handleAutoDownload(view: View) {
        handleDownload(view, true)
    }

    /**
     * Automatic subscribe skips the child-restriction toast and the click tracking.
     */
    fun handleAutoSubscribe() {
        handleSubscribe(true)
    }

    /**
     * Both subscribe listeners funnel into handleSubscribe, so the in-flight flag guards them
     * together.
     */
    var subscribeClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            handleSubscribe(false)
        }
    }

    var unsubscribeClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            handleUnsubscribe()
        }
    }

    /**
     * Market-app download path: resumes a paused market download or opens the market deep link.
     */
    private fun handleDownloadV2(appInfo: AppInfo?) {
        if (appInfo == null) {
            return
        }
        // With a record, the click either resumes or reopens the market and then returns without
        // the start tracking below.
        val record = MarketDownloadRecord.get(appInfo.packageName)
        if (record != null) {
            // 4: paused in the market, resume it there when asked to
            if (record.downloadStatus == 4 &&
                record.needResumeDownload
            ) {
                val sdkManager = MarketSdkManager(AppGlobals.getContext())
                sdkManager.resumeByFloatCard(record.marketDownloadDp)
                record.needResumeDownload = false
            } else {
                // Also taken when the record is paused but needResumeDownload is false.
                JumpMarketDpUtil.handleOpenMarketDp(appInfo, 5)
            }
            return
        }
        // Only the no-record case records a button click and a download start.
        JumpMarketDpUtil.handleOpenMarketDp(appInfo, 5)
        handleInstallTrack(refInfo, appInfo)
    }

    /**
     * Click tracking runs before the start event so the click's params are on refInfo when the
     * start is recorded.
     */
    private fun handleInstallTrack(refInfo: RefInfo?, appInfo: AppInfo?) {
        trackBtnClick(refInfo, appInfo)
        trackDownloadStart(refInfo, appInfo)
    }

    /**
     * 处理续传相关的参数
     * */
    private fun handleResumeTrackParams() {
        // The task is looked up with the false flag; without a task nothing is changed.
        val info: BaseDownloadInstallInfo? = DownloadInstallInfo.get(appInfo?.packageName, false)
        if (info != null) {
            // The first branch handles a resume from the bound refInfo when it was not marked as
            // coming from the download list.
            if (refInfo != null && !refInfo!!.getControlParamAsBoolean("marketClientControlParam_resume_from_download_list_item")
            ) {
                refInfo?.let {
                    // With no ex on the bound refInfo this returns from the whole method, so
                    // resumeRef is not written either.
                    val ex = it.getExtraParam("ex") ?: return
                    if (ex != info.refInfo.getExtraParam("ex")) {
                        info.refInfo.addAdEx(ex)
                        info.refInfo.addExtraParam("exChanged", true)
                    }
                    // resumeRef records where the resume came from, using the bound refInfo's
                    // downloadRef.
                    info.refInfo.addExtraParam("resumeRef", refInfo?.downloadRef)
                }
            } else {
                // 统一下载列表恢复类型为 downloadqueue
                info.refInfo.addExtraParam("resumeRef", "downloadqueue")
            }
        }
    }

    /**
     * Subscribes to the bound app; every exit path resets handleSubscribe to false, either
     * directly or from the request callbacks.
     */
    private fun handleSubscribe(autoSubscribe: Boolean) {
        // getAndSet(true) returns the previous value, so a second tap while a request runs returns
        // here; e.g. two fast taps send one request.
        if (handleSubscribe.getAndSet(true)) {
            return
        }
        // An already subscribed app only broadcasts the subscribed status and releases the flag.
        if (appInfo != null &&
            appInfo!!.getSubscribeStateWithBetaTest() ==
            AppInfo.AppSubscribeState.SUBSCRIBED.state
        ) {
            Log.i(TAG, "App has been subscribed")
            subscribeStatusFeedBack(DirectMailStatus.STATUS_SUBSCRIBED)
            handleSubscribe.set(false)
            return
        }
        // A non-BaseActivity context passes null as the activity to the subscribe manager.
        val activity = if (context is BaseActivity) context as BaseActivity else null
        OneTrackAnalyticUtils.addAssetListParams(refInfo)
        // The child-restriction toast only blocks manual subscribes; automatic ones continue to
        // the request.
        if (appInfo?.isForbidDownloadOnChild() == true && !autoSubscribe) {
            MarketApp.showToast(
                AppGlobals.getString(R.string.toast_child_forbid_download),
                Toast.LENGTH_LONG
            )
            refInfo?.addLocalOneTrackParams(
                "button_word",
                OneTrackAnalyticUtils.getButtonWord(appInfo?.packageName)
            )
            DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(refInfo)
            handleSubscribe.set(false)
            return
        }
        // appInfo and refInfo must be bound here; both are asserted non-null.
        SubscribeAppManager.manager.subscribe(
            activity, appInfo!!, refInfo!!,
            autoSubscribe, object : RequestSubscribeCallback() {
                // Success adds the auto_subscribe message for automatic requests, notifies the
                // callback, broadcasts the status and releases the flag.
                override fun onSuccess() {
                    if (autoSubscribe) {
                        refInfo?.addLocalOneTrackParams("message", "auto_subscribe")
                    }
                    subscribeCallback?.handleSubScribeSuccess()
                    subscribeStatusFeedBack(DirectMailStatus.STATUS_SUBSCRIBE_SUCCESS)
                    handleSubscribe.set(false)
                }

                // Failures broadcast STATUS_SUBSCRIBE_FAILED and release the flag so the button
                // can be tapped again.
                override fun onError(errorCode: Int) {
                    subscribeCallback?.handleSubScribeError(errorCode)
                    subscribeStatusFeedBack(DirectMailStatus.STATUS_SUBSCRIBE_FAILED)
                    handleSubscribe.set(false)
                }
            }
        )
        // Click tracking happens right after the request is issued, not after it completes.
        if (!autoSubscribe) {
            refInfo?.addLocalOneTrackParams(
                "button_word",
                OneTrackAnalyticUtils.getButtonWord(appInfo?.packageName)
            )
            DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(refInfo)
        }
    }

    /**
     * Guards with the same flag as subscribe; with an activity a confirm dialog decides, otherwise
     * unsubscribing starts directly.
     */
    private fun handleUnsubscribe() {
        if (handleSubscribe.getAndSet(true)) {
            return
        }
        // The confirm dialog is only shown when the context is a BaseActivity.
        val activity = if (context is BaseActivity) context as BaseActivity else null
        if (activity != null) {
            // Cancel and negative release the flag; positive keeps it held until the unsubscribe
            // request calls back.
            SubscribeAppManager.manager.showUnsubscribeConfirmDialog(
                activity, appInfo!!, refInfo!!, object : OnUnsubscribeConfirmListener {
                    override fun onCancel() {
                        handleSubscribe.set(false)
                    }

                    override fun onPositive() {
                        unsubscribe(activity)
                    }

                    override fun onNegative() {
                        handleSubscribe.set(false)
                    }
                }
            )
        } else {
            // Without an activity there is no confirmation step.
            unsubscribe(null)
        }
        refInfo?.addLocalOneTrackParams(
            "button_word",
            OneTrackAnalyticUtils.getButtonWord(appInfo?.packageName)
        )
        DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(refInfo)
    }

    /**
     * Both callbacks release the flag; only success broadcasts STATUS_CANCEL_SUBSCRIBE, errors
     * send no status.
     */
    private fun unsubscribe(activity: BaseActivity?) {
        SubscribeAppManager.manager.unsubscribe(
            activity, appInfo!!,
            refInfo!!, object : RequestSubscribeCallback() {
                override fun onSuccess() {
                    subscribeCallback?.handleUnsubscribeSuccess()
                    subscribeStatusFeedBack(DirectMailStatus.STATUS_CANCEL_SUBSCRIBE)
                    handleSubscribe.set(false)
                }

                override fun onError(errorCode: Int) {
                    subscribeCallback?.handleUnsubscribeError(errorCode)
                    handleSubscribe.set(false)
                }
            }
        )
    }

    /**
     * Broadcasts a status for the bound package together with the refInfo's calling package and
     * whether posting back is allowed.
     */
    private fun subscribeStatusFeedBack(subscribeState: Int) {
        DirectMailStatus.sendStatusBroadcast(
            subscribeState,
            refInfo?.getCallingPackage(), appInfo?.packageName, DirectMailStatus.canPostBack(refInfo)
        )
    }

    /**
     * Prepares refInfo the way the in-process download path does, always as a manual click with
     * the security check on, then sends the click event.
     */
    private fun trackBtnClick(refInfo: RefInfo?, appInfo: AppInfo?) {
        refInfo?.addTransmitParam("auto_download", false)
        OneTrackAnalyticUtils.addAssetListParams(refInfo)
        if (appInfo != null && refInfo != null) {
            val buttonWord = OneTrackAnalyticUtils.getButtonWord(appInfo.packageName)
            // When the small APK is forced the word gets a suffix; e.g. "install" becomes
            // "install_mini", while an empty word stays empty.
            refInfo.addLocalOneTrackParams(
                "button_word",
                if (refInfo.isForceShowSmallApk && !TextUtils.isEmpty(buttonWord)) {
                    "${buttonWord}_mini"
                } else {
                    buttonWord
                }
            )
        }
        // These only fill keys that are not already on refInfo, so values set earlier by the
        // caller win.
        refInfo?.addExtraParamIfNotExist("ad", appInfo?.ads)
        refInfo?.addExtraParamIfNotExist("ex", appInfo?.ext)
        refInfo?.addExtraParamIfNotExist("pName", appInfo?.packageName)
        refInfo?.addExtraParamIfNotExist("appId", appInfo?.appId)
        refInfo?.addControlParam("marketClientControlParam_need_security_check", true)
        DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(refInfo)
    }

    /**
     * Records an APP_INSTALL_START download event with the current free storage; skipped entirely
     * when refInfo is null.
     */
    private fun trackDownloadStart(refInfo: RefInfo?, appInfo: AppInfo?) {
        val params = HashMap<String, Any>()
        params["download_type"] =
            DownloadInstallResultItem.getDownloadTypeByResult("APP_INSTALL_START")
        // Free space is sampled at click time.
        params["phone_rom_free"] = FileUtils.getFreeSize()
        // The params are added to refInfo before trackDownload so the event carries them.
        refInfo?.let {
            it.addLocalOneTrackParams(params)
            OneTrackAnalyticUtils.trackDownload(
                appInfo,
                "APP_INSTALL_START",
                it
            )
        }
    }

    /**
     * Starts the bound app, reports each attempt as click, success or failure, and keeps the last
     * outcome in isStartAppSuccess.
     */
    inner class LaunchClickListener : View.OnClickListener {
        /**
         * Looked up from the package manager only while null, then kept; callers can set it first
         * to launch a different target.
         */
        var intent: Intent? = null
        /**
         * Forwarded unchanged to every open-tracking call.
         */
        var canOpenDeeplink: Boolean = false
        /**
         * Starts true and is overwritten on every click that gets past handleLaunchListener.
         */
        var isStartAppSuccess = true
        private fun showLaunchFailedBubble(appName: String?) {
            val toastText = AppGlobals.getContext().getString(R.string.launch_failed_text, appName)
            MarketApp.showToast(toastText, Toast.LENGTH_SHORT)
        }

        /**
         * Order: hook checks, intent lookup, click event, start attempt, optional failure toast,
         * wrapped listener, final tracking.
         */
        override fun onClick(v: View?) {
            // A handled launch skips everything below, including tracking and the wrapped
            // listener.
            if (handleLaunchListener != null && handleLaunchListener!!.invoke()) {
                return
            }
            // Stays null when no beforeLaunchListener is set, which keeps the failure toast from
            // showing.
            var launchAfterDownload: Boolean? = null
            if (beforeLaunchListener != null) {
                launchAfterDownload = beforeLaunchListener!!.shouldInterrupt(v)
            }
            // getLaunchIntentForPackage gives null for packages without a launcher activity, which
            // leads to the failure branch below.
            if (intent == null) {
                intent =
                    appInfo?.packageName?.let {
                        AppGlobals.getPackageManager().getLaunchIntentForPackage(it)
                    }
            }
            // 0: click, 1: launch succeeded, 2: launch failed
            DownloadButtonTrackUtils.DownloadTrack.onAdClickOpenAnalyticTrack(
                0,
                refInfo,
                appInfo,
                canOpenDeeplink
            )
            if (intent != null) {
                try {
                    // Falls back to RefInfo.EMPTY_REF so the launch record and outerTraceId extra
                    // always have a RefInfo.
                    val refInfoNotNull = if (refInfo != null) refInfo!! else RefInfo.EMPTY_REF
                    refInfoNotNull.addExtraParam(
                        "outerTraceId",
                        appInfo?.outerTraceId
                    )
                    appInfo?.packageName?.let {
                        AppActiveStatService.recordAppLaunch(it, refInfoNotNull)
                    }
                    // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
                    // non-Activity context.
                    if (v?.context !is Activity) {
                        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    v?.context?.startActivity(intent)
                    // The open-app status is broadcast only after startActivity returned without
                    // throwing.
                    subscribeStatusFeedBack(DirectMailStatus.STATUS_OPEN_APP)

                    DownloadButtonTrackUtils.DownloadTrack.onAdClickOpenAnalyticTrack(
                        1,
                        refInfo,
                        appInfo,
                        canOpenDeeplink
                    )
                    isStartAppSuccess = true
                } catch (e: Exception) {
                    DownloadButtonTrackUtils.DownloadTrack.onAdClickOpenAnalyticTrack(
                        2,
                        refInfo,
                        appInfo,
                        canOpenDeeplink
                    )
                    Log.e(TAG, "LaunchClickListener: ${e.message}")
                    isStartAppSuccess = false
                }
            } else {
                // A missing intent counts as a failed start but sends no failure open event, only
                // the click event above.
                isStartAppSuccess = false
            }
            // Shows the toast only when shouldInterrupt returned false and the start failed; e.g.
            // false and a missing intent shows it, true or null does not.
            if (launchAfterDownload != null && !launchAfterDownload && !isStartAppSuccess) {
                showLaunchFailedBubble(appInfo?.displayName)
            }
            // Told the outcome before the final open tracking is sent.
            launchWrappedListener?.onClick(v, isStartAppSuccess)
            if (refInfo != null) {
                refInfo!!.addSourceOneTrackParams(
                    "button_word",
                    OneTrackAnalyticUtils.getButtonWord(appInfo?.packageName)
                )
            }
            DownloadButtonTrackUtils.DownloadTrack.onClickOpenTrack(
                refInfo,
                appInfo,
                isStartAppSuccess,
                canOpenDeeplink
            )
        }
    }

    /**
     * POPUP_GAME_WIDGET is private to this class.
     */
    companion object {
        private const val POPUP_GAME_WIDGET = "gameWidget"
        const val TAG = "ActionContainerHelper"
        @JvmOverloads
        fun handleDownload(
            context: UIContext<*>?, appInfo: AppInfo?, refInfo: RefInfo?,
            autoDownload: Boolean, needTrack: Boolean = true
        ) {
            // Market mode opens the market deep link and records APP_INSTALL_START, skipping every
            // parameter and check below.
            if (!Client.useSelfDownload()) {
                appInfo?.packageName?.let {
                    JumpMarketDpUtil.handleOpenMarketDp(
                        it,
                        5
                    )
                }
                DownloadButtonTrackUtils.DownloadTrack.trackDownloadByOneTrack(
                    refInfo,
                    appInfo,
                    "APP_INSTALL_START"
                )
                return
            }
            // Must be set before the asset list params and before checkAndInstall reads refInfo.
            refInfo?.addTransmitParam("auto_download", autoDownload)
            OneTrackAnalyticUtils.addAssetListParams(refInfo)
            // Automatic downloads are marked with the auto_download message so they can be told
            // apart from taps.
            if (autoDownload && refInfo != null) {
                refInfo.addLocalOneTrackParams("message", "auto_download")
            }
            // For a game before its opening time a toast shows the opening time, but the download
            // still goes ahead.
            if (null != appInfo && appInfo.isGameOpeningTime) {
                MarketApp.showToast(
                    AppGlobals.getContext().getString(
                        R.string.btn_pre_install_toast,
                        appInfo.formatOpeningTime
                    ), Toast.LENGTH_LONG
                )
            }
            // The button word rule matches trackBtnClick; e.g. a forced small APK turns "update"
            // into "update_mini".
            if (appInfo != null && refInfo != null) {
                val buttonWord = OneTrackAnalyticUtils.getButtonWord(appInfo.packageName)
                refInfo.addLocalOneTrackParams(
                    "button_word",
                    if (refInfo.isForceShowSmallApk && !TextUtils.isEmpty(buttonWord)) {
                        "${buttonWord}_mini"
                    } else {
                        buttonWord
                    }
                )
            }
            refInfo?.addExtraParamIfNotExist("ad", appInfo?.ads)
            refInfo?.addExtraParamIfNotExist("ex", appInfo?.ext)
            refInfo?.addExtraParamIfNotExist("pName", appInfo?.packageName)
            refInfo?.addExtraParamIfNotExist("appId", appInfo?.appId)
            // The security check is only requested for manual taps; autoDownload true sets it to
            // false.
            refInfo?.addControlParam("marketClientControlParam_need_security_check", !autoDownload)
            // All params above must already be on refInfo, since the install check and task are
            // created from it here.
            InstallChecker.checkAndInstall(appInfo, refInfo, context)
            // A normal app records a get click, an installed one records an update click, and
            // other statuses record neither.
            if (null != appInfo && appInfo.status == AppInfo.AppStatus.STATUS_NORMAL) {
                DownloadButtonTrackUtils.DownloadTrack.trackEvent(
                    appInfo,
                    refInfo,
                    "CLICK",
                    "downloadButtonGet",
                    "APP_INSTALL_START"
                )
            }
            // For an installed app this is an update click, unless the skip rule below applies.
            if (null != appInfo && appInfo.status == AppInfo.AppStatus.STATUS_INSTALLED) {
                // Skips the update event for an automatic ext internal ads download already at or
                // above the offered version; e.g. installed 120 against offered 120 is skipped,
                // 119 is tracked.
                if (autoDownload && refInfo != null && refInfo.isExtInternalAdsApp &&
                    PkgUtils.getVersionCodeFromMemoryOrPMS(appInfo.packageName) >=
                    appInfo.versionCode
                ) {
                    Log.i(
                        TAG,
                        "isExtInternalAdsApp, handleDownload not track BI APP_INSTALL_UPDATE"
                    )
                } else {
                    DownloadButtonTrackUtils.DownloadTrack.trackEvent(
                        appInfo,
                        refInfo,
                        "CLICK",
                        "downloadButtonUpdate",
                        "APP_INSTALL_UPDATE"
                    )
                }
            }
            // Automatic downloads and callers passing needTrack false send no click event.
            if (!autoDownload && needTrack) {
                DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(refInfo)
            }
        }

        /**
         * Automatic download with no UI context; needTrack keeps its default of true, but the auto
         * flag already suppresses the click event.
         */
        fun handleAutoDownload(appInfo: AppInfo?, refInfo: RefInfo?) {
            handleDownload(null, appInfo, refInfo, true)
        }
    }
}
