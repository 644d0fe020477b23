/*
 * Maps each reply kind to the integer code held in AiReply's type field.
 */
package com.xiaomi.appuniverse.common.component.search_app_ai_recommend

enum class AiReplyType(val type: Int) {
    GREETING(1),
    ANSWER(2),
    QUESTION(3)
}
