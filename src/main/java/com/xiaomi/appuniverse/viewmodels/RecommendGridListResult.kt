/*
 * Extends the app list result with the description, banner, group map and group count of a
 * recommendation grid page.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.data.ShallowCloneable

data class RecommendGridListResult(
    var description: String? = null,
    var banner: String? = null,
    var appGroups: Map<String, String>? = null,
    var groupCount: Int? = null
) : BaseAppListResult() {

    /**
     * Copies each field reference into a new instance, so the lists and the map are shared rather
     * than duplicated.
     */
    override fun shallowClone(): ShallowCloneable {
        val result = RecommendGridListResult()
        result.appList = appList
        result.positionList = positionList
        result.description = description
        result.banner = banner
        result.appGroups = appGroups
        result.groupCount = groupCount
        return result
    }

    /**
     * Equality covers only the four extra fields, not appList or positionList.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return other is RecommendGridListResult
                && description == other.description
                && banner == other.banner
                && appGroups == other.appGroups
                && groupCount == other.groupCount
    }

}
