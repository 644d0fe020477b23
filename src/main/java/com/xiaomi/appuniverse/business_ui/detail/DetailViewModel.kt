/*
 * Loads an app's detail data and developer certificate info for the detail screen, and builds the
 * request parameter maps those loads use. Each parameter getter copies a shared base map (the
 * cached map if set, else H5-to-native base parameters plus detail parameters) and adds its own
 * keys. getAppDetail prefers a preloaded detail JSON found under preloadAppDetailKey and otherwise
 * calls the repository, then converts the app info with a Moshi adapter built in parallel. Results
 * reach observers through LiveData: basicInfoData and developerCertData are set on the main
 * thread, and getAppDetail failures are posted to exceptionData.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Intent
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.business_ui.base.BaseViewModel
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.DetailRequestParamsUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PISafeModeHelper
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.preloadappdetail.PreloadAppDetailCacheManager
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

open class DetailViewModel : BaseViewModel() {
    companion object {
        private const val TAG = "DetailViewModel"

        const val H5_SUPPORT_BOTTOM_INFO = 1
        const val H5_SUPPORT_IMMERSE_CUSTOM = 2
    }

    /**
     * When non-null, getRequestParams returns this map itself instead of building a new one, so
     * getBaseRequestParams copies it before any caller adds keys.
     */
    @Volatile
    private var cacheRequestParams: MutableMap<String, Any>? = null
    /**
     * Observers of basicInfoData and developerCertData receive null when the corresponding fetch
     * failed.
     */
    val basicInfoData: MutableLiveData<AppDetailV3> by lazy { MutableLiveData<AppDetailV3>() }
    val exceptionData: MutableLiveData<Exception> by lazy { MutableLiveData<Exception>() }
    val developerCertData: MutableLiveData<DeveloperCertInfo> by lazy { MutableLiveData<DeveloperCertInfo>() }

    /**
     * Returns null when neither the preference entry nor the preload cache has data for the key;
     * malformed JSON makes the Moshi adapter throw, which getAppDetail catches.
     */
    @Throws(IOException::class)
    private fun getPreloadAppDetail(preloadAppDetailKey: String): AppDetailV3? {
        // The stored experiment entry wins over the preload cache
        val exp: String? = getPreloadAppDetailExp(preloadAppDetailKey)
            ?: PreloadAppDetailCacheManager.instance.get(preloadAppDetailKey)
        return exp?.let {
            val adapter = Moshi.Builder().build().adapter(AppDetailV3::class.java)
            adapter.fromJson(exp)
        }
    }

    /**
     * Parses the stored entry as a JSON object and returns its "app" field; a missing, empty or
     * unparsable entry yields null so the caller falls back to the preload cache.
     */
    private fun getPreloadAppDetailExp(preloadAppDetailKey: String): String? {
        val pref: SharedPreferences =
            PrefUtils.getSharedPref(PrefUtils.PrefFile.PRELOAD_APP_DETAIL_EXP)
        val storedExp: String? = pref.getString(preloadAppDetailKey, null)
        if (storedExp != null && storedExp.isNotEmpty()) {
            try {
                val jsonObject = JSONObject(storedExp)
                return jsonObject.optString("app")
            } catch (e: Throwable) {
                return null
            }
        }
        return null
    }

    /**
     * Without a cached map, detail parameters are put after the base parameters, so a detail key
     * with the same name overrides the base value.
     */
    private fun getRequestParams(
        uiContext: UIContext<*>,
        refInfo: RefInfo,
        packageName: String? = null
    ): MutableMap<String, Any> {
        return cacheRequestParams
            ?: Parameter.getBaseParametersForH5ToNative(uiContext).apply {
                putAll(DetailRequestParamsUtil.getRequestParams(refInfo, packageName))
            }
    }

    /**
     * Uses no preload key, so the data always comes from the repository; viewModelScope runs on
     * the main thread, which setting LiveData value requires.
     */
    open fun fetchBasicInfoData(appId: String, queryParams: MutableMap<String, Any>) {
        viewModelScope.launch {
            val appDetail = getAppDetail(appId, queryParams)
            basicInfoData.value = appDetail
        }
    }

    /**
     * Any exception escaping getAppDetail, including cancellation of the calling coroutine, is
     * logged and turned into a null result instead of being rethrown.
     */
    suspend fun fetchBasicInfoDataIgnoreCancel(
        appId: String,
        queryParams: MutableMap<String, Any>,
        preloadAppDetailKey: String?
    ): AppDetailV3? {
        return try {
            getAppDetail(appId, queryParams, preloadAppDetailKey)
        } catch (e: Exception) {
            Log.e(TAG, "fetchBasicInfoDataIgnoreCancel exception: ", e)
            null
        }
    }

    /**
     * Returns the preloaded or fetched detail with its app info converted, or null after posting
     * the exception to exceptionData.
     */
    suspend fun getAppDetail(
        appId: String,
        queryParams: MutableMap<String, Any>,
        preloadAppDetailKey: String? = null
    ): AppDetailV3? {
        // The adapter is built on Default alongside the IO work and awaited only when the detail
        // has app info; it runs in viewModelScope, not the caller's scope.
        val appInfoJsonAdapter: Deferred<JsonAdapter<AppInfoV3>> =
            viewModelScope.async(Dispatchers.Default) {
                val moshi: Moshi = Moshi.Builder().build()
                val jsonAdapter = moshi.adapter(AppInfoV3::class.java)
                return@async jsonAdapter
            }

        return withContext(Dispatchers.IO) {
            try {
                val preloadData =
                    if (preloadAppDetailKey.isNullOrEmpty()) null else getPreloadAppDetail(
                        preloadAppDetailKey
                    )
                val data: AppDetailV3 = if (preloadData != null) {
                    Log.i(TAG, "preload basicinfo success")
                    preloadData
                } else {
                    // These safe-mode flags are written into the caller's map, so the caller sees
                    // them after the call.
                    queryParams["safeModeCheck"] =
                        PISafeModeHelper.isSafeModelRiskAppDownloadWarnEnable()
                    queryParams["safeModeType"] = PISafeModeHelper.getSafeModelType()
                    CoroutineRepository.getAppDetailBasicInfo(appId, queryParams)
                }
                // Replaces the app info's data with its converted form before the detail is
                // returned.
                data.appInfo?.let { appInfo ->
                    val jsonAdapter = appInfoJsonAdapter.await()
                    appInfo.setAppInfo(appInfo.convertToAppInfo(jsonAdapter))
                }
                return@withContext data
            } catch (e: Exception) {
                Log.e(TAG, "fetch data exception: ", e)
                // postValue is used because this runs on an IO thread, where setting the value
                // directly is not allowed.
                exceptionData.postValue(e)
                return@withContext null
            }
        }
    }

    /**
     * Any repository exception is logged and the result becomes null, which is still delivered to
     * developerCertData.
     */
    fun fetchDeveloperCertData(queryParams: MutableMap<String, Any>) {
        viewModelScope.launch {
            val result: DeveloperCertInfo? = withContext(Dispatchers.IO) {
                try {
                    val appDetail: DeveloperCertInfo? =
                        CoroutineRepository.getDeveloperCertData(queryParams)
                    return@withContext appDetail
                } catch (e: Exception) {
                    Log.e(TAG, "fetch data exception: ", e)
                }
                null
            }
            developerCertData.value = result
        }
    }

    /**
     * The copy keeps keys added by callers out of cacheRequestParams.
     */
    fun getBaseRequestParams(
        uiContext: UIContext<*>,
        refInfo: RefInfo,
        packageName: String? = null
    ): MutableMap<String, Any> {
        val requestParams = mutableMapOf<String, Any>()
        requestParams.putAll(getRequestParams(uiContext, refInfo, packageName))
        return requestParams
    }

    /**
     * Basic-info parameters are put last and override base keys with the same name.
     */
    fun getBasicInfoRequestParams(
        uiContext: UIContext<*>,
        refInfo: RefInfo,
        packageName: String? = null,
        fromExternal: Boolean? = false,
        intent: Intent? = null
    ): MutableMap<String, Any> {
        val requestParams = getBaseRequestParams(uiContext, refInfo, packageName)
        requestParams.putAll(
            DetailRequestParamsUtil.getBasicInfoRequestParams(
                packageName, fromExternal, intent
            )
        )
        return requestParams
    }

    /**
     * Requests the first page of two items at offset 0; fromExternal comes from the UI context and
     * replaces any base value.
     */
    fun getDetailTabRequestParams(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        refInfo: RefInfo,
        packageName: String? = null
    ): MutableMap<String, Any> {
        val requestParams: MutableMap<String, Any> =
            getBaseRequestParams(iNativeContext.uiContext, refInfo, packageName)
        requestParams["needInnovateDmConfig"] = true
        requestParams["hideDetailTabAppInfo"] = true
        requestParams["supportNewGameComponent"] = true
        requestParams["page"] = 0
        requestParams["pageSize"] = 2
        requestParams["offset"] = 0
        requestParams["fromExternal"] = iNativeContext.uiContext.isFromExternal
        return requestParams
    }

    fun getMiniCardAddsRequestParams(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        refInfo: RefInfo,
        packageName: String? = null
    ): MutableMap<String, Any> {
        val requestParams: MutableMap<String, Any> =
            getBaseRequestParams(iNativeContext.uiContext, refInfo, packageName)
        // Only the app info level is added on top of the base parameters.
        requestParams["appInfoLevel"] = 1
        return requestParams
    }

    /**
     * Sets the value directly, so it must be called on the main thread.
     */
    fun setBasicInfoData(appDetail: AppDetailV3) {
        basicInfoData.value = appDetail
    }

    /**
     * Same as the two-argument overload, but a non-empty preloadAppDetailKey lets getAppDetail use
     * preloaded data before the network.
     */
    fun fetchBasicInfoData(
        appId: String,
        queryParams: MutableMap<String, Any>,
        preloadAppDetailKey: String?
    ) {
        viewModelScope.launch {
            val appDetail: AppDetailV3? =
                getAppDetail(appId, queryParams, preloadAppDetailKey)
            basicInfoData.value = appDetail
        }
    }
}
