/*
 * Declares, as a Retrofit service interface, the HTTP endpoints that the app calls from
 * coroutines. A Retrofit instance turns each annotated method into a request: the relative path
 * comes from the annotation, `{placeholders}` are filled from `@Path` arguments, and the query
 * string is built from `@Query` and `@QueryMap` arguments. Each method returns at once with a
 * `Deferred`. That `Deferred` completes with the Retrofit `Response`, so callers await it and
 * check the status and body themselves. Most endpoints return a raw `JSONObject` for the caller to
 * parse, while a few are converted straight into bean types. The path strings live in the
 * companion object so that the annotations can refer to them.
 */
package com.xiaomi.appuniverse.common.network.retrofit.api.coroutine

import com.xiaomi.appuniverse.business_ui.detail.DeveloperCertInfo
import com.xiaomi.appuniverse.business_ui.main.tab.InterveneTabBean
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.HotWordBean
import kotlinx.coroutines.Deferred
import org.json.JSONObject
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Retrofit itself only returns `Call`, so the instance that creates this interface needs a call
 * adapter factory that yields `Deferred`. It also needs converters producing `JSONObject`,
 * `AppDetail`, `AppDetailV3`, `DeveloperCertInfo`, `HotWordBean` and `InterveneTabBean`. If one is
 * missing, Retrofit throws `IllegalArgumentException` the first time the affected method is
 * invoked.
 */
interface CommonCoroutineServiceApi {

