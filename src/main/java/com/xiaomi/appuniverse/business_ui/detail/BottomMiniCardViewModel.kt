/*
 * Loads the bottom mini-card ad components for a detail page and publishes them through
 * `miniCardAdsData`. `fetchBottomMiniCardAds` starts a coroutine in the given scope, which
 * defaults to `viewModelScope`. The network call and parsing run on the IO dispatcher, and the
 * resulting list is assigned back in the launching scope's context. Any exception along the way
 * makes observers receive null instead of a list.
 */
package com.xiaomi.appuniverse.business_ui.detail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BottomMiniCardViewModel() : DetailViewModel() {

    // 底部小卡数据
    val miniCardAdsData = MutableLiveData<List<BaseNativeComponent>?>()

    fun fetchBottomMiniCardAds(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            appId: String,
            queryParams: Map<String, Any>,
            coroutineScope: CoroutineScope = viewModelScope,
            isDownloadGuideRequest : Boolean? = false) {
        coroutineScope.launch {
            // `withContext` hands the block's result back to the launching coroutine, so the
            // `.value` setter runs outside the IO dispatcher.
            miniCardAdsData.value = withContext(Dispatchers.IO) {
                try {
                    var resultCard: JSONObject?
                    if (isDownloadGuideRequest == true){
                        resultCard = CoroutineRepository.getDownloadGuideAds(appId, queryParams)
                    }else{
                        resultCard = CoroutineRepository.getBottomMiniCardAds(appId, queryParams)
                    }
                    // A null response makes `!!` throw; the catch below turns that into a null
                    // list, the same as a network failure.
                    parseResponse(
                            iNativeContext,
                            0,
                            resultCard!!)
                } catch (e: Exception) {
                    Log.e(TAG, "fetch data exception: ", e)
                    // Null is published rather than the previous list, so observers can tell that
                    // this fetch failed.
                    null
                }
            }
        }
    }
    companion object{
        private const val TAG = "BottomMiniCardViewModel"
    }
}
