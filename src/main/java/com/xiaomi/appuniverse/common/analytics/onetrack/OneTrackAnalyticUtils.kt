/*
 * Builds and sends OneTrack analytics events for downloads, subscriptions, uninstalls, H5 pages,
 * searches and clicks. Every path ends in the two-argument trackEvent. It merges common
 * parameters, fills defaults for exp_id and crowd_id, renames the oneTrackRef keys to ref, refs
 * and sub_ref, derives a tip string, caches the event and then sends it. The three-argument
 * trackEvent first expands a RefInfo's stored JSON parameters so that explicit parameters override
 * them. getPageParams gathers page context under the oneTrack* names that trackEvent later
 * renames, and getButtonWord derives the reported label of an app's action button.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import android.content.Context

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragmentWithTab
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.getSubscribeStateWithBetaTest
import com.xiaomi.appuniverse.common.utils.shouldUseSubscribeButton
import com.xiaomi.appuniverse.common.utils.HomeSearchBoxStyleManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.SinglePageWebFragment
import com.xiaomi.appuniverse.util.Algorithms
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThermalStateMonitor

import java.util.concurrent.CopyOnWriteArraySet

import org.apache.commons.lang.StringUtils
import org.json.JSONException
import org.json.JSONObject

class OneTrackAnalyticUtils {
    companion object {
        /**
         * addAssetListParams joins these ids. The set keeps insertion order, and its iterators
         * work on a snapshot, so an add during a join does not throw.
         */
        val assetIdSet: CopyOnWriteArraySet<String> = CollectionUtils.newCopyOnWriteArraySet()
        private const val SEARCH_BT = "search_bt"
        const val TRACK_SUBSCRIBE = "subscribe"
        const val TRACK_SUBSCRIBE_AUTO = "subscribe_auto"
        const val TRACK_SUBSCRIBE_CANCEL = "subscribe_cancel"
        const val TAG = "OneTrackAnalyticUtils"

        @JvmStatic
        @JvmOverloads
        fun trackDownload(
            appInfo: AppInfo?,
            actionMode: String,
            refInfo: RefInfo,
            extraParams: Map<String, Any?>? = null
        ) {
            // An empty action mode reports nothing. A null appInfo also skips the event.
            if (actionMode.isEmpty()) return
            appInfo?.let {
                val params = HashMap<String, Any?>()
                refInfo.sourceOneTrackParamsAsMap?.let { sourceParams -> params.putAll(sourceParams) }
                // When the ref carries auto_download "true", the mode gets an _AUTO suffix unless
                // it already contains one. For example, "install" becomes "install_AUTO", while
                // "install_AUTO" stays as it is. The check is case-sensitive.
                if ("true" == refInfo.getTransmitParam("auto_download") && !actionMode.contains(
                        "_AUTO"
                    )
                ) {
                    params["download_result"] = "${actionMode}_AUTO"
                } else {
                    params["download_result"] = actionMode
                }
                params["thermal_mode"] =
                    ThermalStateMonitor.instance.isThermalUp()
                params["download_ref"] = refInfo.downloadRef
                // Extra parameters are merged last, so they override the source, result, thermal
                // and download_ref values set above.
                extraParams?.let { extras -> params.putAll(extras) }
                trackEvent("download", params, refInfo)
            }
        }

        @JvmStatic
        fun trackSubscribe(appInfo: AppInfo?, refInfo: RefInfo, autoSubscribe: Boolean = false) {
            appInfo?.let {
                val params = HashMap<String, Any?>()
                // Source parameters go in first, so the subscribe_result written below always
                // replaces a same-named key that came from them.
                refInfo.sourceOneTrackParamsAsMap?.let { sourceParams -> params.putAll(sourceParams) }
                if (autoSubscribe) {
                    params["subscribe_result"] =
                        TRACK_SUBSCRIBE_AUTO
                } else {
                    params["subscribe_result"] = TRACK_SUBSCRIBE
                }
                trackEvent("subscribe", params, refInfo)
            }
        }

        @JvmStatic
        fun trackUnsubscribe(appInfo: AppInfo?, refInfo: RefInfo) {
            appInfo?.let {
                val params = HashMap<String, Any?>()
                refInfo.sourceOneTrackParamsAsMap?.let { sourceParams -> params.putAll(sourceParams) }
                params["subscribe_result"] =
                    TRACK_SUBSCRIBE_CANCEL
                trackEvent("subscribe", params, refInfo)
            }
        }

        @JvmStatic
        fun trackUninstall(packageName: String) {
            val params = HashMap<String, Any?>()
            params["package_name"] = packageName
            trackEvent("uninstall", params)
        }

        @JvmStatic
        fun trackEventForH5(eventName: String, jsonString: String) {
            val params = HashMap<String, Any?>()
            // The JSONObject constructor throws JSONException on malformed text. That exception is
            // not caught here, so it reaches the caller.
            val json = JSONObject(jsonString)
            params.putAll(Algorithms.convertJsonToMap(json))
            trackEvent(eventName, params)
        }

        @JvmStatic
        @JvmOverloads
        fun trackEvent(eventName: String, params: Map<out String?, *>? = null, refInfo: RefInfo?) {
            val event = HashMap<String, Any?>()
            // RefInfo parameters are merged first and explicit params second, so the explicit
            // value wins on a shared key. Both then override the common parameters added in the
            // two-argument overload.
            val refInfoParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
            if (refInfoParams != null) {
                event.putAll(refInfoParams)
            }
            @Suppress("UNCHECKED_CAST")
            params?.let { event.putAll(it as Map<String, Any?>) }
            trackEvent(eventName, event)
        }

        @JvmStatic
        fun trackEvent(eventName: String, anyParams: MutableMap<out String?, *>) {
            // The caller's map is cast and written in place: exp_id, crowd_id, the renamed ref
            // keys, tip and exp_style all land in it. A caller that reuses the map will see these
            // keys afterwards.
            @Suppress("UNCHECKED_CAST") val params = anyParams as MutableMap<String, Any?>
            val event = HashMap<String, Any?>()
            // Common parameters go in first, so any key in params replaces them at the final
            // merge.
            event.putAll(OneTrackParams.commonParams())
            params["exp_id"] =
                OneTrackParams.Companion.AppCommonParams.expId
            // A missing or empty crowd_id falls back to the stored preference. If no preference is
            // stored, it becomes "empty".
            var crowdId = (params["crowd_id"] ?: "").toString()
            if (crowdId.isEmpty()) {
                //参数为空的时候，取默认值"empty"
                crowdId = PrefUtils.getString("crowd_id", "empty")
                params["crowd_id"] = crowdId
            }
            //OneTrackRef拆分
            var oneTrackRef = (params["oneTrackRef"] ?: "").toString()
            // Renaming happens only when oneTrackRef is non-empty. Because remove returns null for
            // an absent key, refs or sub_ref may be set to null.
            if (oneTrackRef.isNotEmpty()) {
                params["ref"] =
                    params.remove("oneTrackRef")
                params["refs"] =
                    params.remove("oneTrackRefs")
                params["sub_ref"] =
                    params.remove("oneTrackSubRef")
            }
            // This must run after the rename above, because it reads the ref and sub_ref keys.
            assemblyTips(params)
            //exp_style 只在page类型的view事件上报
            if ("view" == eventName) {
                val type =
                    (params["item_type"] ?: "").toString()
                // exp_style is added only to view events whose item_type is page.
                if (TextUtils.equals(
                        type,
                        "page"
                    )
                ) {
                    params["exp_style"] =
                        HomeSearchBoxStyleManager.homeSearchBoxStyle
                }
            }
            event.putAll(params)
            // The event is cached even when OneTrackManager has no OneTrack instance. In that case
            // the null-checked call below sends nothing.
            UserBehaviorOneTrackRecord.cacheReportData(eventName, event)
            OneTrackManager.getInstance().oneTrack?.track(eventName, event)
        }

        @JvmStatic
        fun trackAdEvent(eventName: String, params: Map<String, Any?>, adMonitor: List<String>? = null) {
            // Parameters are passed straight through. The common parameters, defaults, renaming
            // and tip that trackEvent applies are not added.
            OneTrackManager.getInstance().oneTrack?.adTrack(eventName, params, adMonitor)
        }

        /**
         * 对于onetrack上报之前的全局大数据数据校对
         *
         * @param params 埋点上报参数列表
         */
        private fun assemblyTips(params: MutableMap<String, Any?>) {
            // Builds a string from dot- and bar-separated parts. For example, ref
            // native_market_home, sub_ref native_market_feature, item_type app, card_id 5 and
            // card_position 3 give 76.1|1.2|5.3.0.
            val tip = StringBuilder()
            tip.append("76")
            val ref = ((params["ref"] ?: "").toString())
            when(ref) {
                "native_market_home" -> {
                    tip.append(".").append("1")
                }
                "native_market_game" -> {
                    tip.append(".").append("2")
                }
                else -> { //ref为空或者没有匹配到
                    // Any other ref, including an empty one, returns without writing tip, so any
                    // tip already in params is kept.
                    return
                }
            }
            // A missing card_id or card_position defaults to "0". A query item appends ".1" and
            // leaves the card id out.
            val cardId = (params["card_id"] ?: "0").toString()
            val type =
                (params["item_type"] ?: "").toString()
            val subRef = (params["sub_ref"] ?: "").toString()
            if ("native_market_feature" == subRef || "native_market_suggest" == subRef) {
                tip.append("|").append("1")
            }
            if ("query" == type) {
                tip.append(".").append("1")
            } else {
                tip.append(".").append("2")
                    .append("|").append(cardId)
            }
            val x =
                (params["card_position"] ?: "0").toString()
            tip.append(".").append(x).append(".").append("0")
            params["tip"] = tip.toString()
        }

        /**
         * 用于创建onetrack上报所需要的前缀参数
         *
         * @param oneTrackParams 在pageTag中添加的ref、refs、sub_ref参数
         *
         * @return 生成的参数集
         */
        fun createOneTrackParams(oneTrackParams: String?): HashMap<String, Any?>? {
            return createItemParams(oneTrackParams)
        }

        @JvmStatic
        fun createOneTrackParams(refInfo: RefInfo?): HashMap<String, Any?>? {
            // Reads the JSON stored under the local OneTrack param key. A null refInfo gives null.
            return createOneTrackParams(
                refInfo?.getOneTrackParam(
                    "oneTrackParam_localOneTrackParams"
                )
            )
        }

        /**
         * 将json格式的OneTrackParam解析为参数集
         *
         * @param oneTrackParams json格式的参数
         *
         * @return 解析后的参数集，为空或解析失败时返回null
         */
        private fun createItemParams(oneTrackParams: String?): HashMap<String, Any?>? {
            // Null or empty input returns null rather than an empty map, and trackEvent checks for
            // that before merging.
            if (oneTrackParams.isNullOrEmpty()) {
                return null
            }
            try {
                val params = HashMap<String, Any?>()
                JSONObject(oneTrackParams).let {
                    val keys = it.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // Values are copied exactly as org.json returns them. Nested objects stay
                        // JSONObject or JSONArray, and a JSON null stays JSONObject.NULL rather
                        // than Kotlin null.
                        params[key] = it[key]
                    }
                }
                return params
            } catch (e: JSONException) {
                // If the debug helper does not throw, malformed JSON falls through to the null
                // return below.
                ExceptionUtils.throwExceptionIfDebug(e)
            }
            return null
        }

        /**
         * 用于向onetrack上报参数中添加当前页面的页面参数
         *
         * @param fragment 跟当前页面相关的fragment页面
         * @param pageParams 用于上报onetrack的参数
         */
        private fun getFragmentParams(
            fragment: INativeFragmentContext<*>,
            pageParams: NonNullMap<String, Any?>
        ): NonNullMap<String, Any?> {
            // The launch and title keys are written only when the page RefInfo has local params.
            // optString gives "" for a key that is missing.
            fragment.pageRefInfo.localOneTrackParams?.apply {
                pageParams["launch_ref"] =
                    optString("launch_ref")
                pageParams["launch_source_package"] =
                    optString("launch_source_package")
                pageParams["page_title"] =
                    optString("page_title")
            }
            // These are stored under oneTrack* names, which trackEvent later renames to ref, refs
            // and sub_ref.
            pageParams["oneTrackRef"] = fragment.oneTrackRef
            pageParams["oneTrackRefs"] = fragment.oneTrackRefs
            pageParams["oneTrackSubRef"] = fragment.oneTrackSubRef
            return pageParams
        }

        @JvmStatic
        fun addAssetListParams(refInfo: RefInfo?) {
            // Joining an empty set gives "", and in that case nothing is added to refInfo.
            val ids = StringUtils.join(assetIdSet, ",")
            if (ids.isNotEmpty() && refInfo != null) {
                refInfo.addLocalOneTrackParams("asset_list", ids)
            }
        }

        @JvmStatic
        fun getClientSessionId(): String {
            return OneTrackParams.getSessionIdValue()
        }

        @JvmStatic
        fun getPageParams(context: Context): HashMap<String, Any?> {
            // Only a BaseActivity yields parameters. Any other Context gets an empty map.
            return if (context is BaseActivity) {
                NonNullMap<String, Any?>(HashMap()).apply {
                    val baseFragment = context.getCurrentFragment()
                    // Branches are tested from top to bottom, and the first matching type wins. A
                    // fragment implementing INativeFragmentContext therefore takes the first
                    // branch even if it also matches a later type.
                    when (baseFragment) {
                        is INativeFragmentContext<*> -> {
                            getFragmentParams(baseFragment, this)
                        }
                        is NativeSearchResultFragmentWithTab -> {
                            // If the search fragment has no result sub-fragment, the map stays
                            // empty.
                            baseFragment.getResultSubFragment()?.let {
                                getFragmentParams(it, this)
                            }
                        }
                        is SinglePageWebFragment -> {
                            baseFragment.run {
                                put(
                                    "launch_ref",
                                    pageRef
                                )
                                put(
                                    "launch_source_package",
                                    sourcePackage
                                )
                                put("page_title", context.title)
                                // Both ref keys get the sub-page tag, so ref and sub_ref report
                                // the same value after trackEvent renames them.
                                put("oneTrackRef", onCreateSubPageTag())
                                put(
                                    "oneTrackSubRef",
                                    onCreateSubPageTag()
                                )
                            }
                        }
                        is BaseFragment -> {
                            baseFragment.run {
                                put(
                                    "launch_ref",
                                    pageRef
                                )
                                put(
                                    "launch_source_package",
                                    sourcePackage
                                )
                                put("page_title", context.title)
                                put("oneTrackRef", pageTag)
                                put(
                                    "oneTrackSubRef",
                                    pageTag
                                )
                            }
                        }
                        else -> {
                            // When no fragment branch matches, the activity's own ref, source
                            // package and page tag are used.
                            put("launch_ref", context.pageRef)
                            put(
                                "launch_source_package",
                                context.sourcePackage
                            )
                            put("page_title", context.title)
                            put("oneTrackRef", context.pageTag)
                            put("oneTrackSubRef", context.pageTag)
                        }
                    }
                }.let {
                    // The result is copied into a plain HashMap to match the declared return type.
                    HashMap(it)
                }
            } else {
                HashMap()
            }
        }

        /**
         * 获取按钮文案
         */
        @JvmStatic
        fun getButtonWord(packageName: String?): String? {
            // A null package returns null. A package with no AppInfo returns "unknow".
            var buttonWord: String? = null
            if (packageName != null) {
                buttonWord = "unknow"
                val appInfo = AppInfo.getByPackageName(packageName, false)
                val localAppInfo = LocalAppManager.getManager().getLocalAppInfo(packageName)
                val info = DownloadInstallInfo.get(packageName, false)
                appInfo?.also {
                    // Checks run in a fixed order: subscribe button, quick game, quick app, cloud
                    // game, then install status and version. For example, an installed app with a
                    // local versionCode of 10 and a server versionCode of 12 gives "update", while
                    // equal versions give "open". A missing local record counts as version 0.
                    buttonWord = if (it.shouldUseSubscribeButton()) {
                        if (it.getSubscribeStateWithBetaTest() ==
                            AppInfo.AppSubscribeState.SUBSCRIBED.state
                        ) {
                            "subscribed"//√已订阅
                        } else {
                            "can_subscribe"//+预约
                        }
                    } else if (it.isQuickGame) {
                        "quick_open" //快游戏打开
                    } else if (it.isQuickApp) {
                        "open"
                    } else if (it.isCloudGame) {
                        "cloud_play"
                    } else if (it.status == AppInfo.AppStatus.STATUS_NORMAL && localAppInfo == null) {
                        "install"
                    } else if (it.status != AppInfo.AppStatus.STATUS_INSTALLED) {
                        // This branch reports "pause" only when a download record exists and is
                        // paused. Otherwise it reports "unknow".
                        if (info?.isPaused == true) "pause" else "unknow"
                    } else if ((localAppInfo?.versionCode
                            ?: 0) < it.versionCode
                    ) {
                        "update"
                    } else {
                        "open"
                    }
                }
            }
            return buttonWord
        }

        @JvmStatic
        fun trackSearchClick(oneTrackParams:HashMap<String, Any?>) {
            // The caller's map is changed in place, and both keys are overwritten before sending.
            oneTrackParams["item_type"] =
                "function"
            oneTrackParams["item_name"] =
                SEARCH_BT
            trackEvent("click", oneTrackParams)
        }
    }
}
