/*
 * Routes taps from native cards, banners, search results and detail screens to their destinations:
 * app detail pages, local H5 pages, float pop-ups, secondary native activities, the ranking
 * screen, search, video inflow and hybrid mini apps. Most paths first call createReqQuery to
 * gather referral and tracking values into an extra_params and extra_query_params pair. They then
 * merge those into the target URL through appendUrlByParams and hand the assembled request JSON to
 * MarketApi.loadPage or to loadToDetail. dealWithBannerJumps picks a numeric action type from the
 * item JSON, builds the request for that type and passes it to loadPage, which either goes to
 * loadToDetail or opens the page and records the click. All members live in a companion object, so
 * the only shared state is the H5_STORAGE preferences that the pop-up and detail paths write
 * before opening their pages.
 */
package com.xiaomi.appuniverse.common.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.miui.hybrid.host.MinaClient
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.ReviewInfo
import com.xiaomi.appuniverse.business_ui.main.homeV2.VideoInflowActivity
import com.xiaomi.appuniverse.business_ui.subpage.SubpageCardBean
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseAppDataBean
import com.xiaomi.appuniverse.common.component.componentbeans.PlayletFeedInfo
import com.xiaomi.appuniverse.common.component.componentbeans.SearchMinaAppsBean
import com.xiaomi.appuniverse.common.component.componentbeans.ShortPlayCollectionData
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SharedElement
import com.xiaomi.appuniverse.common.webview.MinaInterface
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.HostConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.SearchActivityPhone
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.UriUtils
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no instance state; every entry point is a companion member, called as
 * JumpUtils.dealWithBannerJumps(...) and so on.
 */
