/*
 * A foreground service that other components bind to in order to wake the app. Each bind stores
 * the WakeUpSource and trigger_pkg extras in companion fields, reports them through tracking and
 * returns a bare Binder. Its class name and KEEP_ALIVE_ACTION are what the config manager sends to
 * the sync service.
 */
package com.xiaomi.appuniverse.reverse_ad.wakeup

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.widget.Toast
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.reverse_ad.ReverseAdTrackUtils
import com.xiaomi.appuniverse.service.ForegroundService
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.launch.WebViewManager

/**
 * 反向广告拉活服务，供绑定以拉活应用。
 */
class ReverseAdWakeUpService: ForegroundService() {
    /**
     * Reads the companion fields, so it must run after onBind has set them.
     */
    private fun trackWakeUpEvent() {
        ReverseAdTrackUtils.trackWakeUpServiceEvent(MarketApp.isColdStart(false), wakeupSource, wakeupTriggerPkg)
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate")
        WebViewManager.prepareWebView()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder {
        Log.i(TAG, "onBind")
        // A null intent or a missing extra gives "unknown"; each bind overwrites the values from
        // the previous one.
        wakeupSource = intent?.getStringExtra("WakeUpSource") ?: UNKNOWN
        wakeupTriggerPkg = intent?.getStringExtra("trigger_pkg") ?: UNKNOWN
        trackWakeUpEvent()
        if (MarketUtils.DEBUG) {
            MarketApp.showToast("商店活服务已被绑定：$wakeupSource", Toast.LENGTH_SHORT)
        }
        // The returned Binder has no methods; only the bind itself matters to callers.
        return Binder()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.i(TAG, "onUnbind")
        if (MarketUtils.DEBUG) {
            MarketApp.showToast("商店拉活服务已被解绑", Toast.LENGTH_SHORT)
        }
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy")
    }

    companion object {
        private const val TAG = "ReverseAdWakeUpService"
        const val KEEP_ALIVE_ACTION = "com.xiaomi.appuniverse.service.WAKE_UP"
        private const val UNKNOWN = "unknown"

        /**
         * Shared by all instances and keeps the last bind's value after unbind.
         */
        var wakeupSource: String = UNKNOWN

        var wakeupTriggerPkg: String = UNKNOWN
    }
}
