/*
 * Reports download-button events to two analytics channels. trackEvent builds the common
 * parameters plus item parameters from the RefInfo, and sends a plain event or, when a click
 * monitor URL is available, an ad-monitored event. The OneTrack helpers merge parameter maps and
 * send click and download events. The two open-tracking methods decide whether the app counts as
 * an ad and whether a deeplink was used, then call these senders.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.data.WebResourceManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class DownloadButtonTrackUtils {

    /**
     * A named companion, so its members are called on the class name.
     */
    companion object DownloadTrack {

        const val TAG = "DownloadTrack"

        /**
         * 0：开始
         * 1：成功
         * 2：失败
         */
        const val AD_OPEN_TRACK_START = 0
        const val AD_OPEN_TRACK_SUCCESS = 1
        const val AD_OPEN_TRACK_FAIL = 2

        /**
         * Adds the caller's analyticParams last, after the fixed keys. Null app or ref fields are
         * passed to add as null.
         */
        private fun getAnalyticParams(appInfo: AppInfo?, actionMode: String, refInfo: RefInfo?, action: String?, analyticParams: AnalyticParams?): AnalyticParams {
            return AnalyticParams.commonParams()
                .add("appId", appInfo?.appId)
                .add("actionMode", actionMode)
                .add("pn", appInfo?.packageName)
                .add("refs", refInfo?.refs)
                .add("pos", refInfo?.getExtraParam("pos"))
                .add("ex", appInfo?.ext)
                .add("ad", appInfo?.ads)
                .add("outerTraceId", appInfo?.outerTraceId)
                .add("progressAreaAction", action)
                .addAll(analyticParams)
        }

        /**
         * Only the exact string "1" marks an ad app; null, empty or any other value does not.
         */
        private fun isADApp(ads: String?): Boolean {
            return !TextUtils.isEmpty(ads) && "1" == ads
        }

        /**
         * 广告类应用点击打开的埋点上报
         */
        @JvmStatic
        fun onAdClickOpenAnalyticTrack(status: Int, refInfo: RefInfo?, appInfo: AppInfo?, canOpenDeeplink: Boolean) {
            if (refInfo == null) {
                return
            }
            // Counts as a deeplink launch only when a deeplink can be opened and the ref's
            // isDpLinkFromOperate is not the string "true". For example, canOpenDeeplink true with
            // that flag "true" is reported as a package-name launch.
            val isDeeplink = canOpenDeeplink && refInfo.isDpLinkFromOperate != "true"
            val isADApp = isADApp(refInfo.getExtraParam("ad"))
            // Launch tracking is sent for ad apps only; other apps send nothing here.
            if (!isADApp) return
            // Any status other than the three AD_OPEN_TRACK constants returns without sending an
            // event.
            val eventType = when (status) {
                AD_OPEN_TRACK_START -> {
                    if (isDeeplink) "APP_LAUNCH_START_DEEPLINK" else "APP_LAUNCH_START_PACKAGENAME"
                }
                AD_OPEN_TRACK_SUCCESS -> {
                    if (isDeeplink) "APP_LAUNCH_SUCCESS_DEEPLINK" else "APP_LAUNCH_SUCCESS_PACKAGENAME"
                }
                AD_OPEN_TRACK_FAIL -> {
                    if (isDeeplink) "APP_LAUNCH_FAIL_DEEPLINK" else "APP_LAUNCH_FAIL_PACKAGENAME"
                }
                else -> return
            }
            trackEvent(
                appInfo = appInfo,
                refInfo = refInfo,
                eventType = eventType,
                action = "downloadButtonLaunch",
                actionMode = "APP_INSTALL_OPEN"
            )
        }

        /**
         * 上报触发主页打开的额外监播上报：
         * @param isStartAppSuccess 是否点击拉起应用成功
         * @param canOpenDeeplink 为true时上报return_result字段
         */
        fun onClickOpenTrack(refInfo: RefInfo?, appInfo: AppInfo?, isStartAppSuccess: Boolean, canOpenDeeplink: Boolean) {
            // Both inputs are required; if either is null, nothing is sent on any channel.
            if (refInfo == null || appInfo == null) return
            val adId = refInfo.getExtraParam("ad")
            val isADApp = isADApp(adId)
            // Ad apps send CLICK, and all others send COUNT_ONLY_CLICK, under the same action and
            // mode.
            trackEvent(
                appInfo = appInfo,
                refInfo = refInfo,
                eventType = if (isADApp) "CLICK" else "COUNT_ONLY_CLICK",
                action = "downloadButtonLaunch",
                actionMode = "APP_INSTALL_OPEN"
            )
            // 一踪上报
            val extraParam: HashMap<String, Any?>? = if (canOpenDeeplink) {
                HashMap<String, Any?>().apply { put("return_result", isStartAppSuccess) }
            } else {
                null
            }
            // open事件
            trackDownloadByOneTrack(refInfo, appInfo, "APP_INSTALL_OPEN", extraParam)
            // click事件
            trackClickByOneTrack(refInfo, extraParams = extraParam)
        }

        /**
         * 上报点击事件
         */
        fun trackClickByOneTrack(refInfo: RefInfo?, extraParams: HashMap<String, Any?>? = null) {
            if (refInfo != null) {
                // Maps are merged in order, and later keys overwrite earlier ones: parameters
                // built from the ref, then the ref's source parameters, then click_area, then the
                // caller's extras. So an extra "click_area" replaces "button".
                val params: HashMap<String, Any?> = HashMap()
                val clickParams: HashMap<String, Any?>? = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                if (clickParams != null) {
                    params.putAll(clickParams)
                }
                refInfo.sourceOneTrackParamsAsMap?.let {
                    params.putAll(it)
                }

                params["click_area"] = "button"
                if (extraParams != null) {
                    params.putAll(extraParams)
                }
                OneTrackAnalyticUtils.trackEvent("click", params)
            }
        }

        /**
         * 上报下载
         */
        @JvmOverloads
        fun trackDownloadByOneTrack(
            refInfo: RefInfo?,
            appInfo: AppInfo?,
            actionMode: String,
            extraParams: HashMap<String, Any?>? = null
        ) {
            // With a null refInfo the download event is silently skipped.
            if (refInfo != null) {
                OneTrackAnalyticUtils.trackDownload(appInfo, actionMode, refInfo, extraParams)
            }
        }

        /**
         * 下载按钮的埋点上报
         *
         * @param appInfo         AppInfo
         * @param refInfo         RefInfo
         * @param eventType       埋点类型
         * @param action          埋点的area
         * @param actionMode      当前的actionMode
         */
        fun trackEvent(appInfo: AppInfo?, refInfo: RefInfo?, eventType: String, action: String?, actionMode: String) {
            // With a null refInfo there are no item parameters and no monitor URL, so the plain
            // trackEvent path is taken.
            val nativeAnalyticParams = refInfo?.let { NativeAnalyticUtils.createItemParams(it) }
            val monitorUrl = nativeAnalyticParams?.let {
                // Takes the local OneTrack parameters out of the item parameters, so they are sent
                // again only in reshaped form under oneTrackParams.
                val oneTrackParams = it.remove("oneTrackParam_localOneTrackParams")
                if (oneTrackParams != null) {
                    try {
                        val params = JSONObject(oneTrackParams.toString())
                        // Renames the oneTrack-prefixed keys. If a source key is missing, remove
                        // returns null, and org.json's put with a null value drops the target key
                        // instead of storing null.
                        params.put("ref", params.remove("oneTrackRef"))
                        params.put("refs", params.remove("oneTrackRefs"))
                        params.put("sub_ref", params.remove("oneTrackSubRef"))
                        params.put("client_session_id", OneTrackAnalyticUtils.getClientSessionId())
                        params.put("web_version", WebResourceManager.getManager().webResVersion)
                        params.put("exp_id", OneTrackParams.getExpId())
                        val launchSourceType = OneTrackParams.getLaunchSourceType()
                        if (!launchSourceType.isNullOrEmpty()) {
                            params.put("launch_source_type", launchSourceType)
                        }
                        it.add("oneTrackParams", params)
                    } catch (e: JSONException) {
                        Log.e(TAG, e.message, e)
                    }
                }
                NativeAnalyticUtils.getClickMonitorUrl(eventType, it)
            }
            // Built after the block above, so it carries the reshaped oneTrackParams when parsing
            // succeeded.
            val analyticParams = getAnalyticParams(appInfo, actionMode, refInfo, action, nativeAnalyticParams)
            if (monitorUrl != null) {
                AnalyticsUtils.trackEventWithAdMonitor(eventType, refInfo?.ref, analyticParams, monitorUrl.toString())
            } else {
                AnalyticsUtils.trackEvent(eventType, refInfo?.ref, analyticParams)
            }
        }
    }
}
