/*
 * Reports whether the detail page top shows a banner or a video.
 */
package com.xiaomi.appuniverse.business_ui.detail

interface IDetailTop {
    fun isShowTopBanner(): Boolean
    fun isShowTopVideo(): Boolean
}