class JumpUtils {
    companion object {
        private const val TAG = "JumpUtils"
        /**
         * dealWithBannerJumps and loadToDetail treat a link starting with either detail prefix as
         * an app detail link.
         */
        private const val DETAIL_LINK_PREFIX_1 = "miappuniverse://detail"
        private const val DETAIL_LINK_PREFIX_2 = "market://detail"
        /**
         * A link with this prefix always maps to action type 9, ahead of forceToDetail and every
         * other rule.
         */
        const val NATIVE_RANK_LINK_PREFIX = "mimarket://rank"
        /**
         * This prefix counts only when the tap came from a list's show-more button; otherwise the
         * link goes through the normal selection.
         */
        private const val SUBPAGE_CARD_LINK_PREFIX = "miappuniverse://subpagecard"
        /**
         * When an app item carries a non-empty value under this key, loadToDetail copies it into
         * extra_params and tags reportParams with a deep-link click type.
         */
        private const val EXT_DEEP_LINK = "ext_deeplink"

        const val NATIVE_GAME_CATEGORY_CATEGORYID =  "miappuniverse://native-game-category?categoryId="

        /**
         * Read as a long, so an item without it still sends 0 in extra_params.
         */
        private const val AD_ID = "adId"

        private const val H5_PAGE_APPSET_DETAIL_URL = "file://appset-detail.html"
        const val H5_PAGE_APP_REPORTER_DETAIL_COMMENT_URL = "https://app.market.example/hd/apm-h5-cdn/cdn-feedbackV1.html"
        private const val H5_PAGE_APP_REPORTER_URL = "https://app.market.example/hd/apm-h5-cdn/cdn-feedback.html"
        private const val H5_PAGE_APP_URL = "file://app.html"
        private const val H5_PAGE_COMMENT_REPLY_URL = "file://comment-reply.html"
        private const val H5_PAGE_FED_APP_URL = "file://feed-app.html"
        private const val H5_PAGE_MORE = "more/list"
        private const val H5_PAGE_POP_URL = "file://pop-page.html"
        private const val H5_PAGE_POP_WEB_URL = "file://pop-page.html"
        private const val H5_PAGE_SOFT_WARE = "file://softwareV2.html"
        private const val H5_PAGE_SUBJECT = "file://subject.html"

        /**
         * Same as appendUrlByParamsWithFlag with the flag set to true; only action type 3 in
         * dealWithBannerJumps passes false.
         */
        private fun appendUrlByParams(
            url: String,
            vararg extraParams: JSONObject?
        ): String {
            return appendUrlByParamsWithFlag(url, true, *extraParams)
        }

        private fun appendUrlByParamsWithFlag(
            url: String,
            flag: Boolean,
            vararg extraParams: JSONObject?
        ): String {

            var result = url
            // Matches only a url parameter that follows '?' or '&', so a key such as "imgurl="
            // does not trigger the nested handling.
            val urlPattern = Pattern.compile("[?&]url=")
            val urlMatcher = urlPattern.matcher(result)

            // After find(), group() holds the exact "?url=" or "&url=" that matched; it is reused
            // below so the outer separator survives the rebuild.
            if (urlMatcher.find()) {
                val splitResult = urlMatcher.pattern()
                    .split(result, 2)
                // split with limit 2 cuts only at the first match, so a second url= inside the
                // nested value stays part of that value.
                if (splitResult.size == 2) {
                    // The single-argument URLDecoder.decode uses the platform default charset and
                    // also turns '+' into a space before the parameters are appended.
                    var urlValue = URLDecoder.decode(splitResult[1])
                    for (extraParam in extraParams) {
                        // Null objects are skipped, so callers can pass optJSONObject results
                        // directly without checking them.
                        if (extraParam != null) {
                            urlValue = UriUtils.appendParameters(urlValue, extraParam, flag)
                        }
                    }
                    // The whole nested URL is re-encoded, so its ':', '/', '?', '&' and '=' become
                    // percent escapes and cannot leak into the outer URL's query.
                    result = splitResult[0] + urlMatcher.group() + URLEncoder.encode(urlValue)
                }
            } else {
                // With no nested url parameter, the objects are appended to the URL itself in
                // argument order, so later objects land after earlier ones.
                for (extraParam in extraParams) {
                    if (extraParam != null) {
                        result = UriUtils.appendParameters(result, extraParam, flag)
                    }
                }
            }
            return result
        }

        /**
         * Handles a tap on a banner or card described by data. It reads the links, title and ids,
         * chooses an action type, and builds the request for that type. Types 7, 8 and 9 open
         * their own activity and track the click themselves; they, type 4 and unknown types return
         * before loadPage, so needToPopTopFragment and the item's isFinish flag only apply to
         * types 1, 2, 3, 5 and 6.
         */
        fun dealWithBannerJumps(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            data: JSONObject,
            refInfo: RefInfo? = RefInfo.EMPTY_REF,
            downloadRef: String? = null,
            sharedElement: SharedElement? = null,
            forceToDetail: Boolean = false,
            needTrackClick: Boolean = true,
            isListShowMoreClick:Boolean = false,
            needToPopTopFragment: Boolean = false,
        ) {
            // optString returns "" for a missing key, so newLink wins only when it is non-empty;
            // otherwise link is used.
            var url = data.optString("newLink")
            val supportSimilarApp = data.optBoolean("supportSimilarApp")
            val reportParams = data.optJSONObject("reportParams")
            // Null when the item has no reportParams; the asset values are used only by action
            // type 8.
            val assetId = reportParams?.optString("asset_id")
            val assetType = reportParams?.optString("asset_type")
            if (TextUtils.isEmpty(url)) {
                url = data.optString("link")
            }
            var title = data.optString("title")
            if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                // A missing title falls back to the title query parameter of the chosen link.
                title = UriUtils.getStringParameter(url, "title")
            }
            var relatedId = data.optInt("relatedId")
            var external = data.optBoolean("external")
            val webViewUrl = data.optString("webViewUrl")
            // 跳详情页时使用的参数，出错时也用它打开页面
            val detailOpt = JSONObject()
            var reqQuery: JSONObject? = null
            var isGoDetail = false
            val detailInfo = data.optJSONObject("detailInfo")
            val forceShowSmallApk = data.optBoolean("forceShowSmallApk")
            // The app id comes from "id", else "appId", else 0; relatedId then falls back to it,
            // so detail pages get an id even when the item gives no relatedId.
            var appId = data.optInt("id")
            if(appId == 0) {
                appId = data.optInt("appId")
            }
            if (relatedId == 0) {
                relatedId = appId
            }

            // Used only by action type 6, to choose between the game and the app collection title
            // strings.
            val gameType = if (data.optInt("isGame") == 1) 1 else 0
            // "DETAIL" only when the item's page field is exactly "detail"; action type 6 uses it
            // for the title and for the appset full_path_config path.
            val actionMode = if (TextUtils.equals("detail", data.optString("page"))) "DETAIL" else ""

            // 实际跳转使用的链接，打开网页时为 webViewUrl
            var link = url
            var actionType: Int
            // Selection order: the rank prefix gives 9; a show-more tap on a subpage-card link
            // gives 7. A show-more tap or an item without similar-app support gives 1 when forced,
            // else the item's actionType, else the web-view rule, else featuredType, else 1 or 3
            // by link. Everything else gives 8. Example: supportSimilarApp true with a web link
            // and no show-more tap gives 8, and the link is ignored.
            if (url.isNotEmpty() && url.startsWith(NATIVE_RANK_LINK_PREFIX)) {
                actionType = 9
            } else if(isListShowMoreClick && url.isNotEmpty() && url.startsWith(SUBPAGE_CARD_LINK_PREFIX)) {
                actionType = 7
            } else if (isListShowMoreClick || !supportSimilarApp) {
                if (!forceToDetail) {
                    // has() tests for key presence, so an explicit "actionType":0 is still taken
                    // and ends in the unsupported branch below.
                    if (data.has("actionType")) {
                        actionType = data.optInt("actionType")
                    } else {
                        // 是否打开网页
                        if (!TextUtils.isEmpty(data.optString("webViewPic"))
                            && !TextUtils.isEmpty(webViewUrl)
                        ) {
                            // The web-view title replaces the card title whenever the key exists,
                            // even if its value is empty.
                            if (data.has("webViewTitle")) {
                                title = data.optString("webViewTitle")
                            }
                            link = webViewUrl
                            // From here on link holds the web-view URL while url keeps the card
                            // link; action types 1 and 3 below read whichever one they need.
                            actionType = if (link.startsWith(
                                    DETAIL_LINK_PREFIX_1
                                ) || link.startsWith(DETAIL_LINK_PREFIX_2)
                            ) {
                                // 打开详情页
                                1
                            } else {
                                3
                            }
                        } else if (data.has("featuredType")) {
                            // featuredType is used as the action type number directly, with no
                            // range check, so unknown values reach the else branch.
                            actionType = data.optInt("featuredType")
                        } else if (url.trim { it <= ' ' }.isEmpty() || url.startsWith(
                                DETAIL_LINK_PREFIX_1
                            ) || url.startsWith(DETAIL_LINK_PREFIX_2)
                        ) {
                            actionType = 1
                        } else {
                            actionType = 3
                        }
                    }
                } else {
                    actionType = 1
                }
            } else {
                actionType = 8
            }

            Log.i(TAG, "final actionType = $actionType")
            // Only JSONException is caught; any other exception from these branches propagates to
            // the caller.
            try {
                when (actionType) {
                    // 直接跳详情页面
                    1 -> {
                        // The nested request is built with downloadRef, which only this branch
                        // passes; it takes part in the ref priority inside createReqQuery.
                        detailOpt.put("reqQuery", createReqQuery(data, "", refInfo, downloadRef))
                        // Re-parsing data through toString gives a separate object, so setting id
                        // here leaves the caller's data unchanged.
                        val appItemObj = JSONObject(data.toString())
                        appItemObj.put("id", relatedId)
                        detailOpt.put("id", relatedId)
                        detailOpt.put("appItem", appItemObj)
                        detailOpt.put("detailInfo", detailInfo)
                        detailOpt.put("url", url)
                        // loadToDetail reads this flag back and writes it into the default details
                        // URL.
                        detailOpt.put("forceShowSmallApk", forceShowSmallApk)
                        // 走详情页逻辑
                        isGoDetail = true
                        // The request handed to loadPage is detailOpt itself, whose appItem,
                        // reqQuery, url and detailInfo keys loadToDetail unpacks.
                        reqQuery = detailOpt
                    }
                    // 跳转专题页
                    2 -> {
                        // 维护跳转参数
                        reqQuery = createReqQuery(data, "", refInfo)
                        // title 为映射H5的标题
                        if (TextUtils.isEmpty(link)) {
                            // In this branch link and url hold the same value, since link only
                            // changes in the web-view rule, which yields type 1 or 3; an empty
                            // link opens the subject page for relatedId.
                            url = UriUtils.appendParameter(H5_PAGE_SUBJECT, "id", relatedId)
                        }
                        // The display flags and title are appended before the tracking parameters,
                        // so they come first in the query.
                        url = UriUtils.appendParameter(url, "a_hide", true)
                        url = UriUtils.appendParameter(url, "s_layoutAsHide", true)
                        url = UriUtils.appendParameter(url, "s_darkMode", false)
                        url = UriUtils.appendParameter(url, "title", title)

                        val extraParams = reqQuery.optJSONObject("extra_params")
                        val extraQueryParams =
                            reqQuery.optJSONObject("extra_query_params")

                        reqQuery.put(
                            "url",
                            appendUrlByParams(url, extraParams, extraQueryParams)
                        )
                        reqQuery.put("external", external)
                        reqQuery.put("type", 3)
                        // cacheItem is the caller's data object itself, not a copy.
                        reqQuery.put("cacheItem", data)
                    }
                    // 跳转H5链接，详情链接走详情页逻辑
                    3 -> {

                        // 维护跳转参数
                        reqQuery = createReqQuery(data, "", refInfo)

                        val extraParams = reqQuery.optJSONObject("extra_params")
                        val extraQueryParams =
                            reqQuery.optJSONObject("extra_query_params")
                        // Falls back to the web-view URL when the chosen link is empty.
                        link = if (TextUtils.isEmpty(link)) {
                            webViewUrl
                        } else {
                            link
                        }

                        // The only place the flag passed to UriUtils.appendParameters is false.
                        url = appendUrlByParamsWithFlag(link, false, extraParams, extraQueryParams)
                        // A subject page reached through this branch gets the same display flags
                        // as type 2, but after the tracking parameters.
                        if (url.startsWith(H5_PAGE_SUBJECT)) {
                            url = UriUtils.appendParameter(url, "a_hide", true)
                            url = UriUtils.appendParameter(url, "s_layoutAsHide", true)
                            url = UriUtils.appendParameter(url, "s_darkMode", false)
                            url = UriUtils.appendParameter(url, "title", title)
                        }
                        // A detail link here switches to the detail route. Since this reqQuery has
                        // no appItem or reqQuery keys, loadToDetail works from an empty app item,
                        // takes the id from the "id" set here and keeps this url because it
                        // already has a detail prefix.
                        if (url.startsWith(DETAIL_LINK_PREFIX_1) || url.startsWith(
                                DETAIL_LINK_PREFIX_2
                            )
                        ) {
                            reqQuery.put("id", relatedId)
                            // 走详情页逻辑
                            isGoDetail = true
                        }
                        reqQuery.put("url", url)
                        reqQuery.put("title", title)
                        reqQuery.put("external", external)
                        reqQuery.put("type", 3)
                        reqQuery.put("detailInfo", detailInfo)
                        reqQuery.put("cacheItem", data)
                    }
                    4 -> {
                        // Nothing is opened or tracked for this type.
                        return
                    }
                    5 -> {
                        // downloadRef is passed as null, so the ref comes from the item's
                        // customRef or the refInfo ref and pos.
                        reqQuery = createReqQuery(data, "", refInfo, null)
                        var extraParams = reqQuery.optJSONObject("extra_params")
                        val extraQueryParams =
                            reqQuery.optJSONObject("extra_query_params")

                        // createReqQuery always creates extra_params, so a non-zero app id is
                        // added to the URL's tracking parameters.
                        if (appId != 0 && extraParams != null) {
                            extraParams.put("appId", appId)
                        }
                        // A link beginning with "intent" is always marked external, whatever the
                        // item's own external flag says.
                        if (link.startsWith("intent")) {
                            external = true
                        }

                        reqQuery.put(
                            "url",
                            appendUrlByParams(link, extraParams, extraQueryParams)
                        )
                        reqQuery.put("external", external)
                    }
                    6 -> {
                        // 是否显示更多按钮
                        val showHasMore = data.optBoolean("showMore")
                        // The item's showMore value is the default, and uiConfig.showHasMore
                        // overrides it only when uiConfig exists and has that key.
                        var hasMore = showHasMore
                        val uiConfig = data.optJSONObject("uiConfig")
                        if (uiConfig != null) {
                            hasMore = uiConfig.optBoolean("showHasMore", showHasMore)
                        }
                        // onetrack
                        refInfo?.addLocalOneTrackParams("item_type", "more")

                        val rId = refInfo?.getExtraParam("rId")
                        val sid = refInfo?.getExtraParam("sid")
                        val pos = refInfo?.pos

                        // A new item object is built for createReqQuery, so extra_params reflect
                        // only these fields and the item's own packageName, ext or reportParams
                        // are not copied.
                        val itemData = JSONObject()

                        val linkTitle = data.optString("linkTitle")
                        if (linkTitle.isNotEmpty()) {
                            title = linkTitle
                        }
                        //游戏详情页和应用详情页，点击更多
                        if (actionMode.isNotEmpty()) {
                            if (gameType != 0) {
                                title = AppGlobals.getContext().getString(R.string.game_collection)
                            } else {
                                title = AppGlobals.getContext().getString(R.string.app_collection)
                            }
                        }

                        itemData.put("link", link)
                        itemData.put("rId", rId)
                        itemData.put("sid", sid)
                        itemData.put("exp_id", OneTrackParams.getExpId())
                        itemData.put("linkTitle", title)

                        itemData.put("showMore", hasMore)

                        // 维护跳转参数
                        reqQuery = createReqQuery(itemData, "", refInfo)

                        var extraParams = reqQuery.optJSONObject("extra_params")
                        val extraQueryParams =
                            reqQuery.optJSONObject("extra_query_params")

                        val businessParams = JSONObject()
                        val actionRecord = JSONObject()
                        actionRecord.put("baseParams", itemData)

                        // Three outcomes: hasMore with no link opens the software page with a
                        // more-list full_path_config. A link is kept and gets a full_path_config
                        // chosen by its ref_config value. No link without hasMore leaves an empty
                        // link, so the request URL holds only the appended parameters.
                        if (hasMore && link.isEmpty()) {
                            businessParams.put(
                                "full_path_config",
                                "$H5_PAGE_MORE?sid=$sid&rId=$rId&exp_id=${OneTrackParams.getExpId()}"
                            )
                            link = H5_PAGE_SOFT_WARE
                        } else if (link.isNotEmpty()) {
                            val refConfig = UriUtils.getStringParameter(link, "ref_config")
                            when (refConfig) {
                                "game-recommend" -> {
                                    businessParams.put(
                                        "full_path_config",
                                        "recommend/game&sid=$sid&rId=$rId"
                                    )
                                }
                                "appsetlist" -> {
                                    // The appset path depends on whether the tap came from a
                                    // detail page; the customParams record the list ids and
                                    // position for the click record.
                                    businessParams.put(
                                        "full_path_config",
                                        (if (actionMode == "DETAIL") "app/appsetmore?" else "appset/more?") + "sid=" +
                                            "$sid&rId=$rId&exp_id=${OneTrackParams.getExpId()}"
                                    )
                                    val customParams = JSONObject()
                                    customParams.put("sid", sid)
                                    customParams.put("exp_id", OneTrackParams.getExpId())
                                    customParams.put("rId", rId)
                                    customParams.put("pos", pos)
                                    customParams.put(
                                        "ext_apm_clickType",
                                        "appsetToDetail"
                                    )
                                    actionRecord.put("customParams", customParams)
                                }
                                else -> {
                                    // Unknown ref_config values only log, and the link opens
                                    // without a full_path_config.
                                    Log.w(TAG, "find undefined refConfig=$refConfig")
                                }
                            }
                        }
                        // businessParams go last, after the tracking parameters.
                        reqQuery.put(
                            "url",
                            appendUrlByParams(
                                link,
                                extraParams,
                                extraQueryParams,
                                businessParams
                            )
                        )
                        reqQuery.put("type", 3)
                        reqQuery.put("actionRecord", actionRecord)
                        reqQuery.put("title", title)
                    }
                    7 -> {
                        // cardId and title come from the link's own query; a missing title
                        // parameter falls back to the card title.
                        val uri = Uri.parse(link)
                        val cardId  = uri.getQueryParameter("cardId")
                        val pageTitle = uri.getQueryParameter("title")
                        // The two branches that open SubpageCardBean differ in the constructor
                        // argument, 0 here and 1 for similar apps.
                        val bean = SubpageCardBean(0).apply {
                            isGame = false
                            this.title = if(!pageTitle.isNullOrEmpty()) pageTitle else title
                            this.cardId = cardId
                        }
                        MarketUtils.startSecondaryPageActivity(
                            iNativeContext.getUIContext().context,
                            bean
                        )
                        // onetrack
                        refInfo?.addLocalOneTrackParams("item_type", "more")
                        // The click is recorded only when refInfo is present, with item_type set
                        // to "more" just above.
                        refInfo?.let {
                            val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                            if (params != null) {
                                OneTrackAnalyticUtils.trackEvent("click",params)
                            }
                        }
                        return
                    }
                    8 -> {
                        // The page counts as a game page only when level1CategoryId equals this
                        // fixed category id.
                        val isGamePage = data.optInt("level1CategoryId") == 15
                        // A missing rId gives 0, which becomes the card id "0".
                        val listId = data.optLong("rId")
                        val bean = SubpageCardBean(1).apply {
                            isGame = isGamePage
                            this.cardId = listId.toString()
                            this.appId = appId.toString()
                            this.assetId = assetId
                            this.assetType = assetType
                        }

                        MarketUtils.startSecondaryPageActivity(
                            iNativeContext.getUIContext().context,
                            bean
                        )
                        // onetrack
                        refInfo?.let {
                            val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                            if (params != null) {
                                OneTrackAnalyticUtils.trackEvent("click",params)
                            }
                        }
                        return
                    }
                    9 -> {
                        // 排行榜
                        // 解析Url
                        val uri = Uri.parse(link)
                        // Either value is null when the rank link lacks that query parameter.
                        val tab  = uri.getQueryParameter("tab")
                        val subTab= uri.getQueryParameter("subTab")
                        MarketUtils.startNativeRankActivity(
                            iNativeContext.uiContext.context,
                            tab,
                            subTab
                        )

                        // onetrack
                        refInfo?.let {
                            // These card fields are added to refInfo's local tracking parameters
                            // before the OneTrack parameters are built from it.
                            val nonNullMap = NonNullMap<String, Any>(HashMap())
                            nonNullMap["item_type"] = "more"
                            nonNullMap["item_name"] = "查看更多"
                            nonNullMap["card_title"] = title
                            nonNullMap["card_id"] = data.optLong("rId")
                            nonNullMap["card_position"] = data.optInt("card_position")
                            refInfo.addLocalOneTrackParams(nonNullMap)
                            val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                            if (params != null) {
                                OneTrackAnalyticUtils.trackEvent("click",params)
                            }
                        }
                        return
                    }
                    else -> {
                        // Unknown action types only log and return, so nothing opens.
                        Log.e(TAG, "find unSupport actionType=$actionType")
                        return
                    }
                }
            } catch (e: JSONException) {
                Log.e(TAG, e.message, e)
                // On a JSON error the partly filled detailOpt is opened instead, with whatever
                // isGoDetail value had been reached.
                reqQuery = detailOpt
            }
            // reqQuery is used when set; detailOpt is the fallback.
            loadPage(isGoDetail, iNativeContext, reqQuery ?: detailOpt, data, refInfo, sharedElement, needTrackClick)
            // Once the page is opened, the fragment on top of the host's back stack is closed.
            if (needToPopTopFragment) {
                iNativeContext.getUIContext().context().supportFragmentManager.popBackStack()
            }
        }

