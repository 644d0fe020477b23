/*
 * Loads an app's basic info and its detail-tab data in two separate coroutines, and publishes the
 * tab data only once the basic info is known. Whichever request finishes first leaves its result
 * in a Tmp field. The second one then publishes the tab data. Both coroutines resume on
 * viewModelScope's main dispatcher, so their checks and writes of the shared fields don't
 * interleave.
 */
package com.xiaomi.appuniverse.business_ui.detail.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.xiaomi.appuniverse.business_ui.detail.DetailViewModel
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MultiTabDetailViewModel : DetailViewModel() {

    var detailTabDataTmp: JSONObject? = null
    var basicInfoDataTmp: AppDetailV3? = null
    val detailTabData = MutableLiveData<JSONObject?>()

    /**
     * If tab data is already waiting, it is published now. Otherwise basic info is kept in
     * basicInfoDataTmp, so a later tab fetch publishes at once.
     */
    override fun fetchBasicInfoData(appId: String, queryParams: MutableMap<String, Any>) {
        viewModelScope.launch {
            val basicInfoData = getAppDetail(appId, queryParams)
            this@MultiTabDetailViewModel.basicInfoData.value = basicInfoData
            if (detailTabDataTmp == null) {
                basicInfoDataTmp = basicInfoData
            } else {
                detailTabData.value = detailTabDataTmp
                detailTabDataTmp = null
            }
        }
    }

    fun fetchDetailTabData(appId: String, queryParams: MutableMap<String, Any>) {
        viewModelScope.launch {
            val detailTabData = withContext(Dispatchers.IO) {
                // An exception turns into null, so a failed request still publishes null tab data
                // once basic info is available.
                try {
                    CoroutineRepository.getAppDetailDetailInfo(
                        appId,
                        queryParams
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "fetch data exception: ", e)
                    null
                }
            }
            // Hold the tab data back until the basic info has arrived
            if (basicInfoData.value == null && basicInfoDataTmp == null) {
                // Parked here; fetchBasicInfoData publishes it when the basic info arrives.
                detailTabDataTmp = detailTabData
            } else {
                // Basic info is already known, so the data is published and both temporaries are
                // cleared for the next round of fetches.
                this@MultiTabDetailViewModel.detailTabData.value = detailTabData
                detailTabDataTmp = null
                basicInfoDataTmp = null
            }
        }
    }

    companion object {
        private const val TAG = "MultiTabDetailViewModel"
    }
}
