/*
 * Holds one assemble entry's content, video and image fields and verify status, and decides
 * whether it may be shown; the @Transient fields hold per-view state such as the selected image
 * and the video size.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble

import com.xiaomi.appuniverse.business_ui.main.app_assemble.utils.canVerifyAssembleSource

data class AppAssembleInfo(
    var contentId: String? = null,
    var packageName: String? = null,
    var source: String? = null,
    var title: String? = null,
    var appAbstract: String? = null,
    var dp: String? = null,
    var trend: String? = null,
    var videoCover: String? = null,
    var videoUrl: String? = null,
    var videoType: Int? = 0,
    var multiPicList: List<String>? = ArrayList(),
    var multiPicType: Int? = 0,
    var multiPicSupportStyle: String? = null,
    var status: Int? = AssembleVerifyStatus.FINISH_VERIFY.verifyStatusCode
) {

    /**
     * Never null: a null multiPicList reads as an empty list.
     */
    val assembleMultiPicList: List<String>
        get() = multiPicList ?: ArrayList()

    /**
     * A null or 0 type counts as horizontal; any other value is vertical.
     */
    fun isHorizontalImageType(): Boolean =
        multiPicType == null || multiPicType == 0

    fun isHorizontalVideoType(): Boolean =
        videoType == null || videoType == 0

    /**
     * A null status reads as FINISH_VERIFY, so entries without a status are treated as verified.
     */
    var assembleStatus: Int
        get() = status ?: AssembleVerifyStatus.FINISH_VERIFY.verifyStatusCode
        set(changeStatus) {
            status = changeStatus
        }

    @Transient
    var selectMultiImageIndex: Int = 0

    @Transient
    var videoHeight: Int = 0

    @Transient
    var videoWidth: Int = 0

    @Transient
    var jumpRecommendTime: Long = -1L

    private fun canShowImage() = !multiPicList.isNullOrEmpty()

    fun canShowVideo() = !videoUrl.isNullOrEmpty() && !videoCover.isNullOrEmpty()

    private fun isStatusValid() = (canVerifyAssembleSource()
            || (!canVerifyAssembleSource()
            && assembleStatus == AssembleVerifyStatus.FINISH_VERIFY.verifyStatusCode))

    /**
     * Only a FINISH_VERIFY status triggers the content checks (title, abstract, and a video or
     * images); other statuses skip them and depend on canVerifyAssembleSource() alone.
     */
    fun checkValid(): Boolean {
        if (assembleStatus == AssembleVerifyStatus.FINISH_VERIFY.verifyStatusCode) {
            if (title.isNullOrEmpty()) {
                return false
            }
            if (appAbstract.isNullOrEmpty() || (!canShowVideo() && !canShowImage())) {
                return false
            }
        }
        return canVerifyAssembleSource()
                || assembleStatus == AssembleVerifyStatus.FINISH_VERIFY.verifyStatusCode
    }
}