        /**
         * Opens a prepared request. The detail route delegates to loadToDetail, which records its
         * own clicks; the generic route loads the page and, when needTrackClick is set, records a
         * native ad click and a OneTrack click. Either route ends by finishing the current UI when
         * the original item has isFinish set.
         */
        private fun loadPage(
            isGoDetail: Boolean,
            nativeFragmentContext: INativeFragmentContext<BaseFragment>,
            reqQuery: JSONObject, cacheItem: JSONObject,
            refInfo: RefInfo? = RefInfo.EMPTY_REF, sharedElement: SharedElement? = null,
            needTrackClick: Boolean = true
        ) {
            if (isGoDetail) {
                loadToDetail(nativeFragmentContext, reqQuery, cacheItem, refInfo, sharedElement, needTrackClick)
            } else {
                MarketApi.loadPage(
                    reqQuery,
                    nativeFragmentContext.getUIContext().context(),sharedElement
                )
                // Two separate trackers fire: the native ad click uses the fragment's analytics
                // parameters, and the OneTrack click is marked as a non-button area.
                if (needTrackClick) {
                    refInfo?.let {
                        val itemParams: AnalyticParams? =
                            NativeAnalyticUtils.createItemParams(refInfo)
                        if (itemParams != null) {
                            NativeAnalyticUtils.trackNativeAdClickEvent(
                                nativeFragmentContext.analyticsParams,
                                itemParams
                            )
                        }
                    }
                    refInfo?.let {
                        val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                        if (params != null) {
                            params["click_area"] = "none_button"
                            OneTrackAnalyticUtils.trackEvent("click",params)
                        }
                    }
                }
            }

            // isFinish is read from the original item, not the request, and only after the page
            // has been opened.
            if (cacheItem.optBoolean("isFinish")) {
                MarketApi.finish(nativeFragmentContext.getUIContext())
            }
        }

