/*
 * Holds one page of video data and decides whether it can be shown: isValidModel checks every
 * entry against traits taken from the first entry, then records its video type and whether app
 * info is shown.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import com.xiaomi.appuniverse.util.TextUtils

data class DataModel(
    var videoList: List<VideoListModel>? = null,
    var isHasMore: Boolean? = false,
    var position: Int? = 0,
    var autoPlayTime: Long? = 0,
    var playInterval: Int? = 0,
    var needFilterVideo: Boolean? = false
) {

    /**
     * Stays -1 until isValidModel passes, then takes the first entry's videoType.
     */
    @Transient
    var cmsVideoType: Int? = -1

    // videoList的第一个video为应用商店视频，普通视频不用展示应用信息
    @Transient
    var needShowAppInfo: Boolean = true

    /**
     * 判断视频数据是否为有效数据
     * 1. list不为空，且每个数据都能通过 isCheckValid 的验证
     * 2. 如果需要展示应用信息，则以每个数据是否都有appInfo作为结果
     */
    fun isValidModel(): Boolean {
        // A null or empty list skips this block and yields false.
        videoList?.takeIf { it.isNotEmpty() }?.let {
            val videoType = it[0].videoType ?: 0
            // A missing appType on the first entry counts as true and a missing videoType as 0.
            val first = it[0].appType ?: true
            val second = !TextUtils.isEmpty(it[0].title)
            var isCheckValid = it.all {
                it.isCheckValid(first, second, videoType)
            }
            if (isCheckValid) {
                cmsVideoType = videoType
                // 两个都为true，才需要展示appInfo
                needShowAppInfo = second && first
            }
            if (needShowAppInfo) {
                isCheckValid = it.all { it.hasAppInfo() }
            }
            return isCheckValid
        }
        return false
    }
}
