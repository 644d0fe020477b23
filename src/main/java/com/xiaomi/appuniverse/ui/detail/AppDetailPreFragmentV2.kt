/*
 * Shows a loading view while it requests app detail data, then passes the result to the hosting
 * activity for display. onViewCreated reads refInfo and intent from the arguments, parses params
 * and records launch-source values for tracking, then calls refreshData. refreshData builds the
 * request parameters and subscribes to the repository call. On success it may wait on the IO
 * dispatcher before handleRequestSuccess checks for 4xx codes, may set an auto-download flag and
 * calls showAppDetailV2. hasLoadCompleted and fetchDataStartTime are shared with handleOnDestroy,
 * so a destroy before any response is tracked as a cancelled request.
 */
package com.xiaomi.appuniverse.ui.detail

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.directmail.DirectMailUtil
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import com.xiaomi.appuniverse.common.db.Db
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.data.DownloadAuthManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.DelayInitableFragment
import com.xiaomi.appuniverse.util.ActivityUtil
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadExecutors
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.widget.SimpleLodingView

import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy

import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppDetailPreFragmentV2 : DelayInitableFragment() {
    val TAG = "AppDetailPreFragmentV2"

    lateinit var refInfo: RefInfo
    lateinit var intent: Intent
    lateinit var params: Bundle
    private var isColdLaunch = false // 冷启动来源
    private var deeplink: String? = null // 请求前的deeplink
    private var fetchDataStartTime: Long = 0 // 请求开始时间
    /**
     * Set true by either the error or the success path of refreshData, and read by handleOnDestroy
     * to decide whether to track a cancel.
     */
    private var hasLoadCompleted = false
    /**
     * Set only by handleRequestSuccess on a 401..499 response; a later refreshData then adds the
     * view's retry count to the request.
     */
    var requestFailed = false

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        //检查请求是否取消
        if (this::intent.isInitialized && context() != null) {
            if (!DirectMailUtil.supportDirectMail(intent, isFromExternal)
                && !hasLoadCompleted
            ) {
                DetailTrackUtils.trackRequestCancelIfNeed(context(), fetchDataStartTime, refInfo)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.app_detail_pre_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These argument keys must match what the creator of this fragment puts in its arguments;
        // every later method depends on refInfo, intent and params being set here.
        refInfo = typeSafeArguments.getParcelable("refInfo")
        intent = typeSafeArguments.getParcelable("intent")
        params = ExtraParser.parseOpenAndDownloadIntent(intent)


        if (context() is AppDetailPopupActivity) {
            this.view!!.findViewById<SimpleLodingView>(R.id.loading_view).setTransparent(false, true)
        }

        (view as SimpleLodingView).args.setRefreshable(this)

        isColdLaunch = ExtraParser.getBooleanFromIntent(
            intent,
            "open_dm_deeplink_launch_type", false
        )
        // Read from the activity's own intent, not the argument intent, so it stays null when the
        // fragment has no activity.
        deeplink = ExtraParser.getStringFromIntent(
            activity?.intent,
            "open_dm_deeplink"
        )
        trackOpenDirectDeeplink("open_dm_page")

        // The request starts before preInit, whose table setup waits for the first draw anyway.
        refreshData()
        preInit()
    }


    override fun refreshData() {
        super.refreshData()
        // With no context it returns before showing loading, so the view keeps its previous state.
        val activity = context() ?: return

        var appId = params.getString("appId")
        val packageName = params.getString("packageName")
        // 没有appId时使用默认值
        if (TextUtils.isEmpty(appId)) {
            appId = "0"
        }

        showLoading()
        val localThirdRcrAppInfo = LocalAppManager.getManager().getLocalAppInfo("com.miui.voiceassist", false)
        // Empty string when the app is not installed locally.
        val serviceAppVc = localThirdRcrAppInfo?.versionCode?.toString() ?: ""

        // A new map, so the keys added below do not change refInfo's own extraParams.
        val extraParams = HashMap<String, String>().apply {
            putAll(refInfo.extraParams)
            put("fromExternal", isFromExternal.toString())
            put("supportV2DetailUiConfig", "1")
        }

        (view!!.findViewById<SimpleLodingView>(R.id.loading_view))?.let {
            val loadRetryCount = it.retryCount
            // Example: after a 403 set requestFailed and the view reports retryCount 2, the
            // request carries retryCount=2.
            if (requestFailed && loadRetryCount > 0) {
                extraParams.put("retryCount", loadRetryCount.toString())
            }
        }

        // put old version code
        packageName?.let {
            extraParams.put("packageName", it)
            val oldVC = PkgUtils.getVersionCodeFromMemoryOrPMS(it)
            val oldVN = PkgUtils.getVersionNameFromMemoryOrPMS(it)
            // A negative version code is left out of the request entirely.
            if (oldVC >= 0) {
                extraParams["oldVersionCode"] = oldVC.toString()
            }
            if (!oldVN.isNullOrEmpty()) {
                extraParams["oldVersionName"] = oldVN
            }
        }

        // Start time used by handleOnDestroy when it tracks a cancelled request.
        fetchDataStartTime = SystemClock.elapsedRealtime()
        // The subscription is held by fragmentCompositeDisposable. On error the loading view stops
        // with -1 and completion is marked, so a later destroy tracks no cancel.
        fragmentCompositeDisposable += activity.defaultRepository
            .getAppDetail(
                appId!!,
                "2",
                packageName,
                refInfo.ref,
                refInfo.refPosition.toString(),
                extraParams,
                serviceAppVc
            ).onTerminateDetach()
            .subscribeBy(onError = {
                Log.e(TAG, "getAppDetail failed! e = ${it.message}")
                stopLoading(-1)
                hasLoadCompleted = true
                val extraParam = HashMap<String, Any>()
                extraParam.put("message", it.toString())
                trackOpenDirectDeeplink("request_basic_info_error", extraParam)
                DetailV2Analytics.trackDetailRequestResponse(
                    true,
                    appId,
                    packageName,
                    false
                )
            }, onSuccess = {
                launch {
                    // Returning here leaves hasLoadCompleted false, so a later destroy may still
                    // track a cancel.
                    if (ActivityUtil.isActivityFinished(activity)) {
                        return@launch
                    }
                    var shouldDeal = false
                    // The optional delay runs inside the IO context. Example: shouldDeal with
                    // delayTime 1500 waits 1500 ms, while a null config or shouldDeal false waits
                    // 0.
                    withContext(Dispatchers.IO) {
                        shouldDeal = AppDetailFragmentV2.shouldDealExAdDetail(
                            this@AppDetailPreFragmentV2,
                            it.deDealExAdDetailConfig
                        )
                        val delayTime: Long = if (shouldDeal) {
                            it.deDealExAdDetailConfig?.delayTime ?: 0L
                        } else {
                            0L
                        }
                        delay(delayTime)
                    }
                    hasLoadCompleted = true
                    // A response without an appId is tracked as unrecorded. Otherwise the grant is
                    // tracked and marked on the shared intent before handleRequestSuccess reads
                    // it.
                    if (it?.appInfo?.appId == null) {
                        trackOpenDirectDeeplink("app_unrecorded")
                    } else {
                        trackOpenDirectDeeplink("grant_success")
                        intent.putExtra("dm_grant_suc", true)
                    }
                    handleRequestSuccess(activity, it)
                    DetailV2Analytics.trackDetailRequestResponse(
                        true,
                        appId,
                        packageName,
                        true,
                        shouldDeal
                    )
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun preInit() {
        // Table setup runs on the serial executor only after the first frame is drawn.
        runAfterFirstDraw {
            ThreadUtils.runOnExecutor(
                {
                    Db.MAIN.initTable(AppInfo::class.java)
                    Db.MAIN.initTable(DownloadInstallInfo::class.java)
                }, ThreadExecutors.EXECUTOR_SERIAL
            )
        }
    }

    private fun showLoading() {
        view!!.findViewById<SimpleLodingView>(R.id.loading_view)?.startLoading()
    }

    private fun stopLoading(errorCode: Int) {
        // Called with -1 on failure and 0 on success.
        view!!.findViewById<SimpleLodingView>(R.id.loading_view)?.stopLoading(false, errorCode)
    }

    internal fun handleRequestSuccess(activity: BaseActivity, appDetail: AppDetail) {
        // 处理如果请求没有权限，设置当前请求中断
        if (!appDetail.success) {
            appDetail.code?.let {
                if (it in 401..499) {
                    requestFailed = true
                    stopLoading(-1)
                    Log.e(TAG, "request failed, code is: ${appDetail.code}")
                    return
                }
            }
        }


        // Auto-download needs startDownload in the intent, an external launch and a grantCode. The
        // allowDownload result is written to the intent as auto_download before the detail is
        // shown.
        val fromMailStartDownload = ExtraParser.getBooleanFromIntent(intent, "startDownload", false)
        // If the activity is not an AppDetailV2Listener, nothing is shown but loading still stops
        // with 0.
        if (activity is AppDetailV2Listener) {
            if (fromMailStartDownload && activity.isFromExternal()) {
                val refCliendId = refInfo.getExtraParam("appClientId")
                appDetail.appInfo?.grantCode?.let {
                    val result = DownloadAuthManager.getManager().allowDownload(refCliendId, it)
                    intent.putExtra("auto_download", result)
                    trackOpenDirectDeeplink(if (result) "auto_download_grant_success" else "auto_download_grant_error")
                }
            }
            activity.showAppDetailV2(appDetail, this)
        }

        stopLoading(0)
    }

    private fun trackOpenDirectDeeplink(requestResult: String, extraParams: HashMap<String, Any>? = null) {
        // Intents that support direct mail skip all deeplink tracking; handleOnDestroy uses the
        // same check before tracking a cancel.
        if (DirectMailUtil.supportDirectMail(intent, isFromExternal)) {
            return
        }

        // Base parameters come from refInfo; caller entries with the same key overwrite them.
        val extraParamsMap = OneTrackAnalyticUtils.createOneTrackParams(refInfo) ?: HashMap()
        if (extraParams != null) {
            extraParamsMap.putAll(extraParams)
        }
        DetailTrackUtils.trackOpenDirectDeeplink(requestResult, extraParamsMap, isColdLaunch, deeplink)
    }

}
