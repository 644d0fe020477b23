/*
 * Bound service whose `onBind` returns the manager singleton's binder, so every client binding
 * shares one stub and one pending float card request. Its other lifecycle callbacks only log
 * before deferring to `Service`.
 */
package com.xiaomi.appuniverse.business_core.update.external

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.xiaomi.appuniverse.util.Log

class AppUpdateMarketService : Service() {
    override fun onBind(intent: Intent?) : IBinder? {
        Log.i(AppUpdateMarketService.TAG, "onBind")
        return AppUpdateMarketManager.instance.marketService
    }

    override fun onCreate() {
        Log.i(AppUpdateMarketService.TAG, "onCreate")
        super.onCreate()
    }

    override fun onDestroy() {
        Log.i(AppUpdateMarketService.TAG, "onDestroy")
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?) : Boolean {
        Log.i(AppUpdateMarketService.TAG, "onUnbind")
        return super.onUnbind(intent)
    }

    companion object {
        private const val TAG = "AppUpdateMarketService"
    }
}