        /**
         * Builds the final detail request from detailOpt. The quick-game branch stores pop-up
         * render data and opens a float page, then returns. Other items get an app id, a detail
         * URL, tracking records and cache data, and then open either the in-app detail page or,
         * when marketType is set, the third-party detail page.
         */
        private fun loadToDetail(nativeFragmentContext: INativeFragmentContext<BaseFragment>,
                                 detailOpt: JSONObject, cacheItem: JSONObject,
                                 refInfo: RefInfo?, sharedElement: SharedElement? = null, needTrackClick: Boolean = true
        ) {
            val appItem = detailOpt.optJSONObject("appItem") ?: JSONObject()
            val forceShowSmallApk = detailOpt.optBoolean("forceShowSmallApk")
            // The nested request built by action type 1 is reused; other callers get one built
            // from the app item.
            var reqQuery = detailOpt.optJSONObject("reqQuery") ?: createReqQuery(appItem, "", refInfo)

            val customParams = detailOpt.optJSONObject("customParams") ?: JSONObject()
            // The fragment's thumbnail host wins; the host config value applies when the fragment
            // returns null.
            var thumbnail: String = nativeFragmentContext.getThumbnail() ?: HostConfig.getImageThumbnail()
            var uiContext = nativeFragmentContext.getUIContext()

            // 快游戏
            if (appItem.optLong("publishType") == 90L) {
                val dataList = JSONArray()
                val renderData = JSONObject()
                renderData.put("type", "quickGameDetail")

                // 设置icon图标
                appItem.put("icon", UriUtils.getImageUrl(thumbnail,appItem.optString("icon"), -1, -1, 80))
                // 设置快游戏标签
                appItem.put("quickGamesTagL", uiContext.getString(R.string.native_quickGamesTagL))
                appItem.put("quickGamesTagM", uiContext.getString(R.string.native_quickGamesTagM))
                appItem.put("quickGamesTagR", uiContext.getString(R.string.native_quickGamesTagR))
                appItem.put("quickGamesOpen", uiContext.getString(R.string.native_quickGamesOpen))

                renderData.put("data", appItem)

                dataList.put(renderData)

                val block = JSONObject()
                block.put("list", dataList)

                // The render block is written to storage before loadWebViewPage opens the float
                // page.
                PrefUtils.setString(
                    "_popPageRenderData",
                    block.toString(),
                    PrefUtils.PrefFile.H5_STORAGE
                )
                // Only the OneTrack click is recorded on this branch, and only when needTrackClick
                // is set.
                refInfo?.let {
                    val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                    if (params != null && needTrackClick) {
                        params["click_area"] = "none_button"
                        OneTrackAnalyticUtils.trackEvent("click",params)
                    }
                }
                loadWebViewPage(
                    uiContext.context(),
                    appItem,
                    "quickGameDetail",
                    refInfo
                )
                return
            }

            val appMarketType = appItem.optString("marketType")
            val appDisplayName = appItem.optString("displayName")
            // The id is taken from appItem appId, then appItem id, then detailOpt appId, then
            // detailOpt id, and is 0 if all are missing. For action type 1, appItem id is
            // relatedId, so that value is used when the item has no appId.
            var asId = appItem.optInt("appId")
            if (asId == 0) {
                asId = appItem.optInt("id")
            }
            if (asId == 0) {
                asId = detailOpt.optInt("appId")
            }
            if (asId == 0) {
                asId = detailOpt.optInt("id")
            }
            var pkgName = appItem.optString("packageName")

            customParams.put("actionMode", "APP_TO_DETAIL")
            val outerTraceId = appItem.optInt("outerTraceId")
            if (outerTraceId != 0) {
                customParams.put("outerTraceId", outerTraceId)
            }
            // Adds the item's ext_deeplink and adId to extra_params of the same request object.
            reqQuery = loadToDetailFormatReqQuery(reqQuery, appItem)

            // 增加 extDeeplink 埋点字段
            val extDeeplink = appItem.optString(EXT_DEEP_LINK)
            if (extDeeplink.isNotEmpty()) {
                var appItemReportParams = appItem.optJSONObject("reportParams")
                if (appItemReportParams == null) {
                    appItemReportParams = JSONObject()
                }
                appItemReportParams.put("ext_apm_clickType", "TO_DETAIL_DEEP_LINK")
                // The updated reportParams are written back as their string form, not as a nested
                // object.
                appItem.put("reportParams", appItemReportParams.toString())
            }

            // 设置图片样式限制
            appItem.put("thumbnail", thumbnail)

            // This writes into the caller's item before it is nested as initialParams, so the
            // caller sees subscribeState -1 afterwards.
            cacheItem.put("subscribeState", -1)
            appItem.put("initialParams", cacheItem)

            // A URL that is empty or lacks a detail prefix is replaced by the default details
            // link. Example: asId 123 with forceShowSmallApk false gives a details link carrying
            // appId=123 and forceShowSmallApk=false.
            var url = detailOpt.optString("url")
            url =
                if (TextUtils.isEmpty(url) || (!url.startsWith("miappuniverse://detail") && !url.startsWith(
                        "market://detail"
                    ))
                ) "miappuniverse://details?loadingViewTimeout=10000000&appId=$asId&&forceShowSmallApk=$forceShowSmallApk"
                else url

            reqQuery.put("url", url)
            reqQuery.put("title", appDisplayName)
            reqQuery.put("type", 3)

            // initialParams are kept only for items that name a package.
            if (TextUtils.isEmpty(appItem.optString("packageName"))) {
                appItem.remove("initialParams")
            }
            // optString turns a non-empty nested object into non-empty text, so these fallbacks
            // from detailOpt apply only when the app item lacks the key.
            if (TextUtils.isEmpty(appItem.optString("detailInfo"))) {
                appItem.put("detailInfo", detailOpt.opt("detailInfo"))
            }
            if (TextUtils.isEmpty(appItem.optString("newDetailThemeConfig"))) {
                appItem.put("newDetailThemeConfig", detailOpt.opt("newDetailThemeConfig"))
            }
            reqQuery.put("cacheItem", appItem)

            val actionRecord = JSONObject()
            actionRecord.put("actionType", "CLICK")
            actionRecord.put("baseParams", appItem)
            actionRecord.put("customParams", customParams)
            reqQuery.put("actionRecord", actionRecord)

            // The operate deep-link marker is forwarded only when refInfo has a non-empty value.
            val isDpLinkFromOperate = refInfo?.isDpLinkFromOperate
            if (!TextUtils.isEmpty(isDpLinkFromOperate)) {
                reqQuery.put("isDpLinkFromOperate", isDpLinkFromOperate)
            }
            // 最后打开详情
            if (TextUtils.isEmpty(appMarketType)) {
                // 删除状态缓存
                PrefUtils.remove("detailCache", PrefUtils.PrefFile.H5_STORAGE)
                // 设置安装按钮初始状态为空
                loadToDetailSetInstallStatus("")
                refInfo?.let {
                    val itemParam: AnalyticParams? =
                        NativeAnalyticUtils.createItemParams(refInfo)
                    // The native click parameters also carry the package, display name and detail
                    // action mode; they are sent only when needTrackClick is set.
                    itemParam?.let { itemParams ->
                        itemParams.add("packageName", pkgName)
                        itemParams.add("displayName", appDisplayName)
                        itemParams.add("actionMode", "APP_TO_DETAIL")
                        if (needTrackClick) {
                            NativeAnalyticUtils.trackNativeAdClickEvent(
                                nativeFragmentContext.analyticsParams,
                                itemParams
                            )
                        }
                    }
                }

                refInfo?.let {
                    val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                    if (params != null && needTrackClick) {
                        params["click_area"] = "none_button"
                        OneTrackAnalyticUtils.trackEvent("click",params)
                    }
                }
                MarketApi.loadPage(
                    reqQuery,
                    uiContext.context(),sharedElement
                )
            } else {
                // Third-party details replace the URL with one built from thirdPartyAppId, 0 when
                // missing, and replace type with the marketType string; no click is tracked and no
                // shared element is passed.
                url =
                    "miappuniverse://thirdpartydetail?appId=" + appItem.optInt("thirdPartyAppId")
                reqQuery.put("url", url)
                reqQuery.put("type", appMarketType)
                MarketApi.loadThirdpartyAppDetail(
                    reqQuery,
                    uiContext.context()
                )
            }
        }

