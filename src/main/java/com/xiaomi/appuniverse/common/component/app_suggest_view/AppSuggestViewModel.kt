/*
 * Fetches related-app suggestions for one app item and publishes them through that item's
 * suggestData LiveData. The public entry fetchSuggestAppsIfNecessary checks the hosting page: on a
 * home feature tab only "verticalApps" components qualify, and on a native search result page a
 * fixed set of component types qualify if the app supports suggestions. Both routes end in
 * fetchSuggestApps, which requests "recommend/relatedappsV2" off the main thread, parses the
 * "data" field with Moshi and tags each returned app. fetchHomePageSuggestAppsIfNecessary is a
 * separate home-only path that also sends a refreshType and posts a result even after a failure.
 */
package com.xiaomi.appuniverse.common.component.app_suggest_view

import androidx.lifecycle.MutableLiveData
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.business_ui.base.BaseViewModel
import com.xiaomi.appuniverse.business_ui.main.home.HomeFeatureTabFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppSuggestComponent
import com.xiaomi.appuniverse.common.component.componentbeans.BaseListAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppSuggestViewModel : BaseViewModel() {
    /**
     * Used as the log tag when a recommendation request or its parsing throws.
     */
    private val tag = AppSuggestViewModel::class.java.simpleName

    /**
     * A fetch starts only for a HomeFeatureTabFragment, a non-empty package name and the
     * "verticalApps" type; in every other case nothing happens and the callback is not invoked.
     */
    private fun fetchHomeSuggestAppsIfNecessary(
            uiContext: BaseFragment,
            appInfoNative: AppInfoNative,
            componentType: String,
            appIds: List<Long>?,
            suggestDataCallback: () -> Unit
    ) {
        if (uiContext is HomeFeatureTabFragment) {
            val packageName = appInfoNative.packageName
            if (!packageName.isNullOrEmpty() && componentType == "verticalApps") {
                fetchSuggestApps(appInfoNative, uiContext, appIds, suggestDataCallback)
            }
        }
    }

    /**
     * The when has no else branch, so any component type not listed here is ignored without
     * fetching or calling the callback.
     */
    private fun fetchSearchSuggestAppsIfNecessary(
            uiContext: BaseFragment,
            appInfoNative: AppInfoNative,
            componentType: String,
            appIds: List<Long>?,
            suggestDataCallback: () -> Unit
    ) {
        if (uiContext is NativeSearchResultFragment) {
            val packageName = appInfoNative.packageName
            if (!packageName.isNullOrEmpty() && appInfoNative.supportAppSuggest) {
                when (componentType) {
                    "nativeAladdinMultiPicDownloadBottom", "nativeAladdinMultiPicDownloadRight", "nativeAladdinBasicDownloadRight",
                    "nativeSearchInformationType", "enhancedApp", "nativeRecommendCollection", "recRichMedia", "listApp",
                    "nativeAladdinBasicDownloadBottom", "nativeVideoAladdin", "nativeAladdinMultiPicDownloadBottomLow",
                    "nativeCommodityAladdin", "nativeRichMediaDownloadBottom", "nativeEyeSuctionType" -> {
                        fetchSuggestApps(appInfoNative, uiContext, appIds, suggestDataCallback)
                    }
                }
            }
        }
    }

    /**
     * 获取应用推荐数据。
     * 只有应用的获客组件才能触发
     */
    fun fetchSuggestAppsIfNecessary(
            componentType: String,
            appInfoNative: AppInfoNative,
            uiContext: BaseFragment,
            appIds: List<Long>?,
            action: () -> Unit = {}
    ) {
        // 首页组件
        fetchHomeSuggestAppsIfNecessary(uiContext, appInfoNative, componentType, appIds, action)
        // 搜索组件
        fetchSearchSuggestAppsIfNecessary(uiContext, appInfoNative, componentType, appIds, action)
    }

    /**
     * 获取应用推荐数据
     * @param appInfoNative 需要获取推荐数据的应用信息
     * @param uiContext 发起请求的页面
     * @param excludedAppIds 推荐结果需要排除掉的应用id
     * @param suggestDataCallback 发起推荐数据请求后立即执行的回调
     */
    private fun fetchSuggestApps(
            appInfoNative: AppInfoNative,
            uiContext: BaseFragment,
            excludedAppIds: List<Long>?,
            suggestDataCallback: () -> Unit
    ){
        // 只需要拉一次数据
        if (appInfoNative.suggestData.value == null) {
            // The coroutine runs on Main and the suspend overload switches to IO by itself, so
            // setting value on the MutableLiveData below happens on the main thread.
            uiContext.context().launch(
                    Dispatchers.Main
            ) {
                // If packageName is null, or the request fails, data stays null, yet a non-null
                // component is still published; the null check above then stops later calls from
                // fetching again.
                val listAppsComponent = AppSuggestComponent().also { compo ->
                    // 获取到数据后通知。
                    compo.data = (
                            appInfoNative.packageName?.let {packageName ->
                                fetchSuggestApps(
                                        packageName,
                                        uiContext,
                                        excludedAppIds,
                                        appInfoNative.itemRefInfo.pos
                                )
                            }
                    )
                }
                (appInfoNative.suggestData as MutableLiveData).value = listAppsComponent
            }
            // Runs right after the launch, before any response arrives, and only when suggestData
            // was still null.
            suggestDataCallback()
        }
    }

    /**
     * Each filtered app gets the list's component type, a "relevantPos" ext param holding the
     * parent's position, and its zero-based index, so the third app gets position 2. The cast
     * throws if an item is not AppInfoNative; both callers run this inside try, so the result
     * becomes null.
     */
    private fun parseAppSuggestData(parentPos: String, listAppsData: ListAppsData?) {
        listAppsData?.getFilteredApps()?.withIndex()?.forEach { (index, item) ->
            val appInfo = item as AppInfoNative
            // 设置一些必要信息
            appInfo.initComponentType(listAppsData.componentType)
            appInfo.addExtParam("relevantPos", parentPos)
            appInfo.initItemPosition(index)
            // 设置埋点回调
            appInfo.setNativeDataCallbackForOneTrack(listAppsData)
        }
    }

    private fun getHomePageRequestParams(
            packageName: String?,
            uiContext: BaseFragment,
            excludedAppIds: List<Long>?,
            refreshType: String
    ): Map<String, Any?> {
        // Starts from the shared base parameters for the page, then adds the request-specific
        // keys.
        val params = Parameter.getBaseParametersForH5ToNative(uiContext)
        params["packageName"] = packageName

        if (uiContext is HomeFeatureTabFragment) {
            // Both extra keys are sent only from the home feature tab; from other pages neither is
            // added.
            params["fromPageType"] = 3
            params["refreshType"] = refreshType
        }

        if (excludedAppIds != null) {
            // For ids [12, 34] this gives "12,34"; an empty list still sends the key with an empty
            // string, while null leaves it out.
            params["excludedIds"] = excludedAppIds.joinToString(separator = ",", prefix = "", postfix = "")
        }
        return params
    }

    /**
     * Same as getHomePageRequestParams except that no refreshType is ever added.
     */
    private fun getRequestParams(
            packageName: String?,
            uiContext: BaseFragment,
            excludedAppIds: List<Long>?
    ): Map<String, Any?> {
        val params = Parameter.getBaseParametersForH5ToNative(uiContext)
        params["packageName"] = packageName

        if (uiContext is HomeFeatureTabFragment) {
            params["fromPageType"] = 3
        }

        if (excludedAppIds != null) {
            params["excludedIds"] = excludedAppIds.joinToString(separator = ",", prefix = "", postfix = "")
        }
        return params
    }

    /**
     * 首页请求闪现数据
     */
    fun fetchHomePageSuggestAppsIfNecessary(
            componentType: String,
            appInfoNative: AppInfoNative,
            uiContext: BaseFragment,
            appIds: List<Long>?,
            refreshType: String
    ) {
        // Unlike fetchSuggestApps there is no check for existing suggestData and no callback, so
        // every qualifying call issues a new request.
        if (uiContext is HomeFeatureTabFragment) {
            val packageName = appInfoNative.packageName
            if (!packageName.isNullOrEmpty() && componentType == "verticalApps") {
                // This runs on IO, which is why the result is delivered with postValue rather than
                // by setting value.
                uiContext.context().launch(
                        Dispatchers.IO
                ) {
                    // Created before the request so that a component can always be posted; on
                    // failure it carries null data and observers are still notified.
                    var listAppsComponent: AppSuggestComponent = AppSuggestComponent()
                    try {
                        // getString throws if "data" or "type" is missing, and that lands in the
                        // catch below.
                        val response: JSONObject = CoroutineRepository.getNativeResponse("recommend/relatedappsV2", getHomePageRequestParams(appInfoNative.packageName, uiContext, appIds, refreshType))
                        var listAppsData = Moshi
                                .Builder()
                                .build()
                                .adapter(ListAppsData::class.java)
                                .fromJson(response.getString("data"))
                        // The response's "type" is set on the list first, because
                        // parseAppSuggestData copies the list's component type onto each app.
                        listAppsData?.initComponentType(response.getString("type"))
                        parseAppSuggestData(appInfoNative.itemRefInfo.pos, listAppsData)
                        listAppsComponent.data = listAppsData
                    } catch (e: Exception) {
                        Log.e(tag, "fetch recommend data failed", e)
                        listAppsComponent.data = null
                    }
                    (appInfoNative.suggestData as MutableLiveData).postValue(listAppsComponent)
                }
            }
        }
    }

    /**
     * 根据包名获取应用推荐数据
     */
    private suspend fun fetchSuggestApps(packageName: String, uiContext: BaseFragment, excludedAppIds: List<Long>?, parentPos: String): ListAppsData? {
        // Any exception from the request, JSON access, Moshi parsing or tagging is logged and
        // turned into a null return.
        return withContext(Dispatchers.IO) {
            try {
                val response: JSONObject = CoroutineRepository.getNativeResponse("recommend/relatedappsV2", getRequestParams(packageName, uiContext, excludedAppIds))
                val listAppsData = Moshi
                        .Builder()
                        .build()
                        .adapter(ListAppsData::class.java)
                        .fromJson(response.getString("data"))
                // 使用API返回的类型作为ComponentType
                listAppsData?.initComponentType(response.getString("type"))
                // Tagging happens here on the IO thread, before the list is handed back to the
                // main-thread caller.
                parseAppSuggestData(parentPos, listAppsData)

                listAppsData
            } catch (e: Exception) {
                Log.e(tag, "fetch recommend data failed", e)
                null
            }
        }
    }
}
