/*
 * On a locale change broadcast, refreshes the cached app info in CachedConnection; any other
 * action is ignored.
 */
package com.xiaomi.appuniverse.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.xiaomi.appuniverse.model.CachedConnection
import com.xiaomi.appuniverse.util.Log

private const val TAG = "LocaleChangeReceiver"

/**
 * 语言切换广播接收器
 *
 */
class LocaleChangeReceiver: BroadcastReceiver() {

    /**
     * Runs the refresh inside onReceive, on the thread that delivers the broadcast.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_LOCALE_CHANGED) {
            Log.i(TAG, "Locale changed")
            CachedConnection.updateAppInfoCache()
        }
    }
}