        /**
         * Adds the item's ext_deeplink and adId to the request's extra_params, creating that
         * object when absent, and returns the same request object it was given.
         */
        private fun loadToDetailFormatReqQuery(reqQuery: JSONObject, appItem: JSONObject): JSONObject {
            //加入preRequest标示
            var preExtraParams = reqQuery.optJSONObject("extra_params") ?: JSONObject()
            preExtraParams.put("preRequest", true)

            var extraParams = reqQuery.optJSONObject("extra_params")
            if (extraParams == null) {
                extraParams = JSONObject()
            }
            val extDeeplink = appItem.optString(EXT_DEEP_LINK)
            if (extDeeplink.isNotEmpty()) {
                extraParams.put(EXT_DEEP_LINK, appItem.optString(EXT_DEEP_LINK))
            }
            val adId = appItem.optLong(AD_ID)
            // Always written, so an item without an ad id sends 0.
            extraParams.put(AD_ID, adId)
            reqQuery.put("extra_params",extraParams)
            return reqQuery
        }

        /**
         * Null leaves the stored status untouched; any string, including the empty one passed by
         * loadToDetail, overwrites it.
         */
        private fun loadToDetailSetInstallStatus(appStatus: String?) {
            if (appStatus == null) {
                return
            }
            PrefUtils.setString("detailInstallStatus", appStatus, PrefUtils.PrefFile.H5_STORAGE)
        }

        /**
         * Opens the float pop-up page. Tracking parameters come from refInfo alone, because the
         * item passed to createReqQuery is empty; the pop-up URL is wrapped in a float link with
         * UTF-8 encoding. The render data must already be in storage, which both callers write
         * just before calling it.
         */
        private fun loadWebViewPage(context: Context, appItem: JSONObject, briefInfoClickType: String, refInfo: RefInfo?) {
            val reqQuery = createReqQuery(JSONObject(), "", refInfo)
            var url = H5_PAGE_POP_WEB_URL

            url = UriUtils.appendParameters(url, reqQuery.getJSONObject("extra_params"))
            url = UriUtils.appendParameters(
                url,
                reqQuery.getJSONObject("extra_query_params")
            )
            val finalReqQuery = JSONObject()
            finalReqQuery.put(
                "url", "miappuniverse://float?url=" + URLEncoder.encode(
                    url, "UTF-8"
                ))
            // Float pop-ups in this file use type 2, while full H5 pages use type 3.
            finalReqQuery.put("type", 2)
            finalReqQuery.put(
                "navigationBarStyle",
                "{layoutAsHide:false,transcluent:false}"
            )

            // The action record is a hand-built string rather than a JSONObject, so item values
            // are concatenated into it as they are.
            val actionRecord = ("{'baseParams':" + appItem + ", 'customParams':{'ext_apm_clickType':" +
                briefInfoClickType + ",'ext_apm_pos':" + appItem.optInt("pos") + ", 'ext_apm_pkg': " +
                appItem.optInt("packageName") + ",'ext_apm_appId':" + appItem.optInt("appId") + "}}")
            finalReqQuery.put("actionRecord", actionRecord)

            MarketApi.loadPage(finalReqQuery, context)
        }

        /**
         * Starts a mini app by package and page path; callers pass an empty path when no page is
         * known.
         */
        private fun startHybridApp(minaPkgName:String,pageUrl:String,params: HashMap<String,String>?) {
            // 先确保小程序框架已初始化
            MinaInterface.ensureInit()
            MinaClient.startHybridApp(minaPkgName, pageUrl, null, params)
        }

        /**
         * Collects referral and tracking values into {extra_params, extra_query_params,
         * refPosition, ref, title}; extra_query_params is always empty here. Keys whose value is
         * null are left out, because org.json's put with a null value removes the key. The item's
         * own extraParams and reportParams entries are copied last, so they override any
         * same-named fixed key.
         */
        fun createReqQuery(cacheItem: JSONObject, globalCustomRef: String = "", refInfo: RefInfo? = null, downloadRef: String? = null): JSONObject {
            val extraParams = JSONObject()
            val queryParams = JSONObject()
            val outerTraceId = cacheItem.optInt("outerTraceId")
            // With no refInfo the sid is ""; a null from getExtraParam also ends as "" when
            // stored.
            val sid = if(refInfo != null){refInfo.getExtraParam("sid")}else{""}
            val reportParams = refInfo?.reportParams
            if (reportParams != null) {
                extraParams.put("reportParams", reportParams)
            }
            extraParams.put("sid", sid?: "")
            extraParams.put("popupAfterDownload", refInfo?.getPopAfterDownload())
            extraParams.put("closeTestButtonState", refInfo?.betaTestButtonState)

            extraParams.put("innerDelayDeeplink", refInfo?.msaDelayDeeplink)
            extraParams.put("innerPassback", refInfo?.msaPassback)
            extraParams.put("assetBundleId", refInfo?.assetBundleId)

            extraParams.put("exp_id", OneTrackParams.getExpId())
            // 是否有自定义卡片内容
            extraParams.put("hasPersonalizeConfig", refInfo?.getPersonalizeConfig())
            if (outerTraceId != 0) {
                extraParams.put("outerTraceId", outerTraceId)
            }
            val ext = cacheItem.optString("ext")
            if (!TextUtils.isEmpty(ext)) {
                extraParams.put("ex", ext)
            }
            val packageName = cacheItem.optString("packageName")
            if (!TextUtils.isEmpty(packageName)) {
                extraParams.put("pName", packageName)
            }
            val digest = cacheItem.optInt("digest")
            if (digest != 0) {
                extraParams.put("di", digest)
            }
            val experimentalId = cacheItem.optInt("experimentalId")
            if (experimentalId != 0) {
                extraParams.put("expid", experimentalId)
            }
            val ads = cacheItem.opt("ads")
            // opt returns the raw value, so only a numeric 1 matches here; the string "1" does
            // not.
            if (ads == 1) {
                extraParams.put("ad", 1)
            }

            // for recommender system to parse request
            val refs = refInfo?.getRefs() ?: refInfo?.getRef() ?: ""
            extraParams.put("refs", refs)
            val fromPos = refInfo?.getFromPos() ?: ""
            extraParams.put("fromPos", fromPos)
            val position = cacheItem.optInt("position")
            // Title priority is linkTitle, then displayName, then title.
            var linkTitle = cacheItem.optString("linkTitle")
            if (TextUtils.isEmpty(linkTitle)) {
                linkTitle = cacheItem.optString("displayName")
                if (TextUtils.isEmpty(linkTitle)) {
                    linkTitle = cacheItem.optString("title")
                }
            }
            // The ref is the first non-empty value of globalCustomRef, the item's customRef and
            // downloadRef. Otherwise it is refInfo's ref and pos joined by "_": ref "home" with
            // pos "3" gives "home_3", and a null refInfo gives "null_null".
            var ref = ""
            val customRef = cacheItem.optString("customRef")
            if (!TextUtils.isEmpty(globalCustomRef)) {
                ref = globalCustomRef
            } else if (!TextUtils.isEmpty(customRef)) {
                ref = customRef
            } else if (!TextUtils.isEmpty(downloadRef)) {
                ref = downloadRef ?: ""
            } else {
                ref = refInfo?.ref.toString() + "_" + refInfo?.getExtraParam("pos")
            }

            val extraParamsJson = cacheItem.optJSONObject("extraParams")
            val reportParamsJson = cacheItem.optJSONObject("reportParams")
            val extraKey = extraParamsJson?.keys()
            val repKey = reportParamsJson?.keys()
            // reportParams entries are copied after extraParams entries, so when both hold the
            // same key the reportParams value wins.
            while (extraKey != null && extraKey!!.hasNext()) {
                var key: String? = extraKey!!.next()
                extraParams.put(key!!, extraParamsJson!!.get(key!!))
            }
            while (repKey != null && repKey!!.hasNext()) {
                var key: String? = repKey!!.next()
                extraParams.put(key!!, reportParamsJson!!.get(key!!))
            }
            val oneTrackParam =
                refInfo?.getOneTrackParam("oneTrackParam_localOneTrackParams")
            oneTrackParam?.let {
                extraParams.put("oneTrackParam_sourceOneTrackParams", it)
            }

            val ret = JSONObject()
            ret.put("extra_params", extraParams)
            ret.put("extra_query_params", queryParams)
            ret.put("refPosition", position)
            ret.put("ref", ref)
            ret.put("title", linkTitle)

            return ret
        }


