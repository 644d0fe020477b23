/*
 * Keeps the data behind two in-app prompts for already installed apps: an "enter" floating
 * notification shown as soon as data arrives, and an "exit" dialog shown later on request.
 * setActiveAppInfo is the entry point: it parses the "enter" JSON into a list and shows a
 * notification for the first installed app, and it stores the "exit" list, sid, type and UI config
 * in the singleton's fields. Later, showActiveDialog and shouldShowActiveDialog read those fields,
 * and showActiveDialog clears the list once the dialog is shown. Every click, exposure, open and
 * close is reported through two channels. Both channels build their page-level params from
 * ActivityMonitor's resumed activity, so nothing is reported when no IActivity is resumed.
 */
package com.xiaomi.appuniverse.business_ui.popup.active

import android.content.Context
import android.content.Intent
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.push.market_float_notification.MarketFloatNotification
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragmentWithTab
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.image.LocalAppInfoIconLoader
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.UiConfig
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.InstallRecord
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.service.AppActiveStatService
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.IActivity
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.TextUtils
import org.json.JSONObject

class ActivePopManager private constructor() {
    // 用于退出弹屏的应用列表
    private var listApps: ArrayList<AppInfoNative>? = null
    /**
     * Session id from the "enter" JSON. It is read when the notification callbacks fire, not when
     * they are created, so it reflects the latest setActiveAppInfo call at that moment.
     */
    private var enterSid: String? = null
    /**
     * Session id from the "exit" JSON. It is the default sid for analyticsCloseEvent and
     * analyticsExposureEvent and the sid passed by analyticsExitEvent.
     */
    private var exitSid: String? = null

    // 退出弹屏展示类型
    private var exitType: String? = null

    // 退出弹屏样式配置
    private var exitUiConfig: UiConfig? = null

    companion object {
        /**
         * Log tag used by every Log call in this class.
         */
        private const val TAG = "ActivePopManager"

        /**
         * Returns the one instance created lazily by SingletonHolder, so enter and exit state is
         * shared by all callers.
         */
        @JvmStatic
        fun getInstance(): ActivePopManager = SingletonHolder.holder
    }

    /**
     * Reports an enter-notification event at position 0 under the enter sid with the
     * "ad_active_toast" item name. Whether anything is sent depends on analyticsEvent finding
     * params.
     */
    private fun analyticsEnterEvent(appInfoNative: AppInfoNative, analyticType: String) {
        analyticsEvent(
            appInfoNative,
            0,
            enterSid,
            analyticType,
            "ad_active_toast"
        )
    }

    /**
     * Sends one single-item native event. It is silently skipped when there are no page params (no
     * resumed IActivity) or when no item params can be built.
     */
    private fun analyticsEvent(
        appInfoNative: AppInfoNative,
        position: Int,
        sid: String?,
        analyticType: String,
        itemName: String
    ) {
        val analyticsParams = getAnalyticParams(sid)
        if (analyticsParams != null) {
            val itemAnalyticParams =
                getItemAnalyticParams(analyticsParams, appInfoNative, position, itemName)
            if (itemAnalyticParams != null) {
                NativeAnalyticUtils.trackNativeSingleEvent(
                    analyticsParams,
                    itemAnalyticParams,
                    analyticType
                )
            }
        }
    }

