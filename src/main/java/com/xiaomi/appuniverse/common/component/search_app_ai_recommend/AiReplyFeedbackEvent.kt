/*
 * Immutable pair of like and dislike flags sent together as one value.
 */
package com.xiaomi.appuniverse.common.component.search_app_ai_recommend

class AiReplyFeedbackEvent(
    val like: Boolean,
    val dislike: Boolean
)