        /**
         * 内部跳转AppSet直达详情页
         * */
        fun dealWithAppSetJump(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            data: JSONObject,
            refInfo: RefInfo?
        ) {
            // Opens the appset detail H5 page for the item's appsetId with display flags and
            // tracking parameters. It attaches an action record with the appset click type and
            // ids, then opens it through loadPage's generic route with click tracking on.
            val appsetId = data.optString("appsetId")
            val recommendPage = data.optString("recommendPage")
            val interventionType = data.optString("interventionType")
            val outerTraceId = data.optString("outerTraceId")
            // Both are null without refInfo, and null values drop out of customParams when stored.
            var rId = refInfo?.getExtraParam("rId")
            var sid = refInfo?.getExtraParam("sid")

            val reqQuery = createReqQuery(data, "", refInfo)

            var url =  H5_PAGE_APPSET_DETAIL_URL
            url = UriUtils.appendParameter(url, "a_hide", true)
            url = UriUtils.appendParameter(url, "s_layoutAsHide", true)
            url = UriUtils.appendParameter(url, "s_darkMode", false)
            url = UriUtils.appendParameter(url, "appsetId", appsetId)
            url = UriUtils.appendParameter(url, "recommendPage", recommendPage)
            url = UriUtils.appendParameter(url, "interventionType", interventionType)
            var extraParams = reqQuery.optJSONObject("extra_params")
            var extraQueryParams = reqQuery.optJSONObject("extra_query_params")

            reqQuery.put("url", appendUrlByParams(url, extraParams, extraQueryParams))
            reqQuery.put("type", 3)

            val actionRecord = JSONObject()
            actionRecord.put("baseParams", data)
            val customParams = JSONObject()

            customParams.put("ext_apm_clickType", "appsetToDetail")
            customParams.put("ext_apm_appsetId", appsetId)
            customParams.put("sid", sid)
            customParams.put("exp_id", OneTrackParams.getExpId())
            customParams.put("rId", rId)
            customParams.put("outerTraceId", outerTraceId)
            actionRecord.put("customParams", customParams)
            reqQuery.put("actionRecord", actionRecord)

            loadPage(false, iNativeContext, reqQuery,data, refInfo, null, true)
        }

        /**
         * 内部跳转AppTag页面
         * */
        fun dealWithFeedAppTagJump(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            data: JSONObject,
            appTag: AppTagBean,
            refInfo: RefInfo?
        ) {

            // Opens the feed-app H5 page for a tag: the tag's link travels as an extra query
            // parameter and the tag name becomes the title; it then opens through loadPage's
            // generic route with tracking.
            val reqQuery = createReqQuery(data, "", refInfo)

            var extraParams = reqQuery.optJSONObject("extra_params")
            val extraQueryParams = reqQuery.optJSONObject("extra_query_params")

            extraParams?.put("link", appTag.link)
            reqQuery.put("url", appendUrlByParams(H5_PAGE_FED_APP_URL, extraParams, extraQueryParams))
            reqQuery.put("title", appTag.tagName)

            loadPage(false, iNativeContext, reqQuery,data, refInfo, null, true)
        }

        /**
         * 内部跳转GameTab页面
         * */
        fun dealWithGameTabJump(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            data: JSONObject,
            refInfo: RefInfo?
        ) {

            // Opens the item's own link with tracking parameters appended; an empty link goes to
            // the debug-only exception helper and then returns without opening anything.
            val reqQuery = createReqQuery(data, "", refInfo)

            val extraParams = reqQuery.optJSONObject("extra_params")
            val extraQueryParams = reqQuery.optJSONObject("extra_query_params")
            val url = data.optString("link")
            if (url.isEmpty()) {
                ExceptionUtils.throwExceptionIfDebug("empty url")
                return
            }

            reqQuery.put("url", appendUrlByParams(url, extraParams, extraQueryParams))
            var linkTitle = data.optString("linkTitle")
            if (linkTitle.isBlank()) {
                linkTitle = data.optString("title")
            }
            val sourceName = data.optString("sourceName")
            // A title containing %s is filled with sourceName when that is not blank. Example:
            // "More from %s" with "Studio" gives "More from Studio"; a blank sourceName leaves the
            // placeholder as is.
            if (!linkTitle.isBlank() && linkTitle.contains("%s")) {
                linkTitle = if (!sourceName.isBlank()) String.format(
                    linkTitle,
                    sourceName
                ) else linkTitle
            }

            reqQuery.put("title", linkTitle)

            loadPage(false, iNativeContext, reqQuery,data, refInfo, null, true)
        }

        // 打开评论详情二级页面
        fun openCommentDetailPage(context: Context,
                              appId: String?,
                              reviewInfo: ReviewInfo?,
                              refInfo: RefInfo?) {
            // Returns silently when there is no review. It builds the comment reply page from the
            // app id and the main comment id, where a missing main review yields "null" in the
            // URL. Tracking parameters are appended before a refs entry, and the page opens with a
            // fixed Chinese title.
            reviewInfo?:return
            // 构造extraParams
            val reqQuery = createReqQuery(JSONObject(), "", refInfo)
            // 构造QueryParams
            val queryParams = JSONObject()
            queryParams.put("refs", "")

            var url = H5_PAGE_COMMENT_REPLY_URL +"?businessType=1&itemId=$appId&commentId=${reviewInfo.main?.id}"
            url += "&n_support_translucent=false"
            url = appendUrlByParams(
                url,
                reqQuery.getJSONObject("extra_params"),
                reqQuery.getJSONObject("extra_query_params"),
                queryParams
            )
            val finalReqQuery = JSONObject()
            finalReqQuery.put("url", url)
            finalReqQuery.put("title", "评论详情")
            finalReqQuery.put("type", 3)
            MarketApi.loadPage(finalReqQuery, context)
        }

        // 小程序内部跳转
        fun openMinaApp(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            searchMinaAppsBean: SearchMinaAppsBean,
            pos: String
        ) {
            // Launches the mini app named by the search bean, using minaPackageName and falling
            // back to packageName, at the bean's mina URI. The fragment's refs are passed as the
            // scene, and the click is recorded with time, keyword and refs.
            val minaPackageName = searchMinaAppsBean.minaPackageName
            var miniAppPkgName = minaPackageName ?: ""
            if (TextUtils.isEmpty(miniAppPkgName)) {
                miniAppPkgName = searchMinaAppsBean.packageName ?: ""
            }
            var miniAppPkgUri = searchMinaAppsBean.minaUri ?: ""
            var params: HashMap<String, String> = HashMap<String, String>()
            var nativeParams = iNativeContext.analyticsParams
            val refs = nativeParams.get("refs")
            if(refs != null) params.put("scene", refs)

            startHybridApp(miniAppPkgName, miniAppPkgUri, params)
            val itemRefInfo = searchMinaAppsBean.itemRefInfo
            val linkedMap =
                NativeAnalyticUtils.createItemParams(itemRefInfo)
            linkedMap?.let { it ->
                // 添加时间
                it.add("time", System.currentTimeMillis())
                // 关键词
                val keyword = nativeParams.get("keyword")
                if(keyword != null && keyword.isNotEmpty()){
                    it.add("keyword", keyword)
                }
                it.add("refs", refs)
                NativeAnalyticUtils.trackNativeAdClickEvent(nativeParams, it)
            }
            val onetrackParams = OneTrackAnalyticUtils.createOneTrackParams(itemRefInfo)
            if (onetrackParams != null) {
                onetrackParams["click_area"] = "button"
                OneTrackAnalyticUtils.trackEvent("click",onetrackParams)
            }
        }

