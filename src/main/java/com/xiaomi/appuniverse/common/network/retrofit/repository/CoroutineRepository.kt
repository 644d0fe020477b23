/*
 * Wraps backend requests as suspend functions. Each function picks a service accessor inherited
 * from BaseCoroutineRepository, invokes one service method with the caller's arguments unchanged,
 * and returns what the inherited doCoroutineRequest produces for that call. Most functions use
 * getCommonCoroutineServiceApi. getReverseAdExtInfo, getWebReverseAdInfo and getWebReverseAdList
 * use getNileCoroutineServiceApi instead. getSelfUpdateResponse goes through
 * getUpdateCoroutineService, which chooses an update service on each call from a ClientConfig
 * flag. getNativeResponse routes by a sub-path string, and unmatched strings return an empty
 * JSONObject without a request. The functions share no state of their own and need no call order.
 */
package com.xiaomi.appuniverse.common.network.retrofit.repository

import com.xiaomi.appuniverse.business_ui.detail.DeveloperCertInfo
import com.xiaomi.appuniverse.business_ui.main.tab.InterveneTabBean
import com.xiaomi.appuniverse.common.network.retrofit.api.coroutine.UpdateCoroutineServiceApi
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.HotWordBean
import com.xiaomi.appuniverse.model.ClientConfig
import org.json.JSONObject

/**
 * As a Kotlin object this has one shared instance and declares no fields. Each result therefore
 * depends only on the arguments, the inherited accessors and, for self-update, the current
 * ClientConfig.
 */
object CoroutineRepository : BaseCoroutineRepository() {

    /**
     * ClientConfig.get().isSupportUpdateDomain is read anew on every call and nothing is cached.
     * Flipping the flag between two requests makes the next request use the other service. Only
     * getSelfUpdateResponse calls this.
     */
    private fun getUpdateCoroutineService(): UpdateCoroutineServiceApi =
        if (ClientConfig.get().isSupportUpdateDomain) {
            getUpdateCoroutineServiceApi()
        } else {
            // A false flag falls back to the old update service accessor. Both branches must
            // return the same UpdateCoroutineServiceApi type, so the caller never knows which one
            // it got.
            getOldUpdateCoroutineServiceApi()
        }

    /**
     * Kotlin evaluates the argument first, so the service instance is fetched and
     * addComment(params) is called before doCoroutineRequest is entered. The functions below
     * follow this same pattern.
     */
    suspend fun addComment(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().addComment(params)
    )

    suspend fun getActiveAppForWindow(param: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getActiveAppForWindow(param)
    )

    suspend fun getAiConfig(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getAiConfig(params)
    )

    /**
     * The arguments are passed positionally as packageName, v, f. Swapping v and f at a call site
     * would still compile because all three are String. The declared AppDetail return type pins
     * what callers see.
     */
    suspend fun getAppDetail(
        packageName: String,
        v: String,
        f: String
    ): AppDetail = doCoroutineRequest(
        getCommonCoroutineServiceApi().getAppDetail(packageName, v, f)
    )

    /**
     * The declared AppDetailV3 type matches the preload variant below. Callers can therefore treat
     * a preloaded result and a normal result alike.
     */
    suspend fun getAppDetailBasicInfo(
        subUrl: String,
        params: Map<String, Any>
    ): AppDetailV3 = doCoroutineRequest(
        getCommonCoroutineServiceApi().getAppDetailBasicInfo(subUrl, params)
    )

    /**
     * Same signature and result type as getAppDetailBasicInfo but backed by a different service
     * method. Changing one does not change the other.
     */
    suspend fun getAppDetailBasicInfoPreload(
        subUrl: String,
        params: Map<String, Any>
    ): AppDetailV3 = doCoroutineRequest(
        getCommonCoroutineServiceApi().getAppDetailBasicInfoPreload(subUrl, params)
    )

