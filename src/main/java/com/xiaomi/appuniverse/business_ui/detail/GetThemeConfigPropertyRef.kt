/*
 * Exposes the appDetail property of one DetailDirectFragment as a bound, mutable property
 * reference; reads and writes go straight through to that fragment.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3

import kotlin.jvm.internal.MutablePropertyReference0Impl

class GetThemeConfigPropertyRef(receiver: DetailDirectFragment) : MutablePropertyReference0Impl(
    receiver,
    DetailDirectFragment::class.java,
    "appDetail",
    "getAppDetail()Lcom/xiaomi/appuniverse/common/network/retrofit/response/bean/AppDetailV3;",
    0
) {
    override fun get(): Any {
        return (receiver as DetailDirectFragment).appDetail
    }

    /**
     * The value must be an AppDetailV3, because null or another type makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as DetailDirectFragment).appDetail = value as AppDetailV3
    }

}
