/*
 * A plain data holder for video URL fields and a Long seconds value, all nullable.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

data class AppVideoInfo(
    var host: String? = null,
    var originalFileUrl: String? = null, // 原始Url
    var outTimeInSec: Long? = null,
    var videoUrl: String? = null
)
