/*
 * Hot news entry for an app whose hot mark counts only when explicitly true, so null means
 * unmarked.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class HotNewsInfo(
    var appId: String? = null,
    var briefShow: String? = null,
    var desc: String? = null,
    var hotMark: Boolean? = null
) {
    fun isHotMarkValid(): Boolean {
        return hotMark == true
    }
}
