/*
 * Three display states for a reply; AiReply starts in LOADING by default.
 */
package com.xiaomi.appuniverse.common.component.search_app_ai_recommend

enum class AiViewStatus {
    LOADING,
    ERROR,
    SUCCESS
}
