package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass

/**
 * Every field defaults to null, so a no-argument instance is possible.
 */
@JsonClass(generateAdapter = true)
data class CompatibilityTag(
    var rank: Long? = null,
    var title: String? = null,
    var type: String? = null,
    var desc: String? = null
)
