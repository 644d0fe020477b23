/*
 * Builds analytics parameter maps for native list items, home-page videos and download refs, and
 * sends page-view, click, view and exposure events. Item maps from createItemParams carry the
 * local OneTrack JSON and the view and click monitor URLs under reserved keys. The track* methods
 * wrap the context in SingleEventTask or MultiEventTask, which are queued through ThreadUtils when
 * called on the main thread and run in place otherwise. When the context has a "ref", a task takes
 * those reserved keys out, adds session, web version, experiment and launch-source fields to the
 * OneTrack JSON, and passes everything to AnalyticsUtils. Because the tasks and helpers remove
 * keys from the maps they are given, those maps no longer hold the reserved keys after an event is
 * sent.
 */
package com.xiaomi.appuniverse.common.utils

import com.bumptech.glide.util.Util
import com.xiaomi.appuniverse.business_ui.main.home.view.HomePagePlayerView
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.VideoListModel
import com.xiaomi.appuniverse.data.WebResourceManager
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.splash.SplashAdInfo
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.SourcePackageUtil
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NativeAnalyticUtils {
    /**
     * Sends one event for a batch of items that share one context. The items come from
     * createItemParams, and the optional monitorUrls string is passed on unchanged.
     */
    class MultiEventTask(private val context: AnalyticParams, private val items: List<AnalyticParams>,
                         private val eventType: String, private val monitorUrls: String? = null) :
        Runnable {
        override fun run() {
            // Without a "ref" in the context nothing is sent, and the context and items keep all
            // of their keys.
            val ref = context.get("ref")
            if (ref != null) {
                // The context's own local OneTrack JSON is dropped, so in a batch only the
                // per-item JSON is enriched and forwarded.
                context.remove("oneTrackParam_localOneTrackParams")
                for (params in items) {
                    // remove both reads and deletes the key. Items that never had it are still
                    // sent, just without "oneTrackParams".
                    val localOneTrackParams =
                        params.remove("oneTrackParam_localOneTrackParams")
                    if (localOneTrackParams != null) {
                        try {
                            // The value is parsed from its toString, so a JSONObject or a JSON
                            // string both work. A malformed string throws a JSONException, which
                            // is caught below; that item then goes out without "oneTrackParams"
                            // but stays in the batch.
                            JSONObject(localOneTrackParams.toString()).apply {
                                // The locally staged oneTrack* keys are renamed to the reported
                                // names. If a staged key is missing, remove returns null, and
                                // org.json put with a null value leaves the target key unset.
                                put("ref", remove("oneTrackRef"))
                                put("refs", remove("oneTrackRefs"))
                                put(
                                    "sub_ref",
                                    remove("oneTrackSubRef")
                                )
                                put(
                                    "client_session_id",
                                    OneTrackAnalyticUtils.getClientSessionId()
                                )
                                put(
                                    "web_version",
                                    WebResourceManager.getManager().webResVersion
                                )
                                put(
                                    "exp_id",
                                    OneTrackParams.getExpId()
                                )
                                val launchSourceType = OneTrackParams.getLaunchSourceType()
                                // A null or empty launch source type is left out rather than sent
                                // as an empty value.
                                if (!launchSourceType.isNullOrEmpty()) {
                                    put("launch_source_type", launchSourceType)
                                }
                            }.let {
                                params.add("oneTrackParams", it)
                            }
                        } catch (e: JSONException) {
                            Log.e(TAG, e.message, e)
                        }
                    }
                }
                // With no monitor URLs the batch takes the plain multi-event path. Otherwise the
                // ad-monitor variant receives the string, which this task does not derive from the
                // items.
                if (monitorUrls.isNullOrEmpty()) {
                    AnalyticsUtils.trackMultiEvent(eventType, ref, context, items)
                    Log.d(TAG, "monitorUrls.isNullOrEmpty()")
                } else {
                    AnalyticsUtils.trackMultiEventWithAdMonitor(
                        eventType,
                        ref,
                        context,
                        items,
                        monitorUrls
                    )
                    Log.d(TAG, "monitorUrls is not null : $monitorUrls")
                }
            }
        }

    }

    /**
     * Sends one event built from a single context. Callers merge an item into the context first,
     * so here the context's own local OneTrack JSON is the one that gets enriched.
     */
    class SingleEventTask(private val context: AnalyticParams, private val eventType: String) :
        Runnable {
        override fun run() {
            val ref = context.get("ref")
            if (ref != null) {
                // Unlike the batch task, this consumes the context's own staged JSON and stores
                // the enriched copy back on the same context.
                val localOneTrackParams =
                    context.remove("oneTrackParam_localOneTrackParams")
                if (localOneTrackParams != null) {
                    try {
                        JSONObject(localOneTrackParams.toString()).apply {
                            put("ref", remove("oneTrackRef"))
                            put("refs", remove("oneTrackRefs"))
                            put("sub_ref", remove("oneTrackSubRef"))
                            put(
                                "client_session_id",
                                OneTrackAnalyticUtils.getClientSessionId()
                            )
                            put(
                                "web_version",
                                WebResourceManager.getManager().webResVersion
                            )
                            put(
                                "exp_id",
                                OneTrackParams.getExpId()
                            )
                            val launchSourceType = OneTrackParams.getLaunchSourceType()
                            if (!launchSourceType.isNullOrEmpty()) {
                                put("launch_source_type", launchSourceType)
                            }
                        }.let {
                            context.add("oneTrackParams", it)
                        }
                    } catch (e: JSONException) {
                        Log.e(TAG, e.message, e)
                    }
                }
                // Only "CLICK" events yield click monitor URLs, which go to the ad-monitor path.
                // For every other event type getClickMonitorUrl returns null, and the plain
                // trackEvent is used.
                getClickMonitorUrl(eventType, context)?.let {
                    AnalyticsUtils.trackEventWithAdMonitor(
                        eventType,
                        ref, context, it.toString()
                    )
                } ?: AnalyticsUtils.trackEvent(eventType, ref, context)
            }
        }

    }

    companion object {
        const val TAG = "NativeAnalyticUtils"
        const val EXPOSURE_DELAY_TIME = 800L
        const val EXPOSURE_NO_DELAY = 0L
        const val VIDEO_EXPOSURE_DELAY_TIME = 400L
        const val REQUEST_EXPOSURE_DELAY_TIME = 200L

        /**
         * For "CLICK" it takes the click monitor URLs out of the params as a JSONArray and also
         * drops the view monitor URLs, so neither is sent as a plain field. Other event types
         * leave the params untouched and get null. A malformed click URL string is printed and
         * yields null; because the exception fires before the second remove, "viewMonitorUrl" then
         * stays in the params.
         */
        fun getClickMonitorUrl(eventType: String, analyticParams: AnalyticParams): JSONArray? {
            var monitorUrlsBeforeReq: JSONArray? = null
            try {
                if ("CLICK" == eventType) {
                    val clickUrls = analyticParams.remove("clickMonitorUrl")
                    if (clickUrls != null) {
                        monitorUrlsBeforeReq = JSONArray(clickUrls.toString())
                    }
                    analyticParams.remove("viewMonitorUrl")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return monitorUrlsBeforeReq
        }

        /**
         * Returns null when checkFirst is set and either "pos" or "sid" is missing. With
         * checkFirst false, both are added as null. The feed, collection, hot word and top area
         * views build their exposure items with isFromStatisticsToParent, bindLocalParamOnT,
         * showPageId or isNotify; each marks exposure params just as isExpose does.
         */
        @JvmOverloads
        fun createItemParams(
            refInfo: RefInfo,
            checkFirst: Boolean = true,
            isExpose: Boolean = false,
            isFromStatisticsToParent: Boolean = false,
            bindLocalParamOnT: Boolean = false,
            showPageId: Boolean = false,
            isNotify: Boolean = false
        ): AnalyticParams? {
            var pos: String? = null
            var sid: String? = null
            if (checkFirst) {
                pos = refInfo.getExtraParam("pos")
                if (pos == null) {
                    return null
                }
                sid = refInfo.getExtraParam("sid")
                if (sid == null) {
                    return null
                }
            }
            // Looks up the button word by package name. When a small APK is forced and the word is
            // non-empty, "_mini" is appended, so "open" becomes "open_mini".
            var oneTrackButtonWord = OneTrackAnalyticUtils.getButtonWord(
                refInfo.getExtraParam(
                    "packageName"
                )
            )
            if (refInfo.isForceShowSmallApk && !TextUtils.isEmpty(oneTrackButtonWord)) {
                oneTrackButtonWord = "${oneTrackButtonWord}_mini"
            }
            // This must run before getLocalOneTrackParams is read below so that the attached local
            // JSON already holds button_word. A novel app with a link reports "view" whatever its
            // button word.
            refInfo.addLocalOneTrackParams(
                "button_word",
                if (refInfo.novelAppHasLink()) {
                    "view"
                } else {
                    oneTrackButtonWord
                }
            )
            // When checkFirst is false, pos and sid are still null here and are added as such.
            val params = AnalyticParams.newInstance()
                .add("rId", refInfo.getExtraParam("rId"))
                .add(
                    "appId",
                    refInfo.getExtraParam("appId")
                )
                .add("id", refInfo.getExtraParam("id"))
                .add(
                    "packageName",
                    refInfo.getExtraParam("packageName")
                )
                .add("ad", refInfo.getExtraParam("ad"))
                .add("pos", pos)
                .add(
                    "installed",
                    refInfo.getExtraParam("installed")
                )
                .add(
                    "showType",
                    refInfo.getExtraParam("showType")
                )
                .add(
                    "featuredType",
                    refInfo.getExtraParam("featuredType")
                )
                .add(
                    "relatedId",
                    refInfo.getExtraParam("relatedId")
                )
                .add(
                    "outerTraceId",
                    refInfo.getExtraParam("outerTraceId")
                )
                .add("ex", refInfo.getExtraParam("ex"))
                .add("sid", sid)
                .add(
                    "minaAppId",
                    refInfo.getExtraParam("minaAppId")
                )
                .add(
                    "minaPackageName",
                    refInfo.getExtraParam("minaPackageName")
                )
                .add(
                    "relatedResourceType",
                    refInfo.getExtraParam("relatedResourceType")
                )
                .add(
                    "relatedResourceId",
                    refInfo.getExtraParam("relatedResourceId")
                )
                .add(
                    "installed",
                    refInfo.getExtraParam("installed")
                )
                .add(
                    "keyword",
                    refInfo.getExtraParam("keyword")
                )
                .add(
                    "oneTrackParam_localOneTrackParams",
                    refInfo.getLocalOneTrackParams()
                )
                .add(
                    "refresh_type",
                    refInfo.getExtraParam("refresh_type")
                )
                .add("viewMonitorUrl", refInfo.viewMonitorUrl)
                .add("clickMonitorUrl", refInfo.clickMonitorUrl)
                .apply {
                    // iconType is always added as an extension field, even when it is null.
                    // tagVariety is added only when present.
                    addExt(
                        "iconType",
                        refInfo.getExtraParam("iconType")
                    )
                    refInfo.getExtraParam("tagVariety")?.apply {
                        addExt(
                            "tagVariety",
                            this
                        )
                    }
                    // originDate and refPosition become top-level fields only when they are
                    // non-empty strings.
                    refInfo.getExtraParam("originDate")?.apply {
                        if (this.isNotEmpty()) {
                            add("originDate", this)
                        }
                    }
                    refInfo.getExtraParam("refPosition")?.apply {
                        if (this.isNotEmpty()) {
                            add("refPosition", this)
                        }
                    }
                }

            // Every key of reportParams is copied into the top-level params. A JSONException stops
            // the copy at that key, and the keys already copied stay in place.
            val reportParams = refInfo.reportParams
            reportParams?.apply {
                try {
                    for (key in this.keys()) {
                        params.add(
                            key,
                            get(key), false
                        )
                    }
                } catch (e: JSONException) {
                    Log.w(TAG, "createItemParams with exception=$e")
                }
            }
            // The RefInfo is attached only for the exposure-related flags. With all flags false
            // the params hold none of it.
            if (isExpose || isFromStatisticsToParent || bindLocalParamOnT || showPageId || isNotify) {
                params.setRefInfo(refInfo)
            }
            return params
        }

        /**
         * Builds a fresh map of client, device and config fields on every call, so callers can
         * change it freely. "cur_ver_code" carries the same market version value as
         * "marketVersion".
         */
        fun commonParams(): AnalyticParams {
            return AnalyticParams()
                .add(
                    "os",
                    Client.getMiuiVersion()
                )
                .add(
                    "lo",
                    Client.getRegion()
                )
                .add(
                    "newUser",
                    Client.isNewUser()
                )
                .add(
                    "bottomTab",
                    PageConfig.get().useBottomTab
                )
                .add(
                    "network",
                    MarketUtils.getNetworkType().type
                )
                .add(
                    "marketVersion",
                    Client.getMarketVersion()
                )
                .add(
                    "cur_ver_code",
                    Client.getMarketVersion()
                )
                .add(
                    "model",
                    Client.getModel()
                )
                .add(
                    "brand",
                    Client.getManufacturer()
                )
                .add(
                    "miuiBigVersionName", Client
                        .getMiuiBigVersionName()
                )
                .add(
                    "webResVersion",
                    WebResourceManager.getManager().webResVersion
                )
                .add(
                    "clientConfigVersion",
                    ClientConfig.get().versionCode
                )
                .add(
                    "pageConfigVersion",
                    PageConfig.get().versionCode
                )
                .add(
                    "activedTimeInterval",
                    Client.getActivedTimeInterval()
                )
                .addExt(
                    "gameCenterVersionCode",
                    PkgUtils.getVersionCode(
                        "com.xiaomi.gamecenter", false
                    )
                ).apply {
                    // oaId is always added. sourcePackageChain is added only when
                    // SourcePackageUtil reports the chain as valid.
                    add(
                        "oaId",
                        Client.getOaId()
                    )
                    if (SourcePackageUtil.isSourcePackageChainValid()) {
                        add(
                            "sourcePackageChain",
                            SourcePackageUtil.sourcePackageChain
                        )
                    }
                }
        }

        /**
         * Returns null for a null model. It also returns null when createItemParams rejects the
         * item's RefInfo for a missing pos or sid; in that case throwExceptionIfDebug is called
         * first.
         */
        fun getCmsVideoAnalyticParams(
            videoListModel: VideoListModel?,
            homePagePlayerView: HomePagePlayerView
        ): AnalyticParams? {
            var analyticParams: AnalyticParams? = null
            videoListModel?.let {
                analyticParams =
                    createItemParams(videoListModel.itemRefInfo)
                if (analyticParams == null) {
                    ExceptionUtils.throwExceptionIfDebug("analyticParams of VideoListModel isn't initialized")
                    return null
                }
                val url = videoListModel.url
                // The playback fields come from the player view at call time and are keyed by this
                // video's URL. Reading them again later can give different counts and times.
                analyticParams!!.addExt(
                    "videoUrl",
                    url
                ).addExt(
                    "autoPlay",
                    videoListModel.autoPlay
                ).addExt(
                    "videoType",
                    "cms"
                ).addExt(
                    "playTimes",
                    homePagePlayerView.getCurrentVideoPlayTimes(url)
                ).addExt(
                    "totalTime",
                    homePagePlayerView.currentVideoTotalTime
                ).addExt(
                    "currentTime",
                    homePagePlayerView.getCurrentVideoCurrentTime()
                )
            }
            return analyticParams
        }

        /**
         * Unlike the CMS video, the params are built from scratch rather than through
         * createItemParams, with a fixed pos and data taken from the splash ad. Returns null only
         * when splashAdInfo is null.
         */
        fun getFocusVideoAnalyticParams(
            splashAdInfo: SplashAdInfo?,
            homePagePlayerView: HomePagePlayerView
        ): AnalyticParams? {
            var analyticParams: AnalyticParams? = null
            splashAdInfo?.let {
                val videoUrl = splashAdInfo.videoUrl
                analyticParams = AnalyticParams()
                    .addExt("videoUrl", videoUrl)
                    .add(
                        "pos",
                        "secondFloorFocusVideo_0"
                    ).add(
                        "title",
                        splashAdInfo.title
                    ).add(
                        "packageName",
                        splashAdInfo.packageName
                    )
                    .addExt(
                        "targetType",
                        splashAdInfo.targetType
                    )
                    .addExt(
                        "videoType",
                        "focus"
                    )
                    .addExt(
                        "playTimes",
                        homePagePlayerView.getCurrentVideoPlayTimes(videoUrl)
                    )
                    .addExt(
                        "totalTime",
                        homePagePlayerView.currentVideoTotalTime
                    )
                    .addExt(
                        "currentTime",
                        homePagePlayerView.getCurrentVideoCurrentTime()
                    )
                // ref depends on whether the player is in full focus-video mode at call time.
                if (homePagePlayerView.isFullFocusVideoNow) {
                    analyticParams!!.add(
                        "ref",
                        "focusVideo"
                    )
                } else {
                    analyticParams!!.add(
                        "ref",
                        "native_market_home"
                    )
                }
                // With no RefInfo, the reserved local-OneTrack key is still added, but with a null
                // value. Otherwise the page params from the player's context and show_type
                // "opening_video" are written into the object that RefInfo returns.
                var localOneTrackParamsObject: JSONObject? = null
                val refInfo = splashAdInfo.refInfo
                if (refInfo != null) {
                    localOneTrackParamsObject = refInfo.getLocalOneTrackParams()
                }
                localOneTrackParamsObject?.apply {
                    OneTrackAnalyticUtils.getPageParams(homePagePlayerView.getContext()).forEach {
                        put(
                            it.key,
                            it.value
                        )
                    }
                    put(
                        "show_type",
                        "opening_video"
                    )
                }
                analyticParams!!.add(
                    "oneTrackParam_localOneTrackParams",
                    localOneTrackParamsObject
                )
            }

            return analyticParams
        }

        /**
         * The result is the ref, "_", and the Base64 of a JSON object holding the search context.
         * For example, with ref "search", keyword "abc", displayName "abc" and searchFrom
         * "external_hint", "s" becomes "searchCarouselBar" and "isKeywordDownload" becomes true.
         * If building or encoding fails, only ref + "_" is returned.
         */
        fun getDownloadRef(
            ads: Int?, displayName: String?,
            pos: String?, iNativeFragmentContext: INativeFragmentContext<*>
        ): String {
            val pageRefInfo = iNativeFragmentContext.getPageRefInfo()
            val analyticsParams = iNativeFragmentContext.getAnalyticsParams()
            val transmitParam = pageRefInfo.getTransmitParam("extraInfo")
            // Any search result fragment forces the ref to "search", whatever its page RefInfo
            // holds.
            val ref = if (iNativeFragmentContext is NativeSearchResultFragment) {
                "search"
            } else {
                iNativeFragmentContext.getPageRefInfo().ref
            }
            val keyword =
                analyticsParams.get("keyword") as String?
            val keywordSource =
                analyticsParams.get("searchFrom") as String?
            var isKeywordDownload = false;
            // A null ads value is encoded as entrance 0.
            val entrance = ads ?: 0
            var fromPos =
                keywordSource ?: ""
            val isExternalHint =
                "external_hint".equals(
                    keywordSource
                )
            // A download counts as a keyword download only when the display name equals the
            // current keyword exactly. Both being null also matches.
            if (displayName == keyword) {
                isKeywordDownload = true
                if (isExternalHint) {
                    fromPos = "searchCarouselBar"
                }
            }
            val sb = StringBuilder().append(ref)
            try {
                val extraInfo = JSONObject().apply {
                    put("e", transmitParam ?: "")
                    put("k", keyword ?: "")
                    put("s", fromPos)
                    put("f", entrance)
                    put("startFrom", keyword ?: "")
                    put("searchFromPos", pos ?: "")
                    put("isKeywordDownload", isKeywordDownload)
                }
                sb.append("_").append(Coder.encodeBase64(extraInfo.toString()))
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
                sb.append("_")
            }
            return sb.toString()
        }

        /**
         * Marks whether this page view repeats an earlier one, then sends it as a single event.
         */
        fun trackNativePvEvent(context: AnalyticParams, repeatPV: Boolean) {
            context.add("repeatPV", repeatPV)
            trackNativeSingleEvent(context, "MARKET_STAT_PV")
        }

        @JvmOverloads
        fun trackNativeAdClickEvent(context: AnalyticParams, item: AnalyticParams? = null) {
            // Uses "CLICK", the only event type for which getClickMonitorUrl sends click monitor
            // URLs.
            trackNativeSingleEvent(context, item, "CLICK")
        }

        @JvmOverloads
        fun trackNativeClickEvent(context: AnalyticParams, item: AnalyticParams? = null) {
            // Uses "COUNT_ONLY_CLICK", so any click monitor URLs stay in the params and trackEvent
            // is used.
            trackNativeSingleEvent(context, item, "COUNT_ONLY_CLICK")
        }

        fun trackNativeExposureEvent(
            context: AnalyticParams, items: List<AnalyticParams>,
            monitorUrls: String? = null
        ) {
            // Exposure is a batched "VIEW" event. Callers can pass URLs gathered by
            // combineMonitorUrlFromItems.
            trackNativeMultiEvent(context, items, "VIEW", monitorUrls)
        }

        fun trackNativeViewEvent(context: AnalyticParams, item: AnalyticParams? = null) {
            // A single "VIEW" goes through SingleEventTask, which sends no view monitor URLs.
            trackNativeSingleEvent(context, item, "VIEW")
        }

        /**
         * Flattens each item's view monitor array into one array and removes both monitor keys
         * from every item. For example, items holding ["a","b"] and ["c"] give ["a","b","c"]. A
         * malformed entry stops the loop: what was collected so far is returned, and later items
         * keep their keys.
         */
        fun combineMonitorUrlFromItems(items: List<AnalyticParams>): JSONArray {
            val jsonArray = JSONArray()
            try {
                for (params in items) {
                    val viewUrls = params.remove("viewMonitorUrl")
                    if (viewUrls != null) {
                        JSONArray(viewUrls.toString()).let {
                            for (i in 0 until it.length()) {
                                jsonArray.put(it.get(i))
                            }
                        }
                    }
                    params.remove("clickMonitorUrl")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return jsonArray
        }

        /**
         * When Util.isOnMainThread() is true the task runs later through ThreadUtils, so its changes to the
         * context can happen after this returns. Otherwise it runs here.
         */
        fun trackNativeSingleEvent(context: AnalyticParams, eventType: String) {
            val task = SingleEventTask(context, eventType)
            if (Util.isOnMainThread()) {
                ThreadUtils.runInAsyncTask(task)
            } else {
                task.run()
            }
        }

        fun trackNativeSingleEvent(
            context: AnalyticParams,
            item: AnalyticParams? = null,
            eventType: String
        ) {
            item?.let {
                // The item's entries are merged into the caller's context, which changes it for
                // any later use.
                context.addAll(item)
            }
            trackNativeSingleEvent(context, eventType)
        }

        fun trackNativeMultiEvent(
            context: AnalyticParams, items: List<AnalyticParams>,
            eventType: String, monitorUrls: String? = null
        ) {
            // Uses the same threading rule as the single-event path. When called on the main
            // thread, the items are changed after this returns.
            val task = MultiEventTask(context, items, eventType, monitorUrls)
            if (Util.isOnMainThread()) {
                ThreadUtils.runInAsyncTask(task)
            } else {
                task.run()
            }
        }
    }
}
