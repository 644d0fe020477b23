/*
 * Review list fragment that requests pages from usercomment/app/myComment. It sends the base
 * H5-to-native parameters plus itemId set to appId.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.network.connection.Parameter

class MyReviewsFragment : BaseReviewsFragment() {
    override fun getPageRequestApi(): String =
        "usercomment/app/myComment"

    override fun getRequestParams(): MutableMap<String, Any> {
        val map = Parameter.getBaseParametersForH5ToNative(this)
        map.put("itemId", appId)
        return map
    }
}
