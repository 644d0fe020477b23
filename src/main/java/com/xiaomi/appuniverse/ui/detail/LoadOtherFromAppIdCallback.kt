/*
 * Runs when an app detail request for appId succeeds. Inside the fragment's coroutine it
 * initializes the detail, decides on a background dispatcher whether to deal with the external ad
 * detail, and may wait a configured delay. Only after that does it complete success handling and
 * report timing and analytics.
 */
package com.xiaomi.appuniverse.ui.detail

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadOtherFromAppIdCallback(
    private val fragment: AppDetailFragmentV2,
    private val appId: String
) : Function1<AppDetail, Unit> {
    override fun invoke(appDetail: AppDetail) {
        Log.i("AppDetailFragmentV2", "RetrofitRequest-getAppDetail onSuccess appId = $appId")
        fragment.launch {
            fragment.initAppDetail(appDetail)
            // needRuquest is cleared only after initAppDetail has run.
            fragment.needRuquest = false
            // 在后台判断是否处理外部广告详情，需要时按配置延迟
            withContext(Dispatchers.IO) {
                fragment.dealExAdDetail = AppDetailFragmentV2.shouldDealExAdDetail(fragment, appDetail.deDealExAdDetailConfig)
                fragment.pageRefInfo.addExtraParam("ext_apm_dealExAdDetail", fragment.dealExAdDetail)
                // For example, if dealExAdDetail is true and delayTime is 300, the coroutine
                // suspends 300 ms. If the flag is false or the config is null, the delay is 0.
                delay(if (fragment.dealExAdDetail) appDetail.deDealExAdDetailConfig?.delayTime ?: 0 else 0)
            }
            // Because withContext returns to the launching context only after the delay, success
            // handling always waits for it.
            fragment.handleRequestSuccess(appDetail)
            fragment.reportShowDetailTime(true)
            DetailV2Analytics.trackDetailRequestResponse(
                false,
                appId,
                success = true,
                shouldDealExAdDetail = fragment.dealExAdDetail
            )
        }
    }
}
