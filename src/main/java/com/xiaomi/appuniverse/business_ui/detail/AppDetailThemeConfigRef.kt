/*
 * A mutable property reference bound to one AppDetailFragmentV3 that gets and sets the fragment's
 * appDetail property, casting the stored receiver back to the fragment each time.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class AppDetailThemeConfigRef(fragment: AppDetailFragmentV3) : MutablePropertyReference0Impl(fragment, AppDetailFragmentV3::class.java, "appDetail", "getAppDetail()Lcom/xiaomi/appuniverse/common/network/retrofit/response/bean/AppDetailV3;", 0) {
    override fun get(): Any? {
        return (this.receiver as AppDetailFragmentV3).appDetail
    }

    /**
     * The non-null cast makes a null or wrongly typed value throw rather than be assigned.
     */
    override fun set(value: Any?) {
        (this.receiver as AppDetailFragmentV3).appDetail = value as AppDetailV3
    }
}