    /**
     * Builds page-level params from the resumed activity. It returns null when nothing is resumed
     * or the activity is not an IActivity. If the activity is a BaseActivity with a current
     * fragment, the fragment's params replace the activity's.
     */
    private fun getAnalyticParams(sid: String?): AnalyticParams? {
        val activity = ActivityMonitor.getResumedActivity()
        var params: AnalyticParams? = null
        if (activity != null) {
            if (activity !is IActivity<*>) {
                return null
            }
            // Activity-level params are the fallback, used when the activity is not a BaseActivity
            // or has no current fragment.
            params = activity.analyticsParams
            if (activity is BaseActivity) {
                val baseActivity = activity
                val fragment = baseActivity.currentFragment
                if (fragment != null) {
                    if (fragment is INativeFragmentContext<*>) {
                        // Params from a native fragment take priority over the activity's.
                        params = fragment.analyticsParams
                    } else if (fragment is NativeSearchResultFragmentWithTab) {
                        // 如果正在搜索，IActivity中的参数错误，使用搜索结果Fragment中参数
                        val resultSubFragment = fragment.getResultSubFragment()
                        // If the search fragment has no result sub-fragment, the activity's params
                        // stay in use.
                        if (resultSubFragment != null) {
                            params = resultSubFragment.analyticsParams
                        }
                    } else {
                        params = fragment.analyticsParams
                    }
                }
            }
            // The sid is attached to whichever params were picked. It is the enter or exit sid
            // passed in, so the same page params serve both prompts.
            params.add("sid", sid)
        }
        return params
    }

    private fun getExitPopupData(json: String): ExitPopupData? {
        // Reads only sid, type and uiConfig out of the same "exit" JSON that getListApp parses for
        // the app list.
        return Moshi.Builder().build().adapter(ExitPopupData::class.java).fromJson(json)
    }

    /**
     * Derives per-item params from page params. The page "ref" (or "" when absent) and the item
     * position seed the item's RefInfo. The page values refs, sid, pageRef, sourcePackage and
     * callerPackage are then copied onto it, so item events can be joined to the page and session.
     */
    private fun getItemAnalyticParams(
        params: AnalyticParams,
        appInfoNative: AppInfoNative,
        position: Int,
        itemName: String?
    ): AnalyticParams? {
        var ref = params.get("ref")
        if (ref == null) {
            ref = ""
        }
        // create the analytic params
        appInfoNative.initComponentType("")
        // The position becomes the ref position, for example 2 for the third app in an exit list.
        val refInfo = appInfoNative.initRefInfo(ref.toString(), position.toLong())
        refInfo.addPos(position, false)
        // add the extra params
        refInfo.addExtraParam(
            "refs",
            params["refs"]
        )
        // the page sid
        refInfo.addExtraParam(
            "sid",
            params["sid"]
        )
        refInfo.addExtraParam(
            "pageRef",
            params["pageRef"]
        )
        refInfo.addExtraParam(
            "sourcePackage",
            params["sourcePackage"]
        )
        refInfo.addExtraParam(
            "callerPackage",
            params["callerPackage"]
        )

        // additional onetrack params
        val oneTrackParams = getOneTrackParams(appInfoNative, position, itemName)
        if (oneTrackParams != null) {
            // OneTrack params are attached only when a resumed IActivity exists; otherwise the
            // item params carry only the native fields.
            refInfo.addLocalOneTrackParams(oneTrackParams)
        }
        return NativeAnalyticUtils.createItemParams(refInfo)
    }

    private fun getListApp(json: String): List<AppInfoNative>? {
        // Parses the JSON into a ListAppsData and returns its listApp. It yields null when parsing
        // gives null or the field is absent; malformed JSON throws, and setActiveAppInfo catches
        // that.
        val listAppsData = Moshi.Builder().build().adapter(ListAppsData::class.java).fromJson(json)
        return listAppsData?.listApp
    }

