/*
 * A bound, mutable reference to the fragment's mainDownloadView property for the select path. It
 * reads and writes that property on the receiver fragment.
 */
package com.xiaomi.appuniverse.business_ui.main.home

import com.xiaomi.appuniverse.widget.MainDownloadView

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class MainDownloadViewSelectReference constructor(receiver: NativeHomePagePagerFragment) :
    MutablePropertyReference0Impl(
        receiver,
        NativeHomePagePagerFragment::class.java,
        "mainDownloadView",
        "getMainDownloadView()Lcom/xiaomi/appuniverse/widget/MainDownloadView;",
        0
    ) {
    public override fun get(): MainDownloadView? {
        return (receiver as NativeHomePagePagerFragment).mainDownloadView
    }

    /**
     * Writing anything other than null or a MainDownloadView throws ClassCastException at the
     * cast.
     */
    public override fun set(value: Any?) {
        (receiver as NativeHomePagePagerFragment).mainDownloadView = value as MainDownloadView?
    }
}
