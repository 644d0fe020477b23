/*
 * Collects the intent action strings for the ongoing notification. Each value shares one prefix
 * and differs in its last segment, so a receiver can match every action by exact string
 * comparison.
 */
package com.xiaomi.appuniverse.common.utils

object IntentAction {
    const val NOTIFICATION_CLICK = "com.xiaomi.appuniverse.ongoingNotification.click"
    const val NOTIFICATION_CLOSE = "com.xiaomi.appuniverse.ongoingNotification.close"
    const val NOTIFICATION_GARBAGE = "com.xiaomi.appuniverse.ongoingNotification.garbage"
    const val NOTIFICATION_SEARCH = "com.xiaomi.appuniverse.ongoingNotification.search"
    const val NOTIFICATION_SETTING = "com.xiaomi.appuniverse.ongoingNotification.setting"
    const val NOTIFICATION_UNINSTALL_APP = "com.xiaomi.appuniverse.ongoingNotification.uninstall"
    const val NOTIFICATION_UPDATE_APP = "com.xiaomi.appuniverse.ongoingNotification.update"
}
