/*
 * Refreshes the detail page's basic info. It fetches the data on the IO dispatcher with the
 * captured app id, request map and preload key. It then sets the result on the view model's
 * basicInfoData back on the caller's context, even when the result is null. Only non-null data is
 * passed to the fragment.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RefreshDataLetLambda(private val map: MutableMap<String, Any>, private val fragment: AppDetailPreFragment, private val appId: Ref.ObjectRef<String>) {
    suspend operator fun invoke() {
        val availableData: AppDetailV3? = withContext(Dispatchers.IO) {
            fragment.viewModel.fetchBasicInfoDataIgnoreCancel(appId.element, map, fragment.preloadAppDetailKey)
        }
        fragment.viewModel.basicInfoData.value = availableData
        if (availableData != null) {
            fragment.dealBasicInfoDataIgnoreCancel(availableData)
        }
    }
}
