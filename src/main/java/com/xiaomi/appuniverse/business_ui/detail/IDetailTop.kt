package com.xiaomi.appuniverse.business_ui.detail

/**
 * Flags for whether the detail page top shows a banner or video.
 */
internal interface IDetailTop {
    val isShowTopBanner: Boolean
    val isShowTopVideo: Boolean
}