    /**
     * No return type is declared here, so the signature callers get is whatever Kotlin infers from
     * this doCoroutineRequest call. Changing the service method's declared type can change it.
     */
    suspend fun getAppDetailDetailInfo(
        subUrl: String,
        params: Map<String, Any>
    ) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getAppDetailDetailInfo(subUrl, params)
    )

    suspend fun getAppDetailRecommendInfo(
        subUrl: String,
        params: Map<String, Any>
    ) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getAppDetailRecommendInfo(subUrl, params)
    )

    /**
     * Unlike getAppDetailBasicInfoPreload, this takes no subUrl and sends only the params map.
     */
    suspend fun getAppDetailsPreload(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getAppDetailsPreload(params)
    )

    suspend fun getAppUpdatePageBasicInfo(
        subUrl: String,
        params: Map<String, Any>
    ) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getAppUpdatePageBasicInfo(subUrl, params)
    )

    suspend fun getAppUpdateServiceContents(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getAppUpdateServiceContents(params)
    )

    suspend fun getBottomMiniCardAds(
        subUrl: String,
        params: Map<String, Any>
    ) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getBottomMiniCardAds(subUrl, params)
    )

    suspend fun getCloudGameIconInfo(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getCloudGameIconInfo(params)
    )

    /**
     * The explicit DeveloperCertInfo type keeps this signature fixed for callers even if the
     * inferred type of the call would differ.
     */
    suspend fun getDeveloperCertData(params: Map<String, Any>): DeveloperCertInfo =
        doCoroutineRequest(
            getCommonCoroutineServiceApi().getDeveloperCertData(params)
        )

    suspend fun getDirectRecommendInfo(
        subUrl: String,
        params: Map<String, Any>
    ) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getDirectRecommendInfo(subUrl, params)
    )

    suspend fun getDownloadGuideAds(
        subUrl: String,
        params: Map<String, Any>
    ) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getDownloadGuideAds(subUrl, params)
    )

    suspend fun getDownloadRecord(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getDownloadRecord(params)
    )

    suspend fun getExpId(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getExpId(params)
    )

    suspend fun getFavoriteList(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getFavoriteList(params)
    )

    /**
     * Delegates to the service method named getGameSuggestCategoryAsync. Search for that name, not
     * this one, when tracing the endpoint.
     */
    suspend fun getGameSuggestCategory(
        subUrl: String,
        params: Map<String, Any>
    ) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getGameSuggestCategoryAsync(
            subUrl,
            params
        )
    )

    /**
     * subUrl and subPath are both String and forwarded in this order. Reordering them at a call
     * site compiles but sends them swapped.
     */
    suspend fun getGameSuggestTag(
        subUrl: String,
        subPath: String,
        params: Map<String, Any>
    ) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getGameSuggestTagAsync(
            subUrl,
            subPath,
            params
        )
    )

    /**
     * Backed by the service method videoInterestHobby, whose name differs from this wrapper's.
     */
    suspend fun getHobbyChooseResponse(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().videoInterestHobby(params)
    )

    suspend fun getHomeFloat(
        subUrl: String,
        params: Map<String, Any>
    ) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getHomeFloat(subUrl, params)
    )

    suspend fun getHotSubject(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getHotSubject(params)
    )

    /**
     * Maps to getMarketDeeplink on the common service. The Response suffix exists only on this
     * wrapper.
     */
    suspend fun getMarketDeeplinkResponse(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getMarketDeeplink(params)
    )

    suspend fun getMineComponent(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getMineComponent(params)
    )

    suspend fun getMineMessageCount(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getMineMessageCount(params)
    )

    suspend fun getMineUserInfo(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getMineUserInfo(params)
    )

    // Picks the endpoint by sub-path; unknown sub-paths yield an empty JSONObject.
    suspend fun getNativeResponse(
        subUrl: String,
        params: Map<String, Any?>
    ) = when (subUrl) {
        "featuredV5/checkInvitation" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().registerClosedBeta(params)
        )

        "featuredV5/toplist" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getNewsRankInfo(params)
        )

        "header" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getHomeHeaderData(params)
        )

        "floaticonV2" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getFloatIconV2(params)
        )

        "search" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getSearchResult(params)
        )

        "featuredV5/live" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getAppLiveInfo(params)
        )

        "search/guidepageV2" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getSearchGuide(params)
        )

        "usercomment/app/myComment" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getMyCommentList(params)
        )

        "featuredV5/playletVideo" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getHomePlaylet(params)
        )

        "app/assembleRecommend" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getAppAssembleRecommendData(params)
        )

        "search/suggestV2" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getSearchSuggest(params)
        )

        "featuredV5" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getHomeSuggest(params)
        )

        "zone/welfare_activities" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getMineActivities(params)
        )

        "subpage/similarApp" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getSubpageSimilarApp(params)
        )

        "subpage/sameTag" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getSubpageSameTag(params)
        )

        "usercomment/app/directScreen/list" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getDirectCommentList(params)
        )

        "today" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getTodayList(params)
        )

        "video" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getAppVideoInfo(params)
        )

        "featuredV5/hotlist" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getVideoHotInFlow(params)
        )

        "app/assemble" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getAppAssembleData(params)
        )

        "featuredV5/videoAlbum" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getVideoCollectionSet(params)
        )

        "usercomment/app/detailV2" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getCommentDetailList(params)
        )

        "recommend/relatedappsV2" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getRecommendRelatedApps(params)
        )

        "usercomment/app/listV2" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getCommentList(params)
        )

        "featuredV5/albumSet" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getVideoCollection(params)
        )

        "subpage/card" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getSubpageCard(params)
        )

        "featuredV5/playletVideoAlbumSet" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getPlayletCollectionSet(params)
        )

        "topic/detail" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getTodayDetail(params)
        )

        "featuredV5/playletVideoAlbum" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getShortPlayCollectionSet(params)
        )

        "recommend/gameV2" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getGameSuggest(params)
        )

        "zone/find_what_you_love" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getMineFavorite(params)
        )

        "toplist/v4" -> doCoroutineRequest(
            getCommonCoroutineServiceApi().getTopList(params)
        )

        else -> JSONObject()
    }

    /**
     * The native reverse-ad calls here and on the next line use the common service. The web
     * reverse-ad calls further down use the Nile service instead.
     */
    suspend fun getNativeReverseAdInfo(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getNativeReverseAdInfo(params)
    )

    suspend fun getNativeReverseAdList(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getNativeReverseAdList(params)
    )

    /**
     * Calls getOldAppDetail with a params map. getAppDetail above takes three positional strings,
     * so the two are not interchangeable.
     */
    suspend fun getOldAppDetail(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getOldAppDetail(params)
    )

    suspend fun getPopupMiniCardAds(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getPopupMiniCardAds(params)
    )

    /**
     * Backed by getPrivacyUpdateInfo on the common service.
     */
    suspend fun getPrivacyUpdateResponse(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getPrivacyUpdateInfo(params)
    )

    suspend fun getRecommendGridList(
        subUrl: String,
        params: Map<String, Any>
    ) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getRecommendGridList(subUrl, params)
    )

    suspend fun getRecommendRelatedAppsV1(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getRecommendRelatedAppsV1(params)
    )

    suspend fun getRecommendUpgradePage(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getRecommendUpgradePage(params)
    )

    suspend fun getReportRecord(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getReportRecord(params)
    )

    suspend fun getReverseAdExperimentConfig(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getReverseAdExperimentConfig(params)
    )

    /**
     * One of three functions routed through getNileCoroutineServiceApi. Moving it to the common
     * service would change which service object handles the request.
     */
    suspend fun getReverseAdExtInfo(params: Map<String, Any>) = doCoroutineRequest(
        getNileCoroutineServiceApi().getReverseAdExtInfo(params)
    )

    suspend fun getSearchHint(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getSearchHint(params)
    )

    /**
     * Backed by getSearchHotWordList. The declared HotWordBean type fixes the result callers
     * receive.
     */
    suspend fun getSearchHotList(params: Map<String, Any>): HotWordBean = doCoroutineRequest(
        getCommonCoroutineServiceApi().getSearchHotWordList(params)
    )

    suspend fun getSearchPopularHint(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getSearchPopularHint(params)
    )

    /**
     * The only function using getUpdateCoroutineService. The service it hits depends on
     * isSupportUpdateDomain at the moment of this call.
     */
    suspend fun getSelfUpdateResponse(params: Map<String, Any>) = doCoroutineRequest(
        getUpdateCoroutineService().getMarketUpdateInfo(params)
    )

    suspend fun getShoppingProduct(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getShoppingProduct(params)
    )

    suspend fun getShoppingProductConfig(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getShoppingProductConfig(params)
    )

    suspend fun getSubpageComment(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getSubpageComment(params)
    )

    /**
     * The declared InterveneTabBean type fixes the result type for callers, as with the other
     * explicitly typed functions.
     */
    suspend fun getTabInterveneData(params: Map<String, Any>): InterveneTabBean =
        doCoroutineRequest(
            getCommonCoroutineServiceApi().getTabInterveneData(params)
        )

    /**
     * Forwards subUrl and params to getThirdPartAppDetail. getThirdPartSearchResult below takes
     * params only.
     */
    suspend fun getThirdPartAppDetail(
        subUrl: String,
        params: Map<String, Any>
    ) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getThirdPartAppDetail(subUrl, params)
    )

    suspend fun getThirdPartSearchResult(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getThirdPartSearchResult(params)
    )

    suspend fun getTopFeaturedUpdateInfo(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getTopFeaturedUpdateInfo(params)
    )

    /**
     * Maps to getUninstallPush on the common service.
     */
    suspend fun getUninstallPushResponse(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getUninstallPush(params)
    )

    /**
     * Backed by the service method videoFeedback.
     */
    suspend fun getVideoFeedbackResponse(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().videoFeedback(params)
    )

    /**
     * Uses the Nile service, as do getWebReverseAdList below and getReverseAdExtInfo above.
     */
    suspend fun getWebReverseAdInfo(params: Map<String, Any>) = doCoroutineRequest(
        getNileCoroutineServiceApi().getWebReverseAdInfo(params)
    )

    suspend fun getWebReverseAdList(params: Map<String, Any>) = doCoroutineRequest(
        getNileCoroutineServiceApi().getWebReverseAdList(params)
    )

    suspend fun getXmsfConfig(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().getXmsfConfig(params)
    )

    suspend fun handleCommentLike(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().handleCommentLike(params)
    )

    suspend fun sameDeveloper(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().sameDeveloper(params)
    )

    /**
     * Like the other wrappers, this forwards params unchanged and returns the inferred
     * doCoroutineRequest result for verifyAssembleSourceStatus.
     */
    suspend fun verifyAssembleSourceStatus(params: Map<String, Any>) = doCoroutineRequest(
        getCommonCoroutineServiceApi().verifyAssembleSourceStatus(params)
    )
}
