/*
 * Notification styles, each paired with a tag string identifying it.
 */
package com.xiaomi.appuniverse.common.utils

enum class OngoingNotificationStyle(val tag: String) {
    GARBAGE_STYLE("clean_highlight"),
    UPDATE_STYLE("update_highlight"),
    UNINSTALL_STYLE("uninstall_highlight"),
    SEARCH_STYLE("search_highlight"),
    ORIGINAL_STYLE("original")
}
