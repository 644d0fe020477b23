/*
 * Starts a companion service by explicit intent, under three conditions: remote config enables it,
 * its process is not already running, and its application metadata declares support. Each check
 * catches every `Throwable`. A failed process lookup counts as "not alive" and lets the flow
 * continue, while a failed metadata lookup blocks the wake-up. Each start attempt reports success
 * or failure as an analytics event.
 */
package com.xiaomi.appuniverse.wakeup

import android.content.Intent
import android.content.pm.PackageManager
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ProcessUtils

object WMServiceWakeUpManager {
    private const val TAG = "WMServiceWakeUpManager"
    private const val WMSVC_WAKEUP_ACTION = "com.miui.wmsvc.LINK"
    private const val SUPPORT_STATE_META_DATA = "supportAppLinking"

    fun wakeUpIfNeed() {
        if (!ClientConfig.get().wakeUpWMService) {
            Log.i(TAG, "wakeUpIfNeed com.miui.wmsvc ClientConfig close")
            return
        }

        // An error or a null process list both give `false` here, so the wake-up then depends only
        // on the support check.
        if (processAlive()) {
            Log.i(TAG, "wakeUpIfNeed com.miui.wmsvc alive")
            return
        }

        if (!isSupportWakeUp()) {
            Log.i(TAG, "wakeUpIfNeed com.miui.wmsvc not support wakeup")
            return
        }

        wakeUp()
    }

    private fun wakeUp() {
        try {
            // Setting the package makes the intent explicit. Android rejects implicit service
            // intents on recent versions.
            MarketApp.getInstance().startService(Intent(WMSVC_WAKEUP_ACTION).apply {
                setPackage("com.miui.wmsvc")
            })
            // Success here only means `startService` returned without throwing. It can still
            // return null when no matching service exists.
            trackWakeUpState("wakeup_wmservice_success")
            Log.i(TAG, "wakeUp wmsvc success")
        } catch (e: Throwable) {
            Log.e(TAG, "wakeUp wmsvc error:${e.message}", e)
            trackWakeUpState("wakeup_wmservice_fail")
        }
    }

    private fun isSupportWakeUp(): Boolean {
        return try {
            // This throws `NameNotFoundException` when the package is not installed. The catch
            // turns that into "not supported".
            val app = AppGlobals.getContext().packageManager.getApplicationInfo("com.miui.wmsvc", PackageManager.GET_META_DATA)
            // `metaData` is null when the app declares no meta-data. A missing key also defaults
            // to `false`.
            app.metaData?.getBoolean(SUPPORT_STATE_META_DATA, false) ?: false
        } catch (e: Throwable) {
            Log.e(TAG, "isSupportWakeUp exception ${e.message}", e)
            false
        }
    }

    private fun processAlive(): Boolean {
        return try {
            // A null list makes the whole expression `null != null`, which is `false`.
            ProcessUtils.getRunningAppProcesses()?.find {
                return@find it.processName == "com.miui.wmsvc"
            } != null
        } catch (e: Throwable) {
            Log.e(TAG, "processAlive error:${e.message}", e)
            false
        }
    }

    private fun trackWakeUpState(requestResult: String) {
        // Tracking failures are swallowed here. That keeps a tracking error inside `wakeUp`'s try
        // from being reported as a failed wake-up.
        try {
            val customParams = HashMap<String, Any>()
            customParams["request_type"] = "wmservice_wakeup"
            customParams["request_result"] = requestResult
            OneTrackAnalyticUtils.trackEvent("request", customParams)
        } catch (e: Throwable) {
            Log.e(TAG, "trackWakeUpState error:${e.message}", e)
        }
    }
}
