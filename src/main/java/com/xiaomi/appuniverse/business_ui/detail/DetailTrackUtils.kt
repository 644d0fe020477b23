/*
 * Builds and sends analytics events for the app detail page: grant-check results, direct deeplink
 * request outcomes, page views, clicks and a sampled show-time report. Most "request" events
 * follow one path. OneTrack params are created from a RefInfo or start from an empty map.
 * addOpenDirectDeeplinkParams then stamps request_result, request_type, launch_type, deeplink and
 * is_downloading, and OneTrackAnalyticUtils.trackEvent sends the map. Durations come from
 * timestamps in the launching Intent's extras, measured against
 * MarketApp.getApplicationStartTime() on a cold launch or the join-activity timestamp on a hot
 * one. View and click events instead go through NativeAnalyticUtils item params whose refs get a
 * "_detailV2Page" suffix, and the class keeps no state between calls.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.app.Activity
import android.content.Intent
import android.os.SystemClock

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ICheckInfo
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.RenderingDuration
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.DirectMailStatus
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.NonNullMap

import java.util.HashMap
import java.util.Random

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Has no instance members; every function and constant lives in the companion object and is called
 * statically.
 */
class DetailTrackUtils {

    companion object {
        private const val TAG = "DetailTrackUtils"

        // check_type
        const val CHECK_TYPE_STYLE = "styleInfoCheck"
        /**
         * Together with CHECK_TYPE_STYLE, these check types are each tracked once by
         * trackAndSendGrantResult, and the chosen string is sent as the event's message.
         */
        const val CHECK_TYPE_PROMOTEACTIVATION = "promoteActivationCheck"
        const val CHECK_TYPE_AUTODOWNLOAD = "autoDownloadCheck"
        const val CHECK_TYPE_AUTOSUBSCRIBE = "autoSubscribeCheck"

        // check_code
        const val CHECK_CODE_SUCCESS = 0
        /**
         * Only CHECK_CODE_SUCCESS is compared in this class; any non-zero or other code is treated
         * as an error when a request_result is derived.
         */
        const val CHECK_CODE_FAILURE = 1

        // pos_type_pos_name
        const val ITEM_POS_APP_PRIVACY = "detail_privacy_details"
        const val ITEM_POS_APP_PERMISSION = "detail_app_permission"
        const val ITEM_POS_APP_DEVELOPER = "app_developer"
        const val ITEM_POS_APP_COMMENT = "app_comment"
        /**
         * Besides naming a position, trackAppNotExist sends this value as the request_result of
         * its event.
         */
        const val ITEM_POS_APP_UNRECORDED = "app_unrecorded"
        const val ITEM_POS_APP_TAGS = "app_tags"
        const val ITEM_POS_CATEGORY = "category_info"
        const val ITEM_POS_SECURITY = "app_secure_infos"
        const val ITEM_POS_COMPATIBILITY = "app_compatibility"
        const val ITEM_POS_VIEW_APP_DETAIL = "app_detail"
        const val ITEM_POS_JUMP_MARKET_MORE = "jump_market_more"
        const val ITEM_POS_TOP_BACK = "app_top_back"
        const val ITEM_POS_TOP_SEARCH = "app_top_search"
        const val ITEM_POS_TOP_MENU = "app_top_menu"
        const val ITEM_POS_TOP_MENU_SHARE = "app_top_menu_share"
        const val ITEM_POS_TOP_MENU_FAVORITE = "app_top_menu_favorite"
        const val ITEM_POS_TOP_MENU_REPORT = "app_top_menu_report"

        // click_type_confirm_cancel.
        const val CLICK_CONFIRM = "confirm"
        const val CLICK_CANCEL = "cancel"

        // params
        const val PARAMS_DEEPLINK = "ext_deeplink"

        // login
        const val LOGIN_DIALOG = "login_dialog"
        const val AUTHENTICATE_DIALOG = "authenticate_dialog"

        // dialog
        const val VERIFY_SUCCEED = "verify_succeed"
        const val VERIFY_FAILED = "verify_failed"

        /**
         * Stores the style check's code, client id and detail style into the RefInfo's local
         * OneTrack params, broadcasts the grant result to the calling package, and then emits one
         * "request" event per check type. When dmGrantResult is null, no broadcast is sent and
         * nothing is stored. The four events are still tracked in that case, each carrying a null
         * code and a null result.
         */
        fun trackAndSendGrantResult(
            appDetail: AppDetailV3,
            refInfo: RefInfo,
            supportDirectMail: Boolean,
            isColdLaunch: Boolean,
            deeplink: String?
        ) {
            val localParams = NonNullMap<String, Any?>(HashMap())
            appDetail.dmGrantResult?.let { dmGrantResult ->
                dmGrantResult.styleInfoCheck?.let { styleInfoCheck ->
                    localParams["mns_code"] = styleInfoCheck.dmBusinessInfo?.dmCode
                    localParams["app_client_id"] = styleInfoCheck.dmBusinessInfo?.appClientId
                    localParams["detail_style"] = styleInfoCheck.data?.detailStyle
                    // A failed style check is only logged; its values are still recorded and the
                    // broadcast below still goes out.
                    if (styleInfoCheck.checkCode != CHECK_CODE_SUCCESS) {
                        Log.i(TAG, "Auth Failed! checkCode: ${styleInfoCheck.checkCode}")
                    }
                }
                // Runs whenever dmGrantResult exists, even if styleInfoCheck is null.
                DirectMailStatus.sendGrantResultBroadcast(
                    refInfo.callingPackage,
                    appDetail.appInfo?.packageName,
                    dmGrantResult
                )
            }
            // Called before the per-check events are built, and with the map even when it stayed
            // empty.
            refInfo.addLocalOneTrackParams(localParams)
            // Fixed order: style, auto download, auto subscribe, then promote activation; each
            // check type yields its own event.
            listOf(
                CHECK_TYPE_STYLE,
                CHECK_TYPE_AUTODOWNLOAD,
                CHECK_TYPE_AUTOSUBSCRIBE,
                CHECK_TYPE_PROMOTEACTIVATION
            ).forEach {
                trackGrantResult(appDetail, refInfo, it, supportDirectMail, isColdLaunch, deeplink)
            }
        }

        /**
         * Sends one "request" event for a single check type: code and result come from the
         * matching ICheckInfo, and message is the check type. Returns without tracking when
         * createOneTrackParams yields null. The deeplink fields and a derived request_result are
         * added to the same event in two cases: the style check when direct mail is supported, and
         * the auto-download check when direct mail is supported and startDownload is "true".
         */
        private fun trackGrantResult(
            result: AppDetailV3,
            refInfo: RefInfo,
            checkType: String,
            supportDirectMail: Boolean,
            isColdLaunch: Boolean,
            deeplink: String?
        ) {
            val oneTrackParams =
                OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                    ?: return
            result.appInfo?.appId?.let {
                oneTrackParams.put("item_id", it.toLong())
            }
            result.appInfo?.displayName?.let {
                oneTrackParams.put("item_name", it)
            }
            oneTrackParams.put("item_type", "app_info")
            if (oneTrackParams == null) { return }
            // An unknown checkType selects no check info, so code and result are sent as null.
            val checkInfo: ICheckInfo? = when (checkType) {
                CHECK_TYPE_STYLE -> {
                    val styleInfoCheck = result.dmGrantResult?.styleInfoCheck
                    // The style branch reads checkCode, while the auto-download branch reads code;
                    // both feed the same code-to-request_result mapping.
                    if (supportDirectMail) {
                        val checkCode = result.dmGrantResult?.styleInfoCheck?.checkCode
                        addOpenDirectDeeplinkParams(
                            oneTrackParams,
                            checkCode,
                            checkType,
                            isColdLaunch, deeplink
                        )
                    }
                    styleInfoCheck
                }
                CHECK_TYPE_PROMOTEACTIVATION ->
                    result.dmGrantResult?.promoteActivationCheck
                CHECK_TYPE_AUTODOWNLOAD -> {
                    val autoDownloadCheck = result.dmGrantResult?.autoDownloadCheck
                    // Compared to the exact string "true"; a missing extra or any other value
                    // skips the deeplink fields.
                    val isAutoDownload = refInfo.getExtraParam("startDownload")
                    if (supportDirectMail && isAutoDownload == "true") {
                        val checkCode = result.dmGrantResult?.autoDownloadCheck?.code
                        addOpenDirectDeeplinkParams(
                            oneTrackParams,
                            checkCode, checkType, isColdLaunch, deeplink
                        )
                    }
                    autoDownloadCheck
                }
                CHECK_TYPE_AUTOSUBSCRIBE ->
                    result.dmGrantResult?.autoSubscribeCheck

                else -> {
                    null
                }
            }
            // If the selected check is absent (for example, no promoteActivationCheck in the grant
            // result), both code and result are null.
            oneTrackParams.put("code", checkInfo?.code)
            oneTrackParams.put("message", checkType)
            oneTrackParams.put("result", checkInfo?.dmType)
            OneTrackAnalyticUtils.trackEvent(
                "request",
                oneTrackParams
            )
        }

        /**
         * Reads launch type and deeplink from the activity's intent and forwards them to the
         * asynchronous overload. With a null context the event is sent as a hot launch with the
         * initial deeplink value. With a null refInfo, or a null result from createOneTrackParams,
         * the event starts from an empty map. Entries in extraParams overwrite base params with
         * the same key.
         */
        fun trackOpenDirectDeeplink(
            context: BaseActivity?,
            requestResult: String,
            refInfo: RefInfo?,
            extraParams: HashMap<String, Any?>? = null
        ) {
            val params = refInfo?.let {
                OneTrackAnalyticUtils.createOneTrackParams(it)
            } ?: HashMap()
            extraParams?.let { params.putAll(it) }
            var isColdLaunch = false
            var deeplink: String? = ""
            context?.let {
                isColdLaunch = ExtraParser.getBooleanFromIntent(
                    it.intent,
                    "open_dm_deeplink_launch_type",
                    false
                )
                deeplink = ExtraParser.getStringFromIntent(
                    it.intent,
                    "open_dm_deeplink"
                )
            }
            trackOpenDirectDeeplink(
                requestResult,
                oneTrackParams = params,
                isColdLaunch = isColdLaunch,
                deeplink = deeplink,
            )
        }

        /**
         * Stamps the deeplink fields and sends the event inside a GlobalScope coroutine, so it
         * returns before anything is tracked. The caller's map is written to inside the coroutine,
         * so the caller must not keep changing or reusing that map after this call.
         */
        @JvmStatic
        fun trackOpenDirectDeeplink(
            requestResult: String,
            oneTrackParams: HashMap<String, Any?>,
            isColdLaunch: Boolean?,
            deeplink: String?,
        ) {
            GlobalScope.launch {
                addOpenDirectDeeplinkParams(
                    oneTrackParams, requestResult, isColdLaunch, deeplink
                )
                OneTrackAnalyticUtils.trackEvent(
                    "request",
                    oneTrackParams
                )
            }
        }

        /**
         * Writes the common direct-deeplink fields into the given map in place, overwriting any
         * existing values for these keys. launch_type is "cold" only when isColdLaunch is exactly
         * true; both null and false give "hot".
         */
        internal fun addOpenDirectDeeplinkParams(
            oneTrackParams: HashMap<String, Any?>,
            requestResult: String,
            isColdLaunch: Boolean?,
            deeplink: String?,
        ) {
            oneTrackParams.put("request_result", requestResult)
            oneTrackParams.put("request_type", "direct_deeplink")
            oneTrackParams.put("launch_type", if (isColdLaunch == true) "cold" else "hot")
            oneTrackParams.put("deeplink", deeplink)
            // Evaluated on each call, so for the coroutine overload the download state is the one
            // at the moment the coroutine runs.
            val isDownloading =
                DownloadInstallInfo.getRunningApps(false).isNotEmpty()
            oneTrackParams.put("is_downloading", isDownloading)
        }

        /**
         * Derives request_result from a check code, then delegates to the overload above. A null
         * code gives *_grant_empty, 0 gives *_grant_success, and any other code gives
         * *_grant_error. For example, autoDownloadCheck code 3 yields "auto_download_grant_error".
         * Check types other than style and auto download leave the map unchanged.
         */
        private fun addOpenDirectDeeplinkParams(
            oneTrackParams: HashMap<String, Any?>,
            checkCode: Int?,
            checkType: String?,
            isColdLaunch: Boolean?,
            deeplink: String?,
        ) {
            when (checkType) {
                CHECK_TYPE_STYLE -> {
                    val requestResult = when (checkCode) {
                        null -> {
                            "grant_empty"
                        } // 无返回
                        CHECK_CODE_SUCCESS -> {
                            "grant_success"
                        } // 响应成功
                        else -> {
                            "grant_error"
                        }
                    }
                    addOpenDirectDeeplinkParams(
                        oneTrackParams, requestResult, isColdLaunch, deeplink
                    )

                }
                CHECK_TYPE_AUTODOWNLOAD -> {
                    val requestResult = when (checkCode) {
                        null -> {
                            "auto_download_grant_empty"
                        } // 无返回
                        CHECK_CODE_SUCCESS -> {
                            "auto_download_grant_success"
                        } // 响应成功
                        else -> {
                            "auto_download_grant_error"
                        }
                    }
                    addOpenDirectDeeplinkParams(
                        oneTrackParams, requestResult, isColdLaunch, deeplink
                    )

                }
            }
        }

        /**
         * Tracks only for an external launch that has an intent; otherwise it logs the reason and
         * returns. Launch type and deeplink are read from the intent extras, with a missing launch
         * type treated as hot.
         */
        fun trackAutoDownloadOrSubscribe(
            intent: Intent?, refInfo: RefInfo,
            fromExternal: Boolean, requestResult: String, canDownloadOrSubscribe: Boolean,
        ) {
            if (intent == null) {
                Log.i(TAG, "trackAutoDownloadOrSubscribe  intent = null ,return")
                return
            }
            if (!fromExternal) {
                Log.i(TAG, "trackAutoDownloadOrSubscribe  fromExternal = false ,return")
                return
            }
            val isColdLaunch = ExtraParser.getBooleanFromIntent(
                intent,
                "open_dm_deeplink_launch_type",
                false
            )
            val deeplink =
                ExtraParser.getStringFromIntent(intent, "open_dm_deeplink")
            trackAutoDownloadOrSubscribe(refInfo, requestResult, canDownloadOrSubscribe, isColdLaunch, deeplink)
            Log.i(TAG, "trackAutoDownloadOrSubscribe track.")
        }

        /**
         * Same gate on fromExternal, but the caller supplies launch type and deeplink directly, so
         * no intent is needed.
         */
        fun trackAutoDownloadOrSubscribeIgnoreCancel(
            refInfo: RefInfo,
            fromExternal: Boolean,
            requestResult: String,
            canDownloadOrSubscribe: Boolean,
            isColdLaunch: Boolean?,
            deeplink: String?,
        ) {
            if (!fromExternal) {
                Log.i(
                    TAG,
                    "trackAutoDownloadOrSubscribeIgnoreCancel  fromExternal = false ,return"
                )
                return
            }
            trackAutoDownloadOrSubscribe(refInfo, requestResult, canDownloadOrSubscribe, isColdLaunch, deeplink)
            Log.i(TAG, "trackAutoDownloadOrSubscribe ignoreCancel = true")
        }

        /**
         * canDownloadOrSubscribe arrives here as launchDetailPage; when true, result is also
         * written as message. result is always sent as request_result. Unlike the coroutine
         * overload, this sends on the calling thread.
         */
        private fun trackAutoDownloadOrSubscribe(
            refInfo: RefInfo, result: String, launchDetailPage: Boolean,
            isColdLaunch: Boolean?, deeplink: String?,
        ) {
            // refInfo is non-null here, so the empty-map fallback only covers a null return from
            // createOneTrackParams.
            val oneTrackParams = refInfo.let {
                OneTrackAnalyticUtils.createOneTrackParams(it)
            } ?: HashMap()
            if (launchDetailPage) {
                oneTrackParams.put("message", result)
            }
            addOpenDirectDeeplinkParams(
                oneTrackParams, result,
                isColdLaunch, deeplink
            )
            OneTrackAnalyticUtils.trackEvent(
                "request",
                oneTrackParams
            )
            Log.i(TAG, "track handle_auto_download")
        }

        /**
         * The fixed ref, page_title and item_type values are set first, so caller params with the
         * same keys replace them. The merged map is stored as the RefInfo's local params and then
         * sent asynchronously with request_result app_unrecorded.
         */
        @JvmStatic
        fun trackAppNotExist(
            refInfo: RefInfo,
            isColdLaunch: Boolean?,
            deeplink: String?,
            params: HashMap<String, Any?>? = null
        ) {
            val oneTrackParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                ?: HashMap()
            oneTrackParams["ref"] = "unrecorded"
            oneTrackParams["page_title"] = "detail_page_unrecorded"
            oneTrackParams["item_type"] = "app_info"
            params?.let { oneTrackParams.putAll(it) }
            refInfo.addLocalOneTrackParams(oneTrackParams)
            trackOpenDirectDeeplink(
                requestResult = ITEM_POS_APP_UNRECORDED,
                oneTrackParams = oneTrackParams,
                isColdLaunch = isColdLaunch,
                deeplink = deeplink
            )
        }

        /**
         * Reports how long the user waited before backing out. duration is dm_back_timestamp minus
         * the application start time on a cold launch, or minus the join-activity timestamp on a
         * hot launch. fetch_basicinfo_duration is dm_back_timestamp minus fetchDataStartTime.
         * Example: hot launch, join 1000, back 1600 and fetch start 1200 give duration 600 and
         * fetch 400. Returns without tracking when the activity has no intent.
         */
        fun trackRequestCancelIfNeed(
            baseActivity: BaseActivity,
            fetchDataStartTime: Long,
            refInfo: RefInfo?,
        ) {
            val intent = baseActivity.intent ?: return
            // A missing extra reads as 0, so the subtractions below then produce negative
            // durations.
            val dmBackTs = ExtraParser.getLongFromIntent(
                intent,
                "dm_back_timestamp",
                0L
            )
            val joinActivityTs = ExtraParser.getLongFromIntent(
                intent,
                "open_dm_deeplink_joinactivity_timestamp",
                0L
            )
            val isColdLaunch = ExtraParser.getBooleanFromIntent(
                intent,
                "open_dm_deeplink_launch_type",
                false
            )
            // deeplink打开耗时
            val deeplink2Start = if (isColdLaunch) {
                dmBackTs - MarketApp.getApplicationStartTime()
            } else {
                dmBackTs - joinActivityTs
            }
            val fetchBasicInfoDuration = dmBackTs - fetchDataStartTime
            val extraParams = hashMapOf<String, Any?>()
            extraParams["duration"] = deeplink2Start
            extraParams["fetch_basicinfo_duration"] = fetchBasicInfoDuration
            trackOpenDirectDeeplink(baseActivity, "cancel", refInfo, extraParams)
        }

        /**
         * Uses the same duration arithmetic as trackRequestCancelIfNeed, but the caller supplies
         * launch type and deeplink, and a null isColdLaunch counts as hot. Base params come
         * straight from refInfo, and the event is sent asynchronously with request_result
         * "cancel".
         */
        @JvmStatic
        fun trackRequestCancel(
            intent: Intent?, refInfo: RefInfo,
            fetchBasicInfoStartTime: Long,
            isColdLaunch: Boolean?, deeplink: String?
        ) {
            val dmBackTs = ExtraParser.getLongFromIntent(
                intent,
                "dm_back_timestamp",
                0L
            )
            val joinActivityTs = ExtraParser.getLongFromIntent(
                intent,
                "open_dm_deeplink_joinactivity_timestamp",
                0L
            )
            val deeplink2Start = if (isColdLaunch == true) {
                dmBackTs - MarketApp.getApplicationStartTime()
            } else {
                dmBackTs - joinActivityTs
            }
            val fetchBasicInfoDuration = dmBackTs - fetchBasicInfoStartTime

            val extraParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                ?: HashMap()
            extraParams["duration"] = deeplink2Start
            extraParams["fetch_basicinfo_duration"] = fetchBasicInfoDuration

            Log.i(TAG, "trackRequestCancel")
            trackOpenDirectDeeplink("cancel", extraParams, isColdLaunch, deeplink)
        }

        /**
         * Builds the page-view item params: the page analytics params merged with a false flag,
         * refs with a "_detailV2Page" suffix, and the cold-start flag and time since main process
         * start as ext values. It also adds landing page and minicard types from the hosting
         * activity's intent. Nothing is tracked when createItemParams returns null.
         */
        fun trackPvEvent(iNativeContext: INativeFragmentContext<BaseFragment>, isRepeatPV: Boolean) {
            val refInfo = iNativeContext.pageRefInfo
            val pvParams = NativeAnalyticUtils.createItemParams(refInfo, false)
            if (pvParams != null) {
                pvParams.addAll(iNativeContext.analyticsParams, false)
                pvParams.add("refs", refInfo.refs + "_detailV2Page")
                pvParams.addExt(
                    "isColdStart", iNativeContext.uiContext.isColdStart
                )
                pvParams.addExt(
                    "timeSinceColdStart",
                    MarketApp.sinceMainProcessStart()
                )
                val uiContext = iNativeContext.uiContext
                // A cast, so a uiContext whose context() is not an Activity throws
                // ClassCastException.
                val activity = uiContext.context() as Activity
                pvParams.add("landingPageType",
                    ExtraParser.getStringFromIntent(activity.intent, "landingPageType", null)
                )
                val activity1 = uiContext.context() as Activity
                pvParams.add("minicardType",
                    ExtraParser.getStringFromIntent(activity1.intent, "minicardType", null)
                )
                NativeAnalyticUtils.trackNativePvEvent(pvParams, isRepeatPV)
            }
        }

        /**
         * Sampled report of how long the detail page took to show. Spend time is elapsedRealtime
         * minus startShowTime, so startShowTime must come from SystemClock.elapsedRealtime().
         */
        fun trackShowSpendTime(appDetail: AppDetailV3, isCallSuccess: Boolean, startShowTime: Long) {
            // Debug builds always report. Otherwise the report is sent when the configured rate is
            // at least a random int in 0..999. For example, a rate of 50 passes on 51 of 1000
            // draws; 999 or more always passes, and a negative rate never does.
            val canTrack = MarketUtils.DEBUG
                    || ClientConfig.get().sampleReportDetailShowTime >= Random().nextInt(1000)
            if (!canTrack) {
                return
            }
            val stub = AnalyticParams.commonParams()
            val isDownloading = !CollectionUtils.isEmpty(DownloadInstallInfo.getRunningApps())
            stub.addExt("isDownloading", isDownloading)
            stub.addExt("isSuccess", isCallSuccess)
            stub.addExt("spendTime", SystemClock.elapsedRealtime() - startShowTime)
            stub.addExt("packageName", appDetail.appInfo?.packageName ?: "")
            AnalyticsUtils.trackEvent(
                "REQUEST",
                "report_detail_show_spend_time",
                stub
            )
        }

        /**
         * Sends two events for one click: a native click with pos equal to clickType, and a
         * OneTrack "click" with item fields. Null item values are put into the map as they are.
         */
        fun detailTrackClick(
            iNativeContext: INativeFragmentContext<BaseFragment>, itemId: Long?, itemName: String?,
            itemType: String?, showType: String?, clickType: String
        ) {
            trackClickEvent(iNativeContext, clickType)
            val oneTrackParams = HashMap<String, Any?>()
            oneTrackParams["item_type"] = itemType
            oneTrackParams["item_name"] = itemName
            oneTrackParams["item_id"] = itemId
            oneTrackParams["show_type"] = showType
            trackOneTrackEvent(
                iNativeContext, "click", oneTrackParams
            )
        }

        /**
         * Attaches the page's RefInfo to the event, so callers only supply the event name and the
         * item fields.
         */
        @JvmStatic
        fun trackOneTrackEvent(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            eventName: String,
            oneTrackParams: HashMap<String, Any?>
        ) {
            OneTrackAnalyticUtils.trackEvent(
                eventName,
                oneTrackParams,
                iNativeContext.pageRefInfo
            )
        }

        /**
         * Runs only for an external launch that has an intent. The render flag is set on the
         * intent before the timestamp check, so it is set even when no event follows. The event is
         * sent only when both the deeplink and join-activity timestamps are non-zero.
         */
        fun trackRenderingSuccess(iNativeContext: INativeFragmentContext<BaseFragment>, intent: Intent?) {
            if (intent == null) {
                return
            }
            if (!iNativeContext.uiContext.isFromExternal) return
            intent.putExtra("dm_render_suc", true)
            val renderingSucTs = SystemClock.elapsedRealtime()
            val openDmDeeplinkTs =
                ExtraParser.getLongFromIntent(
                    intent,
                    "open_dm_deeplink_timestamp", 0L
                )
            val joinActivityTs =
                ExtraParser.getLongFromIntent(
                    intent,
                    "open_dm_deeplink_joinactivity_timestamp", 0L
                )
            if (openDmDeeplinkTs != 0L && joinActivityTs != 0L) {
                val isColdLaunch =
                    ExtraParser.getBooleanFromIntent(
                        intent,
                        "open_dm_deeplink_launch_type", false
                    )
                // 耗时打点
                val applicationStartTime = if (isColdLaunch) {
                    MarketApp.getApplicationStartTime()
                } else {
                    joinActivityTs
                }
                val coldStartDuration = joinActivityTs - applicationStartTime
                val start2DeeplinkDuration = openDmDeeplinkTs - applicationStartTime
                val deeplink2RenderingDuration = renderingSucTs - openDmDeeplinkTs
                val start2RenderingDuration = renderingSucTs - applicationStartTime
                // These two fetch durations are read from extras; a missing one is reported as 0.
                val fetchBasicInfoDuration = ExtraParser.getLongFromIntent(intent, "fetch_basicinfo_duration", 0L)
                val fetchDetailTabDuration = ExtraParser.getLongFromIntent(intent,  "fetch_detailinfo_duration", 0L)
                val renderingDuration = RenderingDuration(
                    coldStartDuration,
                    start2DeeplinkDuration,
                    deeplink2RenderingDuration,
                    start2RenderingDuration,
                    fetchBasicInfoDuration,
                    fetchDetailTabDuration,
                )
                trackDirectRenderingSuccess(
                    renderingDuration, isColdLaunch,
                    ExtraParser.getStringFromIntent(
                        intent,
                        "open_dm_deeplink"
                    ),
                    iNativeContext.pageRefInfo
                )
            }

        }

        /**
         * Always logs every duration. The "request" event with request_result rendering_suc is
         * sent synchronously, but only when the start-to-deeplink, deeplink-to-rendering and
         * start-to-rendering durations are not null. The cold-start and fetch durations are put
         * into the event as they are.
         */
        @JvmStatic
        fun trackDirectRenderingSuccess(
            duration: RenderingDuration, isColdLaunch: Boolean?,
            deeplink: String?, refInfo: RefInfo
        ) {
            Log.i(
                "RenderingDuration",
                "direct_deeplink(rendering_suc) duration:\n"
                        + "coldStart: ${duration.coldStartDuration} ms,\n"
                        + "start2Deeplink duration: ${duration.start2DeeplinkDuration} ms,\n"
                        + "deeplink2Rendering duration: ${duration.deeplink2RenderingDuration} ms,\n"
                        + "start2Rendering duration: ${duration.start2RenderingDuration} ms,\n"
                        + "fetchBasicInfo duration: ${duration.fetchBasicInfoDuration} ms,\n"
                        + "fetchDetailTab duration: ${duration.fetchDetailTabDuration} ms,\n"
                        + "isColdLaunch: $isColdLaunch"
            )

            val coldStartDuration = duration.coldStartDuration
            val start2DeeplinkDuration = duration.start2DeeplinkDuration
            val deeplink2RenderingDuration = duration.deeplink2RenderingDuration
            val start2RenderingDuration = duration.start2RenderingDuration

            val fetchBasicInfoDuration = duration.fetchBasicInfoDuration
            val fetchDetailTabDuration = duration.fetchDetailTabDuration
            if (start2DeeplinkDuration != null && deeplink2RenderingDuration != null
                && start2RenderingDuration != null
            ) {
                val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                    ?: HashMap()
                params["cold_start_duration"] = coldStartDuration
                params["start_deeplink_duration"] = start2DeeplinkDuration
                params["deeplink_rendering_duration"] = deeplink2RenderingDuration
                params["start_rendering_duration"] = start2RenderingDuration
                params["fetch_basicinfo_duration"] = fetchBasicInfoDuration
                params["fetch_detailinfo_duration"] = fetchDetailTabDuration
                addOpenDirectDeeplinkParams(
                    params, "rendering_suc", isColdLaunch, deeplink
                )
                OneTrackAnalyticUtils.trackEvent("request", params)
            }
        }

        /**
         * Builds the same params as trackPvEvent but reports them through trackNativeViewEvent,
         * with no repeat flag.
         */
        fun trackViewEvent(iNativeContext: INativeFragmentContext<BaseFragment>) {
            val refInfo = iNativeContext.pageRefInfo
            val stub = NativeAnalyticUtils.createItemParams(refInfo, false)
            if (stub != null) {
                stub.addAll(iNativeContext.analyticsParams, false)
                stub.add("refs", refInfo.refs + "_detailV2Page")
                stub.addExt(
                    "isColdStart", iNativeContext.uiContext.isColdStart
                )
                stub.addExt(
                    "timeSinceColdStart",
                    MarketApp.sinceMainProcessStart()
                )
                val uiContext = iNativeContext.uiContext
                val activity = uiContext.context() as Activity
                stub.add("landingPageType",
                    ExtraParser.getStringFromIntent(activity.intent, "landingPageType", null)
                )
                val activity1 = uiContext.context() as Activity
                stub.add("minicardType",
                    ExtraParser.getStringFromIntent(activity1.intent, "minicardType", null)
                )
                NativeAnalyticUtils.trackNativeViewEvent(stub)
            }
        }

        /**
         * Reports exposure of one section; pos defaults to showType. The page analytics params are
         * passed alongside the item params instead of being merged into them.
         */
        fun trackViewEvent(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            showType: String,
            pos: String? = showType
        ) {
            val refInfo = iNativeContext.pageRefInfo
            val stub = NativeAnalyticUtils.createItemParams(refInfo, false)
            if (stub != null) {
                stub.add("pos", pos)
                stub.addExt("showType", showType)
                stub.add("refs", refInfo.refs + "_detailV2Page")
                NativeAnalyticUtils.trackNativeViewEvent(
                    iNativeContext.analyticsParams,
                    stub
                )
            }
        }

        /**
         * Reports a click; pos defaults to clickType. extraParams are added after pos, clickType
         * and refs, and the event is sent through trackNativeAdClickEvent together with the page
         * analytics params.
         */
        fun trackClickEvent(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            clickType: String,
            pos: String? = clickType,
            extraParams: HashMap<String, Any?>? = null
        ) {
            val refInfo = iNativeContext.pageRefInfo
            val stub = NativeAnalyticUtils.createItemParams(refInfo, false)
            if (stub != null) {
                stub.add("pos", pos)
                stub.addExt("clickType", clickType)
                stub.add("refs", refInfo.refs + "_detailV2Page")
                if (extraParams != null) {
                    stub.addAll(extraParams)
                }
                NativeAnalyticUtils.trackNativeAdClickEvent(
                    iNativeContext.analyticsParams,
                    stub
                )
            }
        }

        /**
         * Sends a OneTrack "click" with item_type "button"; item_id and show_type are not set.
         */
        fun trackDownloadGuideButtonClick(itemName: String, refInfo: RefInfo) {
            val oneTrackParams = HashMap<String, Any?>()
            oneTrackParams["item_type"] = "button"
            oneTrackParams["item_name"] = itemName
            OneTrackAnalyticUtils.trackEvent(
                "click",
                oneTrackParams,
                refInfo
            )
        }

        /**
         * duration is elapsedRealtime minus openDmDeeplinkTs, so the timestamp must come from
         * SystemClock.elapsedRealtime(). Only request_type, request_result and duration are set
         * here, and refInfo is passed to trackEvent.
         */
        fun trackDeepLinkLoadSuccess(openDmDeeplinkTs: Long, refInfo: RefInfo) {
            // deeplink打开耗时
            val deeplink2LoadDuration = SystemClock.elapsedRealtime() - openDmDeeplinkTs
            val extraParams = hashMapOf<String, Any?>()
            extraParams["request_type"] = "deeplink_request"
            extraParams["request_result"] = "load_success"
            extraParams["duration"] = deeplink2LoadDuration
            OneTrackAnalyticUtils.trackEvent("request", extraParams, refInfo)
        }

        /**
         * 打点-用户取消加载
         */
        fun trackDirectRenderingCancel(
            start2Cancel: Long, isColdLaunch: Boolean?, deeplink: String?,
            refInfo: RefInfo?
        ) {
            // Logs before the zero check, so a cancel with zero duration is still logged.
            Log.i(
                "RenderingDuration",
                "direct_deeplink(rendering_cancel) duration:\n"
                        + "start2Cancel: $start2Cancel ms,\n"
                        + "isColdLaunch: $isColdLaunch, \n"
                        + "deeplink: $deeplink"
            )
            // Only a duration of exactly 0 is dropped; any other value, negative included, is
            // tracked.
            if (start2Cancel == 0L) {
                return
            }
            // A null refInfo, or a null result from createOneTrackParams, leaves an empty map that
            // holds only the duration and the deeplink fields.
            val oneTrackParams =
                (if (refInfo != null) OneTrackAnalyticUtils.createOneTrackParams(refInfo) else null)
                    ?: hashMapOf()
            oneTrackParams["duration"] = start2Cancel
            addOpenDirectDeeplinkParams(
                oneTrackParams, "rendering_cancel", isColdLaunch, deeplink
            )
            // Sent synchronously on the calling thread with request_result rendering_cancel.
            OneTrackAnalyticUtils.trackEvent("request", oneTrackParams)
        }
    }
}
