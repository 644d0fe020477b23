/*
 * Holds one question, the replies to it, and its like and dislike flags.
 */
package com.xiaomi.appuniverse.common.component.search_app_ai_recommend

data class AiConversation(
    var question: String = "",
    var content: ArrayList<AiReply> = ArrayList(),
    var like: Boolean = false,
    var dislike: Boolean = false,
)
