package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass

/**
 * Every field defaults to null, so a partly filled instance is valid.
 */
@JsonClass(generateAdapter = true)
data class AppVideoInfo(
    var host: String? = null,
    var originalFileUrl: String? = null, // 原始Url
    var outTimeInSec: Long? = null,
    var videoUrl: String? = null
)