    @GET(API_DETAIL_PRELOAD)
    fun getAppDetailsPreload(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    /**
     * Shares its path with `getPopupMiniCardAds`, because `API_APP_DETAIL` and `API_DETAIL_APP`
     * hold the same value. Both calls reach one endpoint and differ only in the query parameters
     * that callers supply.
     */
    @GET(API_APP_DETAIL)
    fun getOldAppDetail(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET("app/id/{appId}")
    fun getAppDetail(@Path("appId") appId: String, @Query("apiVersion") apiVersion: String, @Query("packageName") packageName: String): Deferred<Response<AppDetail>>

    @GET(API_APP_UPDATEPAGE_BASICINFO)
    fun getAppUpdatePageBasicInfo(@Path("appId") appId: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    /**
     * Returns the same `AppDetailV3` bean as `getAppDetailBasicInfo`, so any change to that bean's
     * fields affects how both the preload response and the full response are converted.
     */
    @GET(API_DETAIL_BASICINFO_PRELOAD)
    fun getAppDetailBasicInfoPreload(@Path("appId") appId: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<AppDetailV3>>

    @GET(API_DETAIL_BASICINFO)
    fun getAppDetailBasicInfo(@Path("appId") appId: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<AppDetailV3>>

    /**
     * For typed results like this one, `Response.body()` holds the converted `DeveloperCertInfo`
     * only for a 2xx status. Otherwise `body()` is null and the server's payload is left
     * unconverted in `errorBody()`.
     */
    @GET(API_DEVELOPER_CERT_DATA)
    fun getDeveloperCertData(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<DeveloperCertInfo>>

    @GET(API_DOWNLOAD_GUIDE_ADS)
    fun getDownloadGuideAds(@Path("appId") appId: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_DETAIL_DETAIL)
    fun getAppDetailDetailInfo(@Path("appId") appId: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_DETAIL_RECOMMEND)
    fun getAppDetailRecommendInfo(@Path("appId") appId: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_COMMENT_LIST)
    fun getCommentList(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    /**
     * Declared as a GET even though it performs an action, so every like parameter travels in the
     * query string.
     */
    @GET(API_COMMENT_LIKE)
    fun handleCommentLike(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_MINI_CARD_ADS)
    fun getBottomMiniCardAds(@Path("appId") appId: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    /**
     * Same endpoint as `getOldAppDetail`; see the note there.
     */
    @GET(API_DETAIL_APP)
    fun getPopupMiniCardAds(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_DIRECT_COMMENT_LIST)
    fun getDirectCommentList(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_DIRECT_RECOMMEND)
    fun getDirectRecommendInfo(@Path("appId") appId: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_RECOMMEND_RELATED_APPS)
    fun getRecommendRelatedApps(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @POST(API_RECOMMEND_RELATED_APPS_V1)
    fun getRecommendRelatedAppsV1(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @POST(API_RECOMMEND_UPGRADE_PAGE)
    fun getRecommendUpgradePage(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_LIVE)
    fun getAppLiveInfo(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(APP_VIDEO_INFO)
    fun getAppVideoInfo(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_THIRD_PART_APP_DETAIL)
    fun getThirdPartAppDetail(@Path("appId") appId: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_NATIVE_REVERSE_AD)
    fun getNativeReverseAdInfo(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_NATIVE_REVERSE_AD_LIST)
    fun getNativeReverseAdList(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_SAME_DEVELOPER)
    fun sameDeveloper(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_CLOUD_GAME_INFO)
    fun getCloudGameIconInfo(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_SUBPAGE_SIMILAR_APP)
    fun getSubpageSimilarApp(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_SUBPAGE_CARD)
    fun getSubpageCard(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_SUBPAGE_SAME_TAG)
    fun getSubpageSameTag(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_SUBPAGE_COMMENT)
    fun getSubpageComment(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_TODAY_LIST)
    fun getTodayList(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_TODAY_DETAIL)
    fun getTodayDetail(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @POST(API_APP_UPDATE_SERVICE_CONTENTS)
    fun getAppUpdateServiceContents(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_APP_ASSEMBLE_PAGE)
    fun getAppAssembleData(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_APP_ASSEMBLE_RECOMMEND_PAGE)
    fun getAppAssembleRecommendData(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @POST(API_APP_ASSEMBLE_VERIFY)
    fun verifyAssembleSourceStatus(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_AI_APPLY_STATUS)
    fun getAiConfig(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_ACTIVE_APP_FOR_WINDOW)
    fun getActiveAppForWindow(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @POST(API_COMMENT_ADD)
    fun addComment(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_COMMENT_DETAIL_LIST)
    fun getCommentDetailList(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @POST(API_XMSF_CONFIG)
    fun getXmsfConfig(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_VIDEO_INFLOW_FROM_HOT)
    fun getVideoHotInFlow(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_VIDEO_COLLECTION_SET)
    fun getVideoCollectionSet(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_SHORT_PLAY_COLLECTION_SET)
    fun getShortPlayCollectionSet(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_PLAYLET_COLLECTION_SET)
    fun getPlayletCollectionSet(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_VIDEO_INFLOW_FROM_SET)
    fun getVideoCollection(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_VIDEO_INFLOW_FROM_RANK)
    fun getNewsRankInfo(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_DOWNLOAD_RECORD)
    fun getDownloadRecord(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_SEARCH_POPULAR_HINT)
    fun getSearchPopularHint(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_SEARCH_HINT)
    fun getSearchHint(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_SEARCH_SUGGEST)
    fun getSearchSuggest(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_SEARCH_RESULT)
    fun getSearchResult(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_THIRD_PART_SEARCH_RESULT)
    fun getThirdPartSearchResult(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    /**
     * One of the few typed endpoints: the converter builds a `HotWordBean` directly, so callers do
     * not parse JSON themselves.
     */
    @GET(API_SEARCH_HOT_WORD_URL)
    fun getSearchHotWordList(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<HotWordBean>>

    @GET(API_SEARCH_GUIDE)
    fun getSearchGuide(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_FAVORITE_LIST)
    fun getFavoriteList(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_HOME_HEADER)
    fun getHomeHeaderData(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @POST(API_HOME_SUGGEST)
    fun getHomeSuggest(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_HOME_PLAYLET)
    fun getHomePlaylet(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @POST(API_VIDEO_INTEREST_HOBBY)
    fun videoInterestHobby(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @POST(API_VIDEO_FEEDBACK)
    fun videoFeedback(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    /**
     * subjectId fills the `{subjectId}` segment of `API_RECOMMEND_GRID_LIST`. For example,
     * subjectId `7` requests `subject/7` followed by the map's query parameters.
     */
    @GET(API_RECOMMEND_GRID_LIST)
    fun getRecommendGridList(@Path("subjectId") subjectId: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_HOT_SUBJECT)
    fun getHotSubject(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_GAME_SUGGEST)
    fun getGameSuggest(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_GAME_SUGGEST_CATEGORY)
    fun getGameSuggestCategoryAsync(@Path("categoryId") categoryId: String?, @QueryMap param: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    @GET(API_FLOAT_ICON_V2)
    fun getFloatIconV2(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_MARKET_DEEPLINK)
    fun getMarketDeeplink(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    /**
     * The whole key becomes one path segment; for example, popupKey `home` requests `zone/home`.
     * The same `zone/` prefix is used with fixed names by `API_MINE_COMPONENT`,
     * `API_MINE_FAVORITE` and `API_MINE_WELFARE_ACTIVITIES`.
     */
    @GET("zone/{popupKey}")
    fun getHomeFloat(@Path("popupKey") popupKey: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_EXP_ID)
    fun getExpId(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    /**
     * Both ids are bound to placeholders by name, not by position: categoryId `5` and tagId `9`
     * give `game/category/5/tag/9`. Both must be non-null when the method is called, for the same
     * reason as in `getGameSuggestCategoryAsync`.
     */
    @GET(API_GAME_SUGGEST_TAG)
    fun getGameSuggestTagAsync(@Path("categoryId") categoryId: String?, @Path("tagId") tagId: String?, @QueryMap param: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    @GET(API_TOP_LIST)
    fun getTopList(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    /**
     * From here on, several maps use `Any` rather than `Any?` as the value type. For those, the
     * compiler rules out the null values that Retrofit would otherwise reject at run time.
     * `getMineFavorite`, `getMineActivities`, `registerClosedBeta` and `getMyCommentList` still
     * allow null values.
     */
    @GET(API_TOP_FEATURED_UPDATE_INFO)
    fun getTopFeaturedUpdateInfo(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    @GET(API_UNINSTALL_PUSH)
    fun getUninstallPush(@QueryMap param: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    @GET(API_MINE_COMPONENT)
    fun getMineComponent(@QueryMap param: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    @GET(API_MINE_FAVORITE)
    fun getMineFavorite(@QueryMap param: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_MINE_MESSAGE_COUNT)
    fun getMineMessageCount(@QueryMap param: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    @GET(API_MINE_WELFARE_ACTIVITIES)
    fun getMineActivities(@QueryMap param: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    /**
     * Posts with an empty body and query parameters only. Unlike most POST methods here, the
     * response is converted into `InterveneTabBean` instead of a `JSONObject`.
     */
    @POST(API_TAB_INTERVENTION_CONFIG)
    fun getTabInterveneData(@QueryMap param: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<InterveneTabBean>>

    @GET(API_REPORT_RECORD)
    fun getReportRecord(@QueryMap param: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    @GET(API_UPDATE_PRIVACY)
    fun getPrivacyUpdateInfo(@QueryMap param: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    @GET(API_MINE_USER_INFO)
    fun getMineUserInfo(@QueryMap param: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    @GET(API_CLOSED_BETA_REGISTER)
    fun registerClosedBeta(@QueryMap param: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_MY_COMMENT_LIST)
    fun getMyCommentList(@QueryMap param: Map<String, @JvmSuppressWildcards Any?>): Deferred<Response<JSONObject>>

    @GET(API_ADVERTISING_EXP)
    fun getReverseAdExperimentConfig(@QueryMap param: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    @GET(API_SHOPPING_PRODUCT)
    fun getShoppingProduct(@QueryMap param: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    /**
     * This is the last endpoint. Its path shares the `shopping/` prefix with `getShoppingProduct`,
     * and both maps are non-null.
     */
    @GET(API_SHOPPING_PRODUCT_CONFIG)
    fun getShoppingProductConfig(@QueryMap param: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>


    /**
     * These are `const val` because annotation arguments must be compile-time constants. Every
     * path is relative with no leading slash, so Retrofit appends it to the base URL's path. For
     * example, with a base URL ending in `/v1/`, `API_TOP_LIST` resolves to `/v1/toplist/v4`,
     * whereas a leading slash would replace the base path instead.
     */
    companion object {
        const val API_DETAIL_PRELOAD = "app/preload/config"

        const val API_APP_DETAIL = "app"

        // A `{name}` inside one of these constants must match the `@Path` name of every method
        // that uses it. Here `getAppDetailBasicInfo` binds `appId`, and the other `{appId}`
        // constants follow the same rule.
        const val API_DETAIL_BASICINFO = "app/tabs/basicInfo/{appId}"

        const val API_APP_UPDATEPAGE_BASICINFO = "app/updatePage/tabs/basicInfo/{appId}"

        const val API_DETAIL_BASICINFO_PRELOAD = "app/tabs/basicInfoPreload/{appId}"

        const val API_DEVELOPER_CERT_DATA = "app/clientSign"

        // Bound by `getDownloadGuideAds`, whose `appId` argument replaces the placeholder. For
        // example, appId `42` requests `app/downloadGuideTab/42`.
        const val API_DOWNLOAD_GUIDE_ADS = "app/downloadGuideTab/{appId}"

        const val API_MINI_CARD_ADS = "app/minicardAds/{appId}"

        const val API_DIRECT_COMMENT_LIST = "usercomment/app/directScreen/list"

        const val API_DIRECT_RECOMMEND = "app/directScreenFeeds/{appId}"

        const val API_DETAIL_DETAIL = "app/detailtab/{appId}"

        const val API_DETAIL_RECOMMEND = "app/recommendtab/{appId}"

        const val API_COMMENT_ADD = "usercomment/app/add"

        // `API_COMMENT_ADD`, this detail path and the list path below all share the
        // `usercomment/app/` prefix. However, each method requests only its own full path.
        const val API_COMMENT_DETAIL_LIST = "usercomment/app/detailV2"

        const val API_COMMENT_LIST = "usercomment/app/listV2"

        const val API_RECOMMEND_RELATED_APPS = "recommend/relatedappsV2"

        const val API_RECOMMEND_UPGRADE_PAGE = "recommend/upgradepage"

        // Despite the V1 name, this is the path without a version suffix. It is used only by the
        // POST in `getRecommendRelatedAppsV1`, while `API_RECOMMEND_RELATED_APPS` holds the V2
        // path used with GET.
        const val API_RECOMMEND_RELATED_APPS_V1 = "recommend/relatedapps"

        const val API_LIVE = "featuredV5/live"

        const val APP_VIDEO_INFO = "video"

        const val API_ADVERTISING_EXP = "advertisingExp"

        const val API_NATIVE_REVERSE_AD = ""

        const val API_NATIVE_REVERSE_AD_LIST = ""

        const val API_COMMENT_LIKE = "usercomment/app/commentlike"

        const val API_SAME_DEVELOPER = "samedev"

        const val API_CLOUD_GAME_INFO = "game/cloudGame/dInfo"

        const val API_SUBPAGE_SIMILAR_APP = "subpage/similarApp"

        const val API_SUBPAGE_CARD = "subpage/card"

        const val API_SUBPAGE_SAME_TAG = "subpage/sameTag"

        const val API_SUBPAGE_COMMENT = "subpage/comment"

        const val API_EXP_ID = "expId"

        const val API_TODAY_LIST = "today"

        const val API_TODAY_DETAIL = "topic/detail"

        const val API_APP_UPDATE_SERVICE_CONTENTS = "config/systemLevelUpdateContents"

        const val API_APP_ASSEMBLE_PAGE = "app/assemble"

        const val API_APP_ASSEMBLE_RECOMMEND_PAGE = "app/assembleRecommend"

        const val API_APP_ASSEMBLE_VERIFY = "app/assembleVerify"

        const val API_AI_APPLY_STATUS = "explorer/apply"

        const val API_ACTIVE_APP_FOR_WINDOW = "active/window"

        const val API_XMSF_CONFIG = "config/systemConfig"

        // Bound only through `@Path("subjectId")` in `getRecommendGridList`, so renaming the
        // placeholder requires the same rename there.
        const val API_RECOMMEND_GRID_LIST = "subject/{subjectId}"

        const val API_HOT_SUBJECT = "hotsubject"

        const val API_GAME_SUGGEST = "recommend/gameV2"

        // This path is a prefix of `API_GAME_SUGGEST_TAG`. The two constants keep the same
        // `{categoryId}` name, so both methods pass categoryId the same way.
        const val API_GAME_SUGGEST_CATEGORY = "game/category/{categoryId}"

        const val API_GAME_SUGGEST_TAG = "game/category/{categoryId}/tag/{tagId}"

        const val API_FLOAT_ICON_V2 = "floaticonV2"

        const val API_MARKET_DEEPLINK = "featuredV5/deeplink"

        // All the `featuredV5/...` constants add one or more segments to `API_HOME_SUGGEST`. Each
        // one is still requested as its own full path, never combined at run time.
        const val API_VIDEO_INFLOW_FROM_RANK = "featuredV5/toplist"

        const val API_VIDEO_INFLOW_FROM_HOT = "featuredV5/hotlist"

        const val API_VIDEO_INFLOW_FROM_SET = "featuredV5/albumSet"

        const val API_VIDEO_COLLECTION_SET = "featuredV5/videoAlbum"

        const val API_SHORT_PLAY_COLLECTION_SET = "featuredV5/playletVideoAlbum"

        const val API_PLAYLET_COLLECTION_SET = "featuredV5/playletVideoAlbumSet"

        const val API_VIDEO_FEEDBACK = "featuredV5/videoFeedback"

        const val API_VIDEO_INTEREST_HOBBY = "featuredV5/feedbackInterestPreference"

        const val API_DOWNLOAD_RECORD = "downloadrecord"

        const val API_SEARCH_POPULAR_HINT = "search/hotsuggest"

        const val API_SEARCH_HINT = "search/suggest"

        const val API_SEARCH_SUGGEST = "search/suggestV2"

        const val API_SEARCH_RESULT = "search"

        const val API_THIRD_PART_SEARCH_RESULT = "thirdpart/search"

        // The third-party detail path keeps the same `{appId}` placeholder name as the app detail
        // paths, so `getThirdPartAppDetail` binds it the same way.
        const val API_THIRD_PART_APP_DETAIL = "thirdpart/id/{appId}"

        const val API_SEARCH_HOT_WORD_URL = "search/hotword"

        const val API_FAVORITE_LIST = "app/favorite/favoritelist"

        const val API_HOME_HEADER = "header"

        const val API_HOME_SUGGEST = "featuredV5"

        const val API_HOME_PLAYLET = "featuredV5/playletVideo"

        // Holds the same value as `API_APP_DETAIL`. Changing only one of the two would send
        // `getPopupMiniCardAds` and `getOldAppDetail` to different endpoints.
        const val API_DETAIL_APP = "app"

        const val API_SEARCH_GUIDE = "search/guidepageV2"

        const val API_UNINSTALL_PUSH = "personal/time"

        // Like the other `zone/` constants below, this has a fixed last segment, whereas
        // `getHomeFloat` supplies that segment at call time.
        const val API_MINE_COMPONENT = "zone/myPageV2"

        const val API_MINE_FAVORITE = "zone/find_what_you_love"

        const val API_MINE_MESSAGE_COUNT = "usercomment/message/count"

        const val API_MINE_WELFARE_ACTIVITIES = "zone/welfare_activities"

        const val API_TAB_INTERVENTION_CONFIG = "config/tabInterventionConfig"

        const val API_TOP_FEATURED_UPDATE_INFO = "topfeatured/updateInfo"

        const val API_TOP_LIST = "toplist/v4"

        const val API_REPORT_RECORD = "feedback/replyList"

        const val API_UPDATE_PRIVACY = "privacy/update"

        const val API_MINE_USER_INFO = "mine/userInfo"

        const val API_CLOSED_BETA_REGISTER = "featuredV5/checkInvitation"

        const val API_MY_COMMENT_LIST = "usercomment/app/myComment"

        const val API_SHOPPING_PRODUCT = "shopping/product"

        // The last path; `getShoppingProductConfig` requests it with a non-null query map, just as
        // `getShoppingProduct` does with `API_SHOPPING_PRODUCT`.
        const val API_SHOPPING_PRODUCT_CONFIG = "shopping/cms"

    }
}
