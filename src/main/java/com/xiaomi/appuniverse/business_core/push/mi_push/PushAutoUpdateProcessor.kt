/*
 * Handles a push asking to update one app. It reads flags from the push extras, checks whether the
 * update conditions hold, and if they do and the app is installed locally, starts
 * AppArrangeService with the package name and every extra copied. The flags must be read before
 * meetUpdateCondition runs, because the checks depend on them.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push

import android.content.Context
import android.content.Intent

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_core.push.mi_push.base.PushMessageProcessor
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.data.AppArrangeService
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.SilentUpdateUtils

class PushAutoUpdateProcessor : PushMessageProcessor() {

    companion object {
        private const val TAG = "PushAutoUpdateProcessor"
    }

    private var context: Context? = null

    private var ignoreAutoUpdateSetting = false
    private var ignoreAutoUpdateCondition = false
    private var pushPackageName = ""
    private var easyUpdateConditions = false

    override fun processMessage() {
        context = AppGlobals.getContext()

        // A flag is true only when the extra equals "true", ignoring case; a missing key gives
        // false.
        ignoreAutoUpdateSetting = extras.get("ignoreAutoUpdateSetting")?.toBoolean() == true
        ignoreAutoUpdateCondition = extras.get("ignoreAutoUpdateCondition")?.toBoolean() == true
        pushPackageName = extras.get("packageName") ?: ""
        easyUpdateConditions = extras.get("easyUpdateConditions")?.toBoolean() == true

        Log.i(
            TAG,
            "Push Update App: " +
                    "PackageName = $pushPackageName " +
                    "ignoreAutoUpdateSetting = $ignoreAutoUpdateSetting " +
                    "ignoreAutoUpdateCondition = $ignoreAutoUpdateCondition " +
                    "easyUpdateConditions = $easyUpdateConditions"
        )

        if (meetUpdateCondition()) {
            startAppPush(context, pushPackageName)
        }
    }

    private fun meetUpdateCondition(): Boolean {
        return if (easyUpdateConditions) {
            meetEasyConditions()
        } else {
            meetStrictConditions()
        }
    }

    /**
     * The easy path needs a free network and no CTS mode; it never consults
     * ignoreAutoUpdateCondition.
     */
    private fun meetEasyConditions(): Boolean {
        return (ignoreAutoUpdateSetting || SettingsUtils.shouldAutoUpdateViaWifi())
                && ConnectivityManagerCompat.isFreeNetworkConnected()
                && !Client.isCtsMode()
    }

    /**
     * The strict path makes no network check of its own; it relies on canAutoUpdateByConditions
     * unless that check is ignored.
     */
    private fun meetStrictConditions(): Boolean {
        return (ignoreAutoUpdateSetting || SettingsUtils.shouldAutoUpdateViaWifi())
                && (ignoreAutoUpdateCondition || SilentUpdateUtils.canAutoUpdateByConditions())
    }

    private fun startAppPush(context: Context?, packageName: String) {
        if (context == null) {
            return
        }

        val localAppInfo = LocalAppManager.getManager().getLocalAppInfo(packageName)
        if (localAppInfo == null) {
            Log.i(TAG, "Push Update: The App is not installed PackageName = $pushPackageName")
            return
        }

        Log.i(TAG, "Push Update App start")
        val startIntent = Intent(context, AppArrangeService::class.java)
        startIntent.putExtra("packageName", packageName)
        // The extras are copied after packageName is set, so any extra with the same key replaces
        // the earlier value.
        for (entry in extras.entries) {
            startIntent.putExtra(entry.key, entry.value)
        }
        AppGlobals.startService(startIntent)
    }
}
