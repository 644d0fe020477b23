/*
 * Holds one playlet feed item as a native bean tagged "playlet", deciding whether it is valid,
 * whether it has video, and what tracking reference it carries.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class PlayletFeedInfo(
    var id: String? = null,
    var minaAppName: String? = "",
    var minaAppPackageName: String? = "",
    var dp: String? = "",
    var playletName: String? = "",
    var videoUrl: String? = "",
    var image: String? = "",
    var videoNumber: Int? = 1,
    var playletAbstract: String? = "",
    var isLastVideoNumber: Boolean? = false,
    var isPlayletFinish: Boolean? = false,
    var albumType: Int? = 0,
    var latestNumber: Int? = 0,
    var duration: Double? = 0.0
) : BaseNativeBean("playlet") {

    /**
     * Null and "" both count as no video; only a non-empty URL returns true.
     */
    fun needShowVideo(): Boolean {
        return !videoUrl.isNullOrEmpty()
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        // Builds item_name from the position, so refPosition 3 gives "playlet_3".
        return RefInfo(ref, refPosition)
            .addLocalOneTrackParams(
                "item_name",
                "playlet_$refPosition"
            )
            .addLocalOneTrackParams(
                "content_show_type",
                "collection"
            )
    }

    override fun checkValid(): Boolean {
        // Valid only with a non-empty id; null or "" fails.
        return !id.isNullOrEmpty()
    }
}
