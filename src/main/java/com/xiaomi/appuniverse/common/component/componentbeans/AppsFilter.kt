package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass

/**
 * Both length bounds are nullable and default to null.
 */
@JsonClass(generateAdapter = true)
data class AppsFilter(
    var minLen: Int? = null,
    var maxLen: Int? = null,
)