    // 提供OneTrack需要的参数
    private fun getOneTrackParams(
        appInfoNative: AppInfoNative?,
        position: Int,
        itemName: String?,
        isSuccess: Boolean? = null
    ): HashMap<String, Any?>? {
        // Returns null unless an IActivity is resumed. If the app or its appInfo is null, it
        // returns the page params without any item fields.
        val activity = ActivityMonitor.getResumedActivity()
        if (activity != null) {
            if (activity !is IActivity<*>) {
                return null
            }
            val oneTrackParams = OneTrackAnalyticUtils.getPageParams(activity)
            if (appInfoNative != null) {
                val appInfo = appInfoNative.appInfo
                if (appInfo != null) {
                    // Order matters below: appInfo.oneTrackParam is merged after item_position,
                    // exp_id, inner_deeplink and crowd_id and can overwrite them. item_name and
                    // item_type are set after it, and traceParams are merged last, so trace values
                    // win over everything, including item_type.
                    oneTrackParams["item_position"] = position
                    // 使用experimentId作为实验id
                    oneTrackParams["exp_id"] =
                        OneTrackParams.getExpId()

                    // appInfoNative中的参数
                    oneTrackParams["inner_deeplink"] =
                        appInfoNative.ext_deeplink
                    // return_result is added only when there is a deeplink and a result is known.
                    // Expose events pass no result, so they never carry it.
                    if (!TextUtils.isEmpty(appInfoNative.ext_deeplink)) {
                        if (isSuccess != null) {
                            oneTrackParams["return_result"] = isSuccess
                        }
                    }
                    oneTrackParams["crowd_id"] =
                        OneTrackParams.Companion.AppCommonParams.crowd_id
                    oneTrackParams.putAll(appInfo.oneTrackParam)
                    if (itemName != null) {
                        oneTrackParams["item_name"] = itemName
                    }
                    oneTrackParams["item_type"] = "toast" // 展示类型修改成Toast
                    val traceParams = appInfoNative.traceParams
                    if (traceParams != null) {
                        oneTrackParams.putAll(traceParams)
                    }
                }
            }
            return oneTrackParams
        }
        return null
    }

    /**
     * Fallback launch by package name after a deeplink failure. A success event is sent only when
     * startActivityByPkg actually started an activity. If there is no launch intent, nothing is
     * reported, and an exception during start is reported as a failure.
     */
    private fun openAppByPkg(appInfoNative: AppInfoNative) {
        try {
            if (startActivityByPkg(appInfoNative.packageName)) {
                return
            }
            analyticsEnterEvent(appInfoNative, "APP_LAUNCH_SUCCESS_PACKAGENAME")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            analyticsEnterEvent(appInfoNative, "APP_LAUNCH_FAIL_PACKAGENAME")
        }
    }

    /**
     * Sends a OneTrack enter event at position 0 under the "ad_active_toast" item name.
     */
    private fun trackEnterEvent(
        eventType: String,
        appInfoNative: AppInfoNative?,
        isSuccess: Boolean? = null
    ) {
        trackEvent(
            eventType,
            "ad_active_toast",
            appInfoNative,
            0,
            isSuccess
        )
    }

    /**
     * Records one open outcome on all three channels: the native analytic type chosen by deeplink
     * presence and result, a OneTrack "click" carrying return_result, and the install-open
     * download event.
     */
    private fun trackEnterEventWithOpenResult(
        appInfoNative: AppInfoNative,
        isSuccess: Boolean
    ) {
        analyticsEnterEvent(appInfoNative, getAnalyticType(appInfoNative, isSuccess))
        trackEnterEvent("click", appInfoNative, isSuccess)
        // add the download ok event
        trackDownloadEvent(appInfoNative, isSuccess)
    }

    /**
     * Sends a OneTrack event only when getOneTrackParams found a resumed IActivity.
     */
    private fun trackEvent(
        eventType: String,
        itemName: String,
        appInfoNative: AppInfoNative?,
        position: Int,
        isSuccess: Boolean? = null
    ) {
        val oneTrackParams = getOneTrackParams(appInfoNative, position, itemName, isSuccess)
        if (oneTrackParams != null) {
            OneTrackAnalyticUtils.trackEvent(eventType, oneTrackParams)
        }
    }

    /**
     * The notification currently built. onAppBackground cancels it, and each new enter payload
     * replaces it.
     */
    private var marketFloatNotification: MarketFloatNotification? = null