        /**
         * The router path is suffixed with the current time in milliseconds, so each call carries
         * a different value.
         */
        fun openNewSearchResultPage(context: Context, searchQuery: SearchQuery) {
            val intent = Intent(context, SearchActivityPhone::class.java)
            intent.putExtra("searchQuery", searchQuery)
            intent.putExtra("keyword", searchQuery.keyword)
            intent.putExtra("routerFragmentUrl", "/h52native/search/V1/Result" + System.currentTimeMillis())
            context.startActivity(intent)
        }

        /**
         * When the hybrid host package is installed with a version code below a fixed threshold,
         * it shows an update pop-up instead of launching. That pop-up path overwrites packageName
         * and appId in the caller's object, stores the render data and opens the float page. A
         * missing or newer host gets a launch link built from the item's package with channel and
         * position encoded into __SRC__.
         */
        fun openQuickGame(context: Context, appInfoJSONObj: JSONObject, refInfo: RefInfo?) {
            val mina = LocalAppManager.getManager().getLocalAppInfo("com.miui.hybrid")
            if (mina != null && mina.versionCode < 10500000) {
                appInfoJSONObj.put("packageName", "com.miui.hybrid")
                appInfoJSONObj.put("appId", 460115)
                val renderData = JSONObject()
                renderData.put("type", "quickGameUpdateFrame")
                renderData.put("data", appInfoJSONObj)
                val dataList = JSONArray()
                dataList.put(renderData)
                val block = JSONObject()
                block.put("list", dataList)
                PrefUtils.setString(
                    "_popPageRenderData",
                    block.toString(),
                    PrefUtils.PrefFile.H5_STORAGE
                )
                loadWebViewPage(context, appInfoJSONObj, "open_quickGame",refInfo)
                return
            }
            //打开拉起
            val finalReqQuery = JSONObject()

            val preExtras = JSONObject()
            val internalExtras = JSONObject()
            val pos = appInfoJSONObj.optString("pos")
            val packageName = appInfoJSONObj.optString("packageName")
            val appId = appInfoJSONObj.opt("appId")
            internalExtras.put("channelId", appInfoJSONObj.opt("apkChannel"))
            internalExtras.put("scene", pos)
            preExtras.put("internal", internalExtras)
            // Uri.encode escapes the JSON so its braces, quotes and colons survive as one query
            // value.
            var url =
                "com.miui.hybrid://hybrid.example/app/" + packageName +
                    "?__SRC__=" + Uri.encode(preExtras.toString()) +
                    "&loginType=&serviceToken=&" +
                    "___PARAM_LAUNCH_FLAG___=clearTask&__DSP__=1"
            finalReqQuery.put("url", url)
            finalReqQuery.put("external", true)
            finalReqQuery.put("type", 3)
            val qTitle = appInfoJSONObj.optString("briefShow")
            finalReqQuery.put("title", qTitle)

            val actionRecord = JSONObject()
            actionRecord.put("baseParams", appInfoJSONObj)
            val customParams = JSONObject()
            customParams.put("ext_apm_clickType", "quickGamePlay")
            customParams.put("ext_apm_pos", pos)
            customParams.put("ext_apm_pkg", packageName)
            customParams.put("ext_apm_appId", appId)
            val keyword = appInfoJSONObj.optString("keyword")
            customParams.put("ext_apm_query", if (TextUtils.isEmpty(keyword)) appInfoJSONObj.optString(
                "keyword") else keyword)
            actionRecord.put("customParams", customParams)
            finalReqQuery.put("actionRecord", actionRecord)

            MarketApi.loadPage(finalReqQuery, context)
        }

        /**
         * Opens the report page for an app: the app's feedback link if present, otherwise the
         * built-in report page. The app name, package, detail ref and version code are appended
         * after the tracking parameters. The sid and pos placed in cacheItem travel only as
         * cacheItem, because createReqQuery copies only its nested extraParams and reportParams
         * objects.
         */
        fun openReportAppPage(context: Context, appBasicInfo: AppInfoV3, refInfo : RefInfo?) {
            val cacheItem = JSONObject()
            cacheItem.put("title", context.getString(R.string.app_reporter))
            cacheItem.put("pos", "detailAppBasicInfo.appReport_0")
            val sid = refInfo?.getExtraParam("sid") ?: ""
            cacheItem.put("sid", sid)

            val reqQuery = createReqQuery(cacheItem, "", refInfo)

            val qpExtParams = JSONObject()
            qpExtParams.put("appName", appBasicInfo.displayName)
            qpExtParams.put("pName", appBasicInfo.packageName)
            qpExtParams.put("fromRef", "detail/" + appBasicInfo.appId)
            qpExtParams.put("appVersionCode", appBasicInfo.versionCode)

            val url =
                appendUrlByParams(
                    appBasicInfo.feedbackLink?: H5_PAGE_APP_REPORTER_URL,
                    reqQuery.getJSONObject("extra_params"),
                    reqQuery.getJSONObject("extra_query_params"),
                    qpExtParams)
            val finalReqQuery = JSONObject()
            finalReqQuery.put("url", url)
            finalReqQuery.put("title", cacheItem.optString("title"))
            finalReqQuery.put("type", 3)
            finalReqQuery.put("cacheItem", cacheItem)
            MarketApi.loadPage(finalReqQuery, context)
        }

        /**
         * Opens the developer's page, or the app page when the developer has no link, with samedev
         * markers and the app id appended after the tracking parameters; the publisher name rides
         * along in cacheItem.
         */
        fun openSameDevAppsPage(context: Context, appBasicInfo: AppInfoV3, refInfo : RefInfo?) {
            val cacheItem = JSONObject()
            cacheItem.put("title", context.getString(R.string.same_dev_apps))
            cacheItem.put("desc", appBasicInfo.developerInfo?.publisherName)
            cacheItem.put("pos", "detailAppBasicInfo.sameDevApps_0")
            val sid = refInfo?.getExtraParam("sid") ?: ""
            cacheItem.put("sid", sid)
            val reqQuery = createReqQuery(cacheItem, "", refInfo)
            val qpExtParams = JSONObject()
            qpExtParams.put("appId", appBasicInfo.appId)
            qpExtParams.put("ref", "samedev")
            qpExtParams.put("link", "samedev")
            val url =
                appendUrlByParams(
                    appBasicInfo.developerInfo?.link?: H5_PAGE_APP_URL,
                    reqQuery.getJSONObject("extra_params"),
                    reqQuery.getJSONObject("extra_query_params"),
                    qpExtParams)
            val finalReqQuery = JSONObject()
            finalReqQuery.put("url", url)
            finalReqQuery.put("title", cacheItem.optString("title"))
            finalReqQuery.put("type", 3)
            finalReqQuery.put("cacheItem", cacheItem)
            MarketApi.loadPage(finalReqQuery, context)
        }

        /**
         * Unlike openNewSearchResultPage, this sends only the search query extra, with no keyword
         * or router path.
         */
        fun openSearchResultPage(context: Context, query: String,ref:String) {
            val intent = Intent(context, SearchActivityPhone::class.java)
            val search = SearchQuery(query,ref)
            intent.putExtra("searchQuery", search)
            context.startActivity(intent)
        }

        /**
         * Does nothing when context is null; otherwise every argument is put into the intent as
         * is, nulls included.
         */
        fun openVideoInflowPage(
            context: Context?,
            contentId: String?,
            videoInflowType: Int?,
            itemPosition: Int? = 0,
            albumType: Int? = 0,
            subCategory: String? = null,
            packageName: String? = null,
            appId: Long? = null
        ) {
            context?.let {
                val intent = Intent(context, VideoInflowActivity::class.java)
                intent.putExtra("id", contentId)
                intent.putExtra("videoInflowType", videoInflowType)
                intent.putExtra("position", itemPosition)
                intent.putExtra("albumType", albumType)
                intent.putExtra("subCategory", subCategory)
                intent.putExtra("packageName", packageName)
                intent.putExtra("appId", appId)
                context.startActivity(intent)
            }
        }

        fun openShortPlayInflowPage(
            context: Context?,
            shortPlayCollectionData: ShortPlayCollectionData
        ) {
            // Video inflow type 3 is used for short-play collections, with the whole collection
            // passed as an extra.
            context?.let {
                val intent = Intent(context, VideoInflowActivity::class.java)
                intent.putExtra("videoInflowType", 3)
                intent.putExtra("shortPlayCollectionData", shortPlayCollectionData)
                context.startActivity(intent)
            }
        }

