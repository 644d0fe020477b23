/*
 * Lets callers read and write the fragment's appDetail through a bound mutable property reference
 * tied to one fragment instance.
 */
package com.xiaomi.appuniverse.ui.detail

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class OneTrackPageTitleAppDetailRef(fragment: AppDetailFragmentV2) : MutablePropertyReference0Impl(fragment, AppDetailFragmentV2::class.java, "appDetail", "getAppDetail()Lcom/xiaomi/appuniverse/common/network/retrofit/response/bean/AppDetail;", 0) {
    override fun get(): Any {
        return (this.receiver as AppDetailFragmentV2).appDetail
    }

    /**
     * The value must be a non-null AppDetail, or the cast throws and nothing is written.
     */
    override fun set(value: Any?) {
        (this.receiver as AppDetailFragmentV2).appDetail = value as AppDetail
    }
}