    // 展示气泡
    private fun tryShowNotification(listApp: List<AppInfoNative>) {
        // Only installed packages qualify; PkgUtils returning null package info means not
        // installed.
        var installApps = listApp.filter {
            PkgUtils.getPackageInfo(it.packageName, 0) != null
        }
        if (installApps.isEmpty()) {
            return
        }
        // show the notification
        val appInfoNative = installApps[0]
        val pkg = appInfoNative.packageName
        val appInfo: AppInfo? = appInfoNative.appInfo
        if (appInfo != null) {
            val hasDeeplink = !TextUtils.isEmpty(appInfoNative.ext_deeplink)
            // get the intent
            val pairIntent = LocalAppManager.getManager()
                .getDeeplinkLaunchIntent(appInfoNative.ext_deeplink, pkg, true)
            // The first value says whether the deeplink itself can be opened. The second is the
            // intent to use, which may still be non-null when the deeplink cannot be opened.
            val canOpenDeeplink = pairIntent.first
            val intent = pairIntent.second
            if (intent == null) {
                Log.i(
                    TAG,
                    "the intent is null, has deeplink : $hasDeeplink , the packageName is : $pkg"
                )
                return
            }
            // should show the notification
            val drawable =
                LocalAppInfoIconLoader.getInstance().getApplicationDrawable(pkg)
            // Wait and stay times come from experiment config and are multiplied by 1000; a
            // missing config gives 0. For example, restOnMarketDuration 5 gives
            // setWaitSecond(5000).
            marketFloatNotification = MarketFloatNotification.Builder()
                .setTitle(appInfo.displayName)
                .setDrawable(drawable)
                .setIntent(intent)
                .setWaitSecond(
                    (ExperimentManager.experimentList?.activePopParams?.restOnMarketDuration ?: 0L) * 1000)
                .setStaySecond(
                    (ExperimentManager.experimentList?.activePopParams?.stayEnterActivePopTime ?: 0L) * 1000)
                .setStopSecond(0)
                .setNotificationShowListener(object : MarketFloatNotification.OnShowListener {
                    override fun onShow() {
                        // Each exposure raises the enter count in ExperimentManager and is
                        // reported on both channels.
                        ExperimentManager.increaseTimesOfEnter()
                        // add exposure event
                        trackEnterEvent("expose", appInfoNative)
                        analyticsExposureEvent(
                            listOf(appInfoNative),
                            "ad_active_toast",
                            enterSid
                        )
                    }
                })
                .setNotificationClickListener(object : MarketFloatNotification.NotificationClickListener {
                    override fun clickNotification(info: String) {
                        // The launch is recorded with the same "ad_active_toast" ref at position 0
                        // that the analytics use.
                        analyticsEnterEvent(appInfoNative, "CLICK")
                        val refInfo = RefInfo(
                            "ad_active_toast",
                            0
                        )
                        AppActiveStatService.recordAppLaunch(appInfo.packageName, refInfo)
                    }
                })
                .setNotificationDismissListener(object : MarketFloatNotification.OnDismissListener {
                    override fun onDismiss() {
                        // The close event uses the enter sid and no item, so it carries only page
                        // params.
                        analyticsCloseEvent(enterSid)
                    }
                })
                .setOnOpenAppListener(object : MarketFloatNotification.OnOpenAppListener {
                    override fun onOpenSuccess() {
                        // There is a deeplink but it could not be opened, so the intent that was
                        // launched did not use it. The deeplink is recorded as failed, and an
                        // extra package-name success event is sent.
                        if (hasDeeplink && !canOpenDeeplink) {
                            // 跳转失败
                            trackEnterEventWithOpenResult(appInfoNative, false)
                            analyticsEnterEvent(
                                appInfoNative,
                                "APP_LAUNCH_SUCCESS_PACKAGENAME"
                            )
                        } else {
                            trackEnterEventWithOpenResult(appInfoNative, true)
                        }
                    }

                    override fun onOpenFail() {
                        // The failure is recorded first. Only when a deeplink was tried is a plain
                        // package-name launch attempted; without a deeplink there is no other way
                        // left to open the app.
                        trackEnterEventWithOpenResult(appInfoNative, false)
                        // If deeplink fails, open the app which is installed.
                        if (!hasDeeplink) {
                            return
                        }
                        openAppByPkg(appInfoNative)
                    }

                    override fun onOpenStart() {
                        val analyticType = if (hasDeeplink) {
                            "APP_LAUNCH_START_DEEPLINK"
                        } else {
                            "APP_LAUNCH_START_PACKAGENAME"
                        }
                        analyticsEnterEvent(appInfoNative, analyticType)
                    }
                })
                .build()
            // Shown only if the builder produced an instance. If the app has no appInfo or no
            // intent, the previous notification stays in the field.
            if (marketFloatNotification != null) {
                marketFloatNotification!!.show()
            }
        }
    }

