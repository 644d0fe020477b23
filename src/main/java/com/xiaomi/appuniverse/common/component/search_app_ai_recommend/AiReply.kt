/*
 * Mutable state of one reply item: its view status, its type code (QUESTION unless set), an answer
 * and an optional app list.
 */
package com.xiaomi.appuniverse.common.component.search_app_ai_recommend

import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative

data class AiReply(
    var status: AiViewStatus = AiViewStatus.LOADING,
    var errorMessage: String = "",
    var type: Int = AiReplyType.QUESTION.type,
    var question: String = "",
    var serverTs: Long = 0L,

    var thumbnail: String = "",

    var answer: String = "",
    var list: List<AppInfoNative>? = null,
    var code: Int = 0,

    var session: String = "",
    var clientSeqId: String = "",
    var isExposed: Boolean = false,
    var trackParams: String = ""
) {
    /**
     * Declared in the body rather than the constructor, so these selection flags are left out of
     * the generated equals, hashCode, copy and toString.
     */
    var dislikeButtonSelected = false
    var likeButtonSelected = false
}