        fun showFloatWindow(context: Context) {
            // With an empty item and no refInfo, extra_params holds only the fixed values such as
            // the empty sid, exp_id, refs and fromPos.
            val reqQuery = createReqQuery(JSONObject())
            var url = H5_PAGE_POP_URL

            url = appendUrlByParams(
                url,
                reqQuery.optJSONObject("extra_params"),
                reqQuery.optJSONObject("extra_query_params")
            )

            val finalReqQuery = JSONObject()
            finalReqQuery.put(
                "url",
                "miappuniverse://float?url=" + URLEncoder.encode(url, "UTF-8")
            )
            finalReqQuery.put("type", 2)

            val navigationBarStyle = JSONObject()
            navigationBarStyle.put("layoutAsHide", false)
            navigationBarStyle.put("transcluent", false)
            // Here navigationBarStyle is a real JSONObject, while loadWebViewPage passes the same
            // settings as a string.
            finalReqQuery.put("navigationBarStyle", navigationBarStyle)

            MarketApi.loadPage(finalReqQuery, context)
        }

        /**
         * Shows the login guide pop-up. It writes the title, the two subtitles and the reserved
         * state into the caller's object and stores a render block with the image host under the
         * pop-up key. It then opens the float page with tracking parameters built from that object
         * without refInfo.
         */
        fun showLoginGuidePopWindow(context: Context, appJSONObj: JSONObject, reservedState: Boolean) {
            val dataList = JSONArray()
            val renderData = JSONObject()
            renderData.put("type", "guideLogin")
            val subTitleList = JSONArray().apply {
                put(context.getString(R.string.native_guideLogin_sub_title1))
                put(context.getString(R.string.native_guideLogin_sub_title2))
            }
            appJSONObj.put("title", context.getString(R.string.native_guideLogin_title))
            appJSONObj.put("subTitle", subTitleList)
            appJSONObj.put("reservedState", reservedState)
            renderData.put("data", appJSONObj)
            dataList.put(renderData)
            val block = JSONObject()
            block.put("list", dataList)
            block.put("thumbnail", HostConfig.getImageHost())

            PrefUtils.setString(
                "_popPageRenderData",
                block.toString(),
                PrefUtils.PrefFile.H5_STORAGE
            )

            var reqQuery = createReqQuery(appJSONObj)
            var url = H5_PAGE_POP_URL
            url = UriUtils.appendParameters(
                url,
                reqQuery.getJSONObject("extra_params")
            )
            url = UriUtils.appendParameters(
                url,
                reqQuery.getJSONObject("extra_query_params")
            )
            val finalReqQuery = JSONObject()
            finalReqQuery.put(
                "url",
                "miappuniverse://float?url=" + URLEncoder.encode(url)
            )
            finalReqQuery.put("type", 2)
            MarketApi.loadPage(finalReqQuery, context)
        }

        fun openMinaApp(
            context: Context?,
            iNativeContext: INativeFragmentContext<BaseFragment>,
            baseAppDataBean: BaseAppDataBean?,
            isButton: Boolean
        ) {
            // Opens a mini app for an app bean. The bean's ext_deeplink is used when it resolves
            // to an activity and a context is given; otherwise the mini app starts by package,
            // minaPackageName first, then packageName. Clicks are recorded only for beans whose
            // publishType equals a fixed value and that carry item ref info.
            val minaPackageName = baseAppDataBean?.minaPackageName
            var miniAppPkgName = minaPackageName ?: ""
            if (TextUtils.isEmpty(miniAppPkgName)) {
                miniAppPkgName = baseAppDataBean?.packageName ?: ""
            }
            var params: HashMap<String, String> = HashMap<String, String>()
            var nativeParams = iNativeContext.analyticsParams
            val refs = nativeParams.get("refs")
            if(refs != null) params.put("scene", refs)
            val extDeeplink = baseAppDataBean?.ext_deeplink ?: ""
            if (!TextUtils.isEmpty(extDeeplink)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(extDeeplink))
                if (PkgUtils.isIntentAvailable(intent)) {
                    if (context != null) {
                        context.startActivity(intent)
                    } else {
                        startHybridApp(miniAppPkgName, "", params)
                    }
                } else {
                    startHybridApp(miniAppPkgName, "", params)
                }
            } else {
                startHybridApp(miniAppPkgName, "", params)
            }

            val itemRefInfo = baseAppDataBean?.getItemRefInfo()
            val publishType= baseAppDataBean?.publishType ?: 0L
            if(itemRefInfo != null && publishType == 91L){
                val linkedMap: AnalyticParams? =
                    NativeAnalyticUtils.createItemParams(itemRefInfo)
                linkedMap?.let { it ->
                    // 添加当前时间
                    it.add("time", System.currentTimeMillis())
                    // 关键词
                    val keyword = nativeParams.get("keyword")
                    if(keyword != null && keyword.isNotEmpty()){
                        it.add("keyword", keyword)
                    }
                    it.add("refs", refs)
                    NativeAnalyticUtils.trackNativeAdClickEvent(nativeParams, it)
                }
                val params=OneTrackAnalyticUtils.createOneTrackParams(itemRefInfo)
                if (params != null) {
                    // click_area tells whether the tap came from the button or from elsewhere on
                    // the item.
                    params["click_area"] = if(isButton){"button" }else{"none_button" }
                    params["item_type"] = "quickapp"
                    OneTrackAnalyticUtils.trackEvent("click",params)
                }
            }
        }

        fun openMinaApp(
            context: Context?,
            jsonObject: JSONObject?,
            refInfo: RefInfo?,
            analyticParams: AnalyticParams?,
            needTrack: Boolean = true
        ) {
            // A null object does nothing. A null context skips opening the page, but tracking
            // still runs when needTrack, analyticParams and refInfo are all present.
            if (jsonObject != null) {
                context?.let {
                    MarketApi.loadPage(jsonObject, context)
                }
                if (needTrack && analyticParams != null && refInfo != null) {
                    val refs = analyticParams.get("refs")
                    refInfo.let {
                        val linkedMap: AnalyticParams? =
                            NativeAnalyticUtils.createItemParams(refInfo)
                        linkedMap?.let { it ->
                            it.add("time", System.currentTimeMillis()) //添加时间
                            val keyword = analyticParams.get("keyword")
                            if (keyword != null && keyword.isNotEmpty()) {
                                it.add("keyword", keyword)
                            }
                            it.add("refs", refs)
                            NativeAnalyticUtils.trackNativeAdClickEvent(analyticParams, it)
                        }
                    }
                    val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                    if (params != null) {
                        // This overload marks the OneTrack click with item_type "button" and does
                        // not set click_area.
                        params["item_type"] = "button"
                        OneTrackAnalyticUtils.trackEvent("click", params)
                    }
                }
            }
        }

        fun openMinaApp(
            context: Context?,
            iNativeContext: INativeFragmentContext<BaseFragment>,
            refInfo: RefInfo?,
            playletInfo: PlayletFeedInfo?,
            needTrack: Boolean,
            params: HashMap<String, Any?>
        ) {
            // Opens a playlet's mini app: the dp deep link when it resolves and a context is
            // given, otherwise the hybrid app by minaAppPackageName with no packageName fallback,
            // so a missing name passes "".
            val minaPackageName = playletInfo?.minaAppPackageName
            var miniAppPkgName = minaPackageName ?: ""
            var appJsonBean = playletInfo
            var hybridParams: HashMap<String, String> = HashMap<String, String>()
            var nativeParams = iNativeContext.analyticsParams
            val refs = nativeParams.get("refs")
            if(refs != null) hybridParams.put("scene", refs)
            val dp = appJsonBean?.dp ?: ""
            if (!TextUtils.isEmpty(dp)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(dp))
                if (PkgUtils.isIntentAvailable(intent)) {
                    if (context != null) {
                        context.startActivity(intent)
                    } else {
                        startHybridApp(miniAppPkgName, "", hybridParams)
                    }
                } else {
                    startHybridApp(miniAppPkgName, "", hybridParams)
                }
            } else {
                startHybridApp(miniAppPkgName, "", hybridParams)
            }

            if (needTrack && refInfo != null) {
                val onetrackParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                if (onetrackParams != null) {
                    onetrackParams["item_type"] = "quickapp"
                    // The caller's params are merged last, so any item_type they contain replaces
                    // "quickapp".
                    onetrackParams.putAll(params)
                    OneTrackAnalyticUtils.trackEvent("click", onetrackParams)
                }
            }
        }
    }
}
