/*
 * Restarts OngoingNotificationService through tryStopAndStartService whenever the system reports a
 * change of time or time zone; other actions are logged and ignored, and a null intent ends
 * handling at once.
 */
package com.xiaomi.appuniverse.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.xiaomi.appuniverse.ui.OngoingNotificationService
import com.xiaomi.appuniverse.util.Log

class TimeChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) {
            return
        }
        val action = intent.action
        Log.i(TAG, "onReceive: action: $action")
        when (action) {
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED -> {
                Log.d(TAG, "receive app time changed broadcast $action")
                OngoingNotificationService.tryStopAndStartService()
            }
        }
    }

    companion object {
        private const val TAG = "TimeChangedReceiver"
    }
}
