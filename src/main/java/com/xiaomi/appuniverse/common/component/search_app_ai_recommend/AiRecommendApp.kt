/*
 * Mutable record for one recommended app; every field defaults to zero or empty.
 */
package com.xiaomi.appuniverse.common.component.search_app_ai_recommend

data class AiRecommendApp(
    var appId: Long = 0L,
    var packageName: String = "",
    var icon: String = "",
    var displayName: String = "",
    var brief: String = "",
    var reason: String = ""
)
