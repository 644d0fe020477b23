/*
 * Banner image, link and display width and height, with both sizes defaulting to 0.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

data class BannerInfo(
    var bannerWidthForDisplay: Int? = 0,
    var bannerLink: String? = null,
    var banner: String? = null,
    var bannerHeightForDisplay: Int? = 0
)
