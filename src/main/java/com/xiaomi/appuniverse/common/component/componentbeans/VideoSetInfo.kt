/*
 * Holds the data for a video set component; when its child data is initialized, each video item is
 * given its position in the list.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

data class VideoSetInfo(
    val uid: String? = null,
    val thumbnail: String? = null,
    val host: String? = null,
    val hasMore: Boolean? = null,
    val position: Int? = null,
    val rId: Int? = null,
    val empty: Boolean? = null,
    val videoList: List<VideoFeedInfo>? = null
) : Three2TwoData() {

    /**
     * Every instance passes validation, whatever its fields hold.
     */
    override fun checkValid(): Boolean {
        return true
    }

    /**
     * Passes each VideoFeedInfo its index, so the first item gets 0; a null videoList does
     * nothing, and shouldSetCallback is not used.
     */
    override fun initChildDataBean(shouldSetCallback: Boolean) {
        videoList?.apply {
            forEachIndexed { index, videoFeedInfo ->
                videoFeedInfo.initItemPosition(index)
            }
        }
    }
}
