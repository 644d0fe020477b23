/*
 * Declares a callback that shows a detail fragment of a given type for loaded app detail data.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3

interface AppDetailListener {
    fun showDetailFragment(detailType: DetailType, appDetail: AppDetailV3)
}
