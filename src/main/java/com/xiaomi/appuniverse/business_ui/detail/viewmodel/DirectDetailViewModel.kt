/*
 * Loads the data for an app detail screen and splits it into separate LiveData lists of native
 * components. Basic info arrives as an AppDetailV3. setBasicInfoData stores it in basicInfoData,
 * then turns its tab list into components plus skeleton placeholders. Comment and recommendation
 * lists are fetched on the IO dispatcher, parsed by parseResponse and assigned once back on the
 * launching scope. The request-parameter builders start from getBaseRequestParams and add
 * page-specific keys. getRateAppComponent takes a rating component from the front of a parsed
 * comment list.
 */
package com.xiaomi.appuniverse.business_ui.detail.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.xiaomi.appuniverse.business_ui.detail.DetailViewModel
import com.xiaomi.appuniverse.business_ui.detail.RateAppComponent
import com.xiaomi.appuniverse.business_ui.detail.SkeletonUtil
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppSetComponent
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.GameSetComponent
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DirectDetailViewModel : DetailViewModel() {

    /**
     * Set by setBasicInfoData: the parsed tab components, followed by skeleton placeholders for
     * the comment area when comments are shown.
     */
    val detailComponentData by lazy { MutableLiveData<List<BaseNativeComponent>>() }

    val commentData by lazy { MutableLiveData<List<BaseNativeComponent>>() }

    val recommendData by lazy { MutableLiveData<List<BaseNativeComponent>>() }

    /**
     * Receives only AppSetComponent and GameSetComponent items taken out of the recommendation
     * response.
     */
    val appSetData by lazy { MutableLiveData<List<BaseNativeComponent>>() }

    fun fetchBasicInfoData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appId: String,
        queryParams: MutableMap<String, Any>,
    ) {
        viewModelScope.launch {
            // A null detail is still passed on, so basicInfoData is set to null in that case.
            val appDetail: AppDetailV3? = getAppDetail(appId, queryParams)
            setBasicInfoData(iNativeContext, appDetail)
        }
    }

    fun fetchCommentData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        queryParams: Map<String, Any>,
        coroutineScope: CoroutineScope = viewModelScope,
    ) {
        // The scope defaults to viewModelScope; a caller can pass another scope to tie the request
        // to a different lifetime.
        coroutineScope.launch {
            val components = withContext(Dispatchers.IO) {
                // A network or parsing exception is logged and becomes null, which the check below
                // treats the same as an empty result.
                try {
                    val response = CoroutineRepository.getNativeResponse(
                        "usercomment/app/directScreen/list",
                        queryParams
                    )
                    parseResponse(iNativeContext, 0, response)
                } catch (e: Exception) {
                    Log.e(TAG, "fetch data exception: ", e)
                    null
                }
            }
            // An empty or failed load leaves commentData holding its previous value instead of
            // clearing it.
            if (!components.isNullOrEmpty()) {
                commentData.value = components
            }
        }
    }

    fun fetchRecommendData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appId: String,
        queryParams: Map<String, Any>,
        coroutineScope: CoroutineScope = viewModelScope,
    ) {
        coroutineScope.launch {
            val components = withContext(Dispatchers.IO) {
                try {
                    val response = CoroutineRepository.getDirectRecommendInfo(appId, queryParams)
                    parseResponse(iNativeContext, 0, response)
                } catch (e: Exception) {
                    Log.e(TAG, "fetch data exception: ", e)
                    null
                }
            }
            val recommendComponents = arrayListOf<BaseNativeComponent>()
            val appSetComponents = arrayListOf<BaseNativeComponent>()
            if (components != null) {
                for (component in components) {
                    // Set components go only to appSetData. In elder mode they are dropped rather
                    // than falling through to the recommendation list.
                    if (component is AppSetComponent || component is GameSetComponent) {
                        val isElderMode = ElderChecker.isElderMode()
                        if (!isElderMode) {
                            appSetComponents.add(component)
                        }
                    } else {
                        recommendComponents.add(component)
                    }
                }
            }
            // Each stream is updated only when it got items, so one list can change while the
            // other keeps its old value.
            if (recommendComponents.isNotEmpty()) {
                recommendData.value = recommendComponents
            }
            if (appSetComponents.isNotEmpty()) {
                appSetData.value = appSetComponents
            }
        }
    }

    fun setBasicInfoData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appDetail: AppDetailV3?,
    ) {
        basicInfoData.value = appDetail
        // With no tabs, only basicInfoData changes and detailComponentData keeps its earlier
        // value.
        if (appDetail?.detailTabList.isNullOrEmpty()) return

        // Builds an object in the same shape as a fetched response (thumbnail, host and a "list"
        // array), so parseResponse can handle it like network data.
        val jsonObject = JSONObject().apply {
            put("thumbnail", appDetail?.thumbnail)
            put("host", appDetail?.host)
        }

        val detailTabListString = JSONParser.get().objectToJSON(appDetail?.detailTabList)
        if (detailTabListString.isNullOrEmpty()) return
        jsonObject.put("list", JSONArray(detailTabListString))
        val components: MutableList<BaseNativeComponent> =
            parseResponse(iNativeContext, 0, jsonObject).toMutableList()

        // For example, on a regular device this appends four placeholders: one rating-and-review
        // skeleton and three comment skeletons. On MIUI Lite it appends only two.
        if (appDetail?.showComment() == true) {
            // 默认添加占位 -> 评分评论、评论
            components.add(SkeletonUtil.createSkeletonRatingsAndReviewsComponent())
            components.add(SkeletonUtil.createSkeletonCommentComponent())
            if (!DeviceUtils.isMiuiLite()) {
                // 非极小版时额外添加两条占位评论
                components.add(SkeletonUtil.createSkeletonCommentComponent())
                components.add(SkeletonUtil.createSkeletonCommentComponent())
            }
        }

        if (components.isNotEmpty()) {
            detailComponentData.value = components
        }
    }

    fun getCommentRequestParams(
        uiContext: UIContext<*>,
        refInfo: RefInfo,
        appDetail: AppDetailV3
    ): Map<String, Any> {
        val paramMap: MutableMap<String, Any> =
            getBaseRequestParams(uiContext, refInfo, appDetail.appInfo?.packageName)
        // itemId is sent as a Long and is left out when the app info or its appId is null.
        appDetail.appInfo?.appId?.toLong()?.let { paramMap["itemId"] = it }
        val versionCode = appDetail.appInfo?.versionCode?.toString()
        val versionName = appDetail.appInfo?.versionName
        if (!versionCode.isNullOrEmpty()) {
            appDetail.appInfo?.versionCode?.toLong()?.let { paramMap["versionCode"] = it }
            // oldVersionCode is replaced only when the base params hold 0L. It then gets the
            // string form, while versionCode holds the Long. For example, version code 120 gives
            // versionCode=120L and oldVersionCode="120".
            if (paramMap["oldVersionCode"] == 0L) {
                paramMap["oldVersionCode"] = versionCode
                if (!versionName.isNullOrEmpty()) {
                    paramMap["oldVersionName"] = versionName
                }
            }
        }
        // Requests the first page: 20 comments, with maxCommentId starting at 0.
        paramMap["commentLevel"] = 0
        paramMap["count"] = 20
        paramMap["maxCommentId"] = 0L
        return paramMap
    }

    fun getRateAppComponent(
        commentComponents: MutableList<BaseNativeComponent>,
        appDetail: AppDetailV3
    ): RateAppComponent? {
        // The list must not be empty, because index 0 is read without a check.
        val component = commentComponents[0]
        if (component !is RateAppComponent) {
            return null
        }
        // The component is returned either way. It is removed from the caller's list unless the
        // app is a subscribe app or its package is installed locally.
        if (!appDetail.isSubscribeApp() &&
            !LocalAppManager.getManager().isInstalled(appDetail.appInfo?.packageName)
        ) {
            commentComponents.removeAt(0)
        }
        return component
    }

    fun getRecommendRequestParams(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        refInfo: RefInfo,
        appDetail: AppDetailV3
    ): Map<String, Any> {
        val uiContext = iNativeContext.uiContext
        val paramMap: MutableMap<String, Any> =
            getBaseRequestParams(uiContext, refInfo, appDetail.appInfo?.packageName).apply {
                appDetail.appInfo?.packageName?.let { put("packageName", it) }
                // pageTitle falls back to an empty string when the ref info has no page_title
                // value.
                put("fromExternal", iNativeContext.uiContext.isFromExternal)
                put("supportNewGameComponent", true)
                put("pageTitle", refInfo.getLocalOneTrackParam("page_title") ?: "")
            }
        return paramMap
    }

    companion object {
        const val TAG = "DirectDetailViewModel"
    }
}
