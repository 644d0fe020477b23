/*
 * Loads data for an app detail screen into three lazily created LiveData holders, each filled by
 * its own fetch method. Each fetch starts a coroutine in viewModelScope, does its cache lookup or
 * repository call on Dispatchers.IO, and then assigns the result back on the scope's main
 * dispatcher. A failure is logged rather than thrown, and the holder then receives null, so
 * observers must handle null values. The fetches share no state and may be called in any order.
 */
package com.xiaomi.appuniverse.business_ui.detail.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.xiaomi.appuniverse.business_ui.detail.DetailViewModel
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.generateAppDetailV3
import com.xiaomi.appuniverse.model.CachedConnection
import com.xiaomi.appuniverse.model.CachedKey
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SharedDetailViewModel : DetailViewModel() {
    val detailTabData: MutableLiveData<JSONObject> by lazy {
        MutableLiveData<JSONObject>()
    }

    val popupAdsData: MutableLiveData<JSONObject> by lazy {
        MutableLiveData<JSONObject>()
    }

    val cachedAppDetail: MutableLiveData<AppDetailV3> by lazy {
        MutableLiveData<AppDetailV3>()
    }

    fun fetchCachedBasicInfo(packageName: String) {
        viewModelScope.launch {
            cachedAppDetail.value = withContext(Dispatchers.IO) {
                var detail: AppDetailV3? = null
                // The cache entry is looked up by key and package name; a missing entry or empty
                // response skips parsing and leaves detail null.
                val cachedAppInfo = CachedConnection.getCached(CachedKey.APPINFO, packageName)
                if (cachedAppInfo != null && !TextUtils.isEmpty(cachedAppInfo.response)) {
                    try {
                        val jsonObject =
                            JSONObject(cachedAppInfo.response)
                        // The raw response string and its parsed JSONObject are both passed in; a
                        // malformed string throws in the JSONObject constructor and lands in the
                        // catch below.
                        detail = generateAppDetailV3(
                            cachedAppInfo.response,
                            jsonObject,
                            true
                        )
                    } catch (e: Exception) {
                        Log.e("SharedDetailViewModel", "getCachedAppInfo failed because $e")
                    }
                } else {
                    Log.i("SharedDetailViewModel", "cache is null")
                }
                // A missing cache or a parse failure gives null, which replaces any earlier value
                // in cachedAppDetail.
                return@withContext detail
            }
        }
    }

    fun fetchDetailTabData(appId: String, queryParams: MutableMap<String, Any>) {
        viewModelScope.launch {
            detailTabData.value = withContext(Dispatchers.IO) {
                try {
                    return@withContext CoroutineRepository.getAppDetailDetailInfo(appId, queryParams)
                } catch (e: Exception) {
                    Log.e(TAG, "fetch data exception: ", e)
                }
                // Reached only after an exception, so a failed request sets detailTabData to null
                // instead of keeping the old data.
                return@withContext null
            }
        }
    }

    fun fetchPopupMiniCardAdsData(appId: String, queryParams: MutableMap<String, Any>) {
        viewModelScope.launch {
            popupAdsData.value = withContext(Dispatchers.IO) {
                try {
                    return@withContext CoroutineRepository.getBottomMiniCardAds(appId, queryParams)
                } catch (e: Exception) {
                    Log.e(TAG, "fetch data exception: ", e)
                }
                // As with the tab data, a failed request sets popupAdsData to null.
                return@withContext null
            }
        }
    }

    companion object {
        /**
         * The two network fetches log with this tag, while fetchCachedBasicInfo writes the same
         * text as a literal.
         */
        const val TAG = "SharedDetailViewModel"
    }
}