    @JvmOverloads
    fun analyticsCloseEvent(sid: String? = exitSid, appInfoNative: AppInfoNative? = null) {
        val analyticsParams = getAnalyticParams(sid)
        if (analyticsParams != null) {
            val itemAnalyticParams =
                if (appInfoNative != null) getItemAnalyticParams(
                    analyticsParams,
                    appInfoNative, 0,
                    "ad_active_exit_toast"
                ) else null
            NativeAnalyticUtils.trackNativeSingleEvent(
                analyticsParams,
                itemAnalyticParams,
                "CLOSE"
            )
        }
    }

    /**
     * Reports an exit-dialog item event under the exit sid with the "ad_active_exit_toast" item
     * name.
     */
    fun analyticsExitEvent(
        appInfoNative: AppInfoNative,
        position: Int,
        analyticType: String
    ) {
        analyticsEvent(
            appInfoNative,
            position,
            exitSid,
            analyticType,
            "ad_active_exit_toast"
        )
    }

    @JvmOverloads
    fun analyticsExposureEvent(
        listApps: List<AppInfoNative>?,
        itemName: String,
        sid: String? = exitSid
    ) {
        val analyticsParams = getAnalyticParams(sid)
        if (analyticsParams != null) {
            val listParams = ArrayList<AnalyticParams>()
            if (listApps != null) {
                val size = listApps.size
                for (i in 0 until size) {
                    if (listApps[i].sourceType != null && listApps[i].sourceType == 2) {
                        continue
                    }
                    val itemParams =
                        getItemAnalyticParams(analyticsParams, listApps[i], i, itemName)
                    if (itemParams != null) {
                        listParams.add(itemParams)
                    }
                }
                NativeAnalyticUtils.trackNativeExposureEvent(analyticsParams, listParams)
            }
        }
    }

    /**
     * Picks one of four launch types from two inputs: whether ext_deeplink is non-empty, and
     * whether the launch succeeded.
     */
    fun getAnalyticType(appInfoNative: AppInfoNative, isSuccess: Boolean): String {
        return if (TextUtils.isEmpty(appInfoNative.ext_deeplink)) {
            if (isSuccess) {
                "APP_LAUNCH_SUCCESS_PACKAGENAME"
            } else {
                "APP_LAUNCH_FAIL_PACKAGENAME"
            }
        } else {
            if (isSuccess) {
                "APP_LAUNCH_SUCCESS_DEEPLINK"
            } else {
                "APP_LAUNCH_FAIL_DEEPLINK"
            }
        }
    }

    /**
     * Returns the localized card title. The two known exit show types both map to the "recommend
     * content in installed app" string, and a null or any other show type falls back to the
     * "installed, not opened" string.
     */
    fun getCardTitle(showType: String?): String {
        var titleId = R.string.str_install_not_open // 默认

        if (showType != null) { // 如果show_type不为空，根据show_type判断卡片标题
            when (showType) {
                "exit_active_sug_dialog_no_icon" -> titleId =
                    R.string.str_recommend_content_in_installed_app

                "exit_active_sug_dialog_icon" -> titleId =
                    R.string.str_recommend_content_in_installed_app
            }
        }
        return AppGlobals.getString(titleId)
    }

