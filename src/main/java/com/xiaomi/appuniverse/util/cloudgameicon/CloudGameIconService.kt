/*
 * A bound service lets a fixed set of caller packages create, delete and query cloud-game
 * shortcuts, and register listeners for them. Binding returns a binder only while UserAgreement
 * allows network access. Each binder method first checks the caller's package against PACKAGE and
 * then passes the call to CloudGameIconUtils.instance. Calls from packages not on the list do
 * nothing, and isExist returns false for them.
 */
package com.xiaomi.appuniverse.util.cloudgameicon

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.xiaomi.appuniverse.ICloudGameIconCreateListener
import com.xiaomi.appuniverse.ICloudGameIconService
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.UserAgreement

/**
 * 供指定调用方管理云游戏快捷方式
 */
class CloudGameIconService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        // A null binder means the client's connection gets no interface, so none of the methods
        // below can be reached.
        if (!UserAgreement.allowConnectNetwork()) {
            return null
        }
        return CloudGameIconImpl()
    }

    private inner class CloudGameIconImpl : ICloudGameIconService.Stub() {
        override fun isExist(appId: String?)
            = if (!checkCallingPackage()) {
                false
            } else {
                CloudGameIconUtils.instance.isCloudGameIconExist(appId)
            }

        override fun deleteCloudGameIcon(appId: String?) {
            if (checkCallingPackage())
                CloudGameIconUtils.instance.deleteCloudGameIcon(appId)
        }

        override fun createCloudGameIcon(args: Bundle?) {
            if (checkCallingPackage())
                CloudGameIconUtils.instance.createCloudGameIcon(args)
        }

        override fun registerCreateCloudGameIconListener(listener: ICloudGameIconCreateListener?) {
            if (checkCallingPackage())
                CloudGameIconUtils.instance.registerCreateCloudGameIconListener(listener)
        }

        override fun unRegisterCreateCloudGameIconListener(listener: ICloudGameIconCreateListener?) {
            if (checkCallingPackage())
                CloudGameIconUtils.instance.unRegisterCreateCloudGameIconListener(listener)
        }

        /**
         * Runs on every call rather than once at bind time. The package name comes from
         * MarketUtils and must exactly match an entry in PACKAGE.
         */
        private fun checkCallingPackage(): Boolean {
            val packageName = MarketUtils.getCallerPackageName()
            Log.i(TAG, "calling package: $packageName")
            return PACKAGE.contains(packageName)
        }
    }

    companion object {
        private const val TAG = "CloudGameIconService"
        /**
         * These are the only two packages allowed to use the binder.
         */
        private val PACKAGE = listOf(
            "com.xiaomi.gamecenter",
            "com.cloudgame.plugin.mi"
        )
    }
}
