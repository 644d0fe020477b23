package com.xiaomi.downloader.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.downloader.SuperDownload

/**
 * A service that is started as a foreground service from Android O on, and so shows its
 * notification as soon as it gets a command.
 */
abstract class ForegroundService : Service() {

    abstract fun getNotification(): Notification

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, getNotification())
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        super.onDestroy()
    }

    protected fun notificationBuilder(): Notification.Builder {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            return Notification.Builder(this)
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW)
            )
        }
        return Notification.Builder(this, CHANNEL_ID)
    }

    companion object {
        private const val TAG = "ForegroundService"
        private const val CHANNEL_ID = "super_download"
        private const val NOTIFICATION_ID = 0x5d0

        /**
         * Starts the service in the foreground where the system asks for that, falling back to a
         * plain start when the system refuses; a refused plain start is only logged.
         */
        fun tryStartForegroundService(intent: Intent) {
            val context = SuperDownload.context ?: return
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "startForegroundService failed: ${e.message}")
                try {
                    context.startService(intent)
                } catch (e: Exception) {
                    Log.e(TAG, "startService failed: ${e.message}")
                }
            }
        }
    }
}
