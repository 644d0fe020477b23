/*
 * Holds one comment's fields as a data class registered under the "comment" type of
 * BaseNativeBean. The transient fields carry app context that is assigned separately. initRefInfo
 * turns that context into a RefInfo.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.model.RefInfo

data class ReviewContent (
    val userTypes: String? = null,

    var likeCount: Long? = null,
    val updateTime: Long? = null,
    val toUserType: Int? = null,
    val versionName: String? = null,
    val userName: String? = null,
    val toUserName: String? = null,

    var curUserLike: Boolean? = false,
    val toUserKeyV2: String? = null,
    val content: String? = null,
    val userKeyV2: String? = null,
    val versionCode: Long? = null,
    val subCommentCount: Long? = null,
    val score: Int? = null,
    val appType: Boolean? = null,
    val commentType: Int? = null,
    val id: Long? = null,
    val position: Int? = null,
    val userType: Int? = null,
    val userIcon: String? = null,
    val toUserTypes: String? = null,
    val businessType: Int? = null,
    val updateTimeStr: String? = null,
) : BaseNativeBean("comment") {
    @Transient
    var appId: String? = null
    @Transient
    var host: String? = null
    @Transient
    var appItemType: String? = null
    @Transient
    var thumbnail: String? = null

    /**
     * Adds the app id to the RefInfo only when it is non-null.
     */
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).apply {
            appId?.let { addAppId(it) }
        }
    }

    /**
     * Every instance counts as valid, whatever its fields hold.
     */
    override fun checkValid(): Boolean = true
}
