/*
 * Registers the receiver once per process on the application context and forwards each completion
 * broadcast to HuanjiManager.onReceiveHuanjiComplete. init is synchronized and guarded by inited,
 * so repeated or concurrent calls cannot register twice.
 */
package com.xiaomi.appuniverse.business_core.update.huanji

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.xiaomi.appuniverse.AppGlobals

/**
 * Listens for the phone-move app's broadcast that a move (huanji) has completed and hands it to
 * HuanjiManager.
 */
object HuanjiMonitor {
    const val ACTION_HUANJI_COMPLETE = "com.xiaomi.appuniverse.action.HUANJI_COMPLETE"

    @Volatile
    private var inited = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any other action is ignored, and so is a null intent, because its action compares as
            // null.
            if (intent?.action == ACTION_HUANJI_COMPLETE) {
                HuanjiManager.onReceiveHuanjiComplete(intent)
            }
        }
    }

    @Synchronized
    fun init() {
        if (inited) return
        inited = true
        val filter = IntentFilter(ACTION_HUANJI_COMPLETE)
        // From API 33 a receiver registered at runtime must declare whether it is exported.
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppGlobals.getContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            AppGlobals.getContext().registerReceiver(receiver, filter)
        }
    }
}
