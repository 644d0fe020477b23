/*
 * Holds constants shared by the self-update code: log tag, wake lock key, cached APK file name,
 * and a preference key for the last check time.
 */
package com.xiaomi.appuniverse.util.self_update

class AppUniverseSelfUpdateHelper {
    companion object {
        const val TAG = "AppUniverseSelfUpdateHelper"
        const val WAKE_LOCK_KEY = "AppUniverseSelfUpdate"
        const val APK_NAME = "appuniverse.apk"
        const val PREF_KEY_LAST_CHECK_SELF_UPDATE_TIME = "last_self_update_time"
    }
}