    /**
     * Cancels the pending or visible notification when the app leaves the foreground. The
     * reference is kept, so a later cancel acts on the same instance.
     */
    fun onAppBackground() {
        if (marketFloatNotification != null) {
            marketFloatNotification!!.cancel()
        }
    }

    // 从退出弹屏的候选应用中移除该包
    fun removeExposedApp(packageName: String?) {
        // Drops every entry whose package matches, and a null list stays null. When the result is
        // empty, shouldShowActiveDialog returns false.
        listApps = listApps?.filter {
            it.packageName != packageName
        }
                as? ArrayList<AppInfoNative>
    }

    // 更新数据(进入、退出任务）并作展示
    fun setActiveAppInfo(jsonObj: JSONObject) {
        // 进入类弹屏数据，更新气泡点击的action
        val enter = jsonObj.optString("enter")
        if (enter.isNotEmpty()) {
            try {
                val listApps = getListApp(enter)
                if (listApps != null) {
                    // The notification is built and shown before enterSid is updated. Callbacks
                    // still read the field later, when they fire.
                    tryShowNotification(listApps)
                }
                // Not reached if list parsing or showing throws, so the previous enter sid remains
                // in that case.
                enterSid = JSONObject(enter).optString("sid")
            } catch (e: Exception) {
                Log.i(TAG, e.message)
            }
        }


        // 退出类弹屏数据，显示文案，跳转
        val exit = jsonObj.optString("exit")
        if (exit.isNotEmpty()) {
            try {
                // Replaces the candidate list on every exit payload. If the payload parses to no
                // list, the list becomes null and no dialog is shown.
                listApps = getListApp(exit) as ArrayList<AppInfoNative>?
                val exitPopupData = getExitPopupData(exit)
                // Type, sid and UI config are updated together and kept from the previous payload
                // if this one yields no ExitPopupData.
                if (exitPopupData != null) {
                    exitType = exitPopupData.type
                    exitSid = exitPopupData.sid
                    exitUiConfig = exitPopupData.uiConfig
                }

            } catch (e: Exception) {
                Log.i(TAG, e.message)
            }
        }
    }

    // 已安装的包才可以显示弹屏
    fun shouldShowActiveDialog(): Boolean {
        // Also writes back the filtered list, so apps uninstalled since the data arrived are
        // removed for good, not just for this check.
        listApps = listApps?.filter {
            PkgUtils.getPackageInfo(it.packageName, 0) != null
        }
                as ArrayList<AppInfoNative>?
        return listApps != null && listApps!!.isNotEmpty()
    }

    // 展示退出的弹屏
    fun showActiveDialog(
        context: Context,
        dialogListener: ActivePopDialogFragment.ActivePopDialogListener
    ): Boolean {
        var hasShow = false
        // shouldShowActiveDialog runs first so the dialog receives only installed apps.
        if (shouldShowActiveDialog()) {
            // 使用exitType,UIConfig.
            ActivePopDialogFragment.showActivePopDialog(
                context, listApps,
                exitType,
                exitUiConfig,
                dialogListener
            )
            // The list is cleared after showing, so the same exit data shows the dialog at most
            // once. A new setActiveAppInfo call is needed to show it again.
            hasShow = true
            ExperimentManager.increaseTimesOfExit()
            listApps = null
        }
        return hasShow
    }

    /**
     * Returns true when no launch intent exists and nothing was started. It returns false after
     * starting the activity, which runs in a new task with activities above it cleared. Callers
     * must read true as "not launched".
     */
    fun startActivityByPkg(packageName: String?): Boolean {
        val intent = LocalAppManager.getManager().getLaunchIntent(packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added
            // above.
            AppGlobals.getContext().startActivity(intent)
        } else {
            return true
        }
        return false
    }

