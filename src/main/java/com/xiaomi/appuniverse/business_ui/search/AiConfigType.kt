/*
 * Maps server apply-status codes to whether the AI icon may show and whether the feature is
 * started.
 */
package com.xiaomi.appuniverse.business_ui.search

enum class AiConfigType(val status: Int, val canShowIcon: Boolean, val isStarted: Boolean) {
    NOT_LOGIN(-2, true, false),
    STOP_APPLY(-1, false, false),
    NOT_APPLY(0, true, false),
    APPLYING(1, true, false),
    APPLY_SUCCESS(2, true, true)
}
