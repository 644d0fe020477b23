/*
 * A read-only bound property reference whose get returns a DetailDirectFragment's current
 * rootView.
 */
package com.xiaomi.appuniverse.business_ui.detail

import kotlin.jvm.internal.PropertyReference0Impl

class IsRootViewInitializedPropertyRef(receiver: DetailDirectFragment) : PropertyReference0Impl(
    receiver, DetailDirectFragment::class.java, "rootView",
    "getRootView()Landroid/view/View;", 0
) {
    override fun get(): Any {
        return (receiver as DetailDirectFragment).rootView
    }
}