    /**
     * Sends APP_INSTALL_OPEN only for apps with an install record holding a RefInfo. The deeplink
     * and its result are added only when a deeplink exists, and trace params are merged after
     * them.
     */
    fun trackDownloadEvent(appInfoNative: AppInfoNative, isDeeplinkSuccess: Boolean) {
        val record = InstallRecord.get(appInfoNative.packageName)
        val refInfo = record?.refInfo
        if (refInfo != null) { // 本地安装
            val extraParams = HashMap<String, Any?>()
            if (!TextUtils.isEmpty(appInfoNative.ext_deeplink)) {
                extraParams["inner_deeplink"] = appInfoNative.ext_deeplink
                extraParams["return_result"] = isDeeplinkSuccess
            }
            val traceParams = appInfoNative.traceParams
            if (traceParams != null) {
                extraParams.putAll(traceParams)
            }
            OneTrackAnalyticUtils.trackDownload(
                appInfoNative.appInfo,
                "APP_INSTALL_OPEN", refInfo, extraParams
            )
        }
    }

    // 退出弹窗应用跳转埋点
    fun trackExitAppEvent(
        eventType: String, showType: String,
        appInfoNative: AppInfoNative, position: Int, clickArea: String? = null
    ) {
        // refInfo
        appInfoNative.initComponentType("")
        // Reuses the shared item params with the app's own item name, then overwrites fields for
        // the exit dialog. The item_type of "toast" is replaced by realItemType.
        val oneTrackParams =
            getOneTrackParams(appInfoNative, position, appInfoNative.itemName, null)
        if (oneTrackParams != null) {
            oneTrackParams["button_word"] = "open"
            oneTrackParams["show_type"] = showType
            // card_title and card_id get the same localized title, so both change with the device
            // language.
            oneTrackParams["card_title"] = getCardTitle(showType)
            // card_id 使用卡片标题
            oneTrackParams["card_id"] = getCardTitle(showType)
            if (clickArea != null) {
                oneTrackParams["click_area"] = clickArea
            }
            oneTrackParams["item_type"] = appInfoNative.realItemType
            OneTrackAnalyticUtils.trackEvent(eventType, oneTrackParams)
        }
    }

    // 退出任务弹窗展示时的埋点
    fun trackExitDialogEvent(
        eventType: String,
        itemType: String,
        itemName: String,
        appInfoNative: AppInfoNative?
    ) {
        // refInfo
        if (appInfoNative != null) {
            appInfoNative.initComponentType("")
        }
        // page
        val activity = ActivityMonitor.getResumedActivity()
        // Nothing is sent when no activity is resumed or the resumed activity is not an IActivity.
        if (activity != null) {
            if (activity !is IActivity<*>) {
                return
            }
            val oneTrackParams = OneTrackAnalyticUtils.getPageParams(activity)
            oneTrackParams["item_type"] = itemType
            oneTrackParams["item_name"] = itemName
            oneTrackParams["package_name"] = appInfoNative?.packageName
            OneTrackAnalyticUtils.trackEvent(eventType, oneTrackParams)
        }
    }

    /**
     * Sends a OneTrack exit-dialog event at the given position. isSuccess adds return_result only
     * for apps that have a deeplink.
     */
    fun trackExitEvent(
        eventType: String,
        appInfoNative: AppInfoNative,
        position: Int,
        isSuccess: Boolean? = null
    ) {
        trackEvent(
            eventType,
            "ad_active_exit_toast",
            appInfoNative,
            position,
            isSuccess
        )
    }

    /**
     * Holds the fields that setActiveAppInfo reads out of the exit JSON; each may be null when its
     * key is missing.
     */
    data class ExitPopupData(var sid: String? = null,
                             var type: String? = null,
                             var uiConfig: UiConfig? = null)

    // 单例持有者
    private object SingletonHolder {
        /**
         * Created on the first getInstance call; the holder object is initialized once by the JVM.
         */
        val holder = ActivePopManager()
    }
}
