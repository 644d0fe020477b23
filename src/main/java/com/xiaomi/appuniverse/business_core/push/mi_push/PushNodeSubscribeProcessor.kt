/*
 * Handles a push asking for a silent update of one package. processMessage first copies the push
 * extras into the instance fields, which the private helpers then read. It then tracks a receive
 * event and asks meetUpdateCondition whether to proceed. On success it starts NodeSubscribeService
 * with the package name and all extras. On failure it tracks a blocking event with the unmet
 * reason instead.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push

import android.content.Context
import android.content.Intent

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_core.push.mi_push.base.PushMessageProcessor
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil
import com.xiaomi.appuniverse.data.NodeSubscribeService
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.SilentUpdateUtils

class PushNodeSubscribeProcessor : PushMessageProcessor() {

    private var ignoreAutoUpdateSetting = false
    private var easyUpdateConditions = false
    private var pushPackageName: String = ""
    private var ref: String = ""
    private var apkChannel: String = ""
    private var subscribeType: String = ""
    private var context: Context? = null
    companion object {
        const val TAG = "PushNodeSubscribeProcessor"
        const val PAGE_TAG = "PushNodeSubscribeProcessor"
    }

    /**
     * <p>
     * 是否开启自动静默下载开关
     *
     */
    private fun autoUpdateSwitchOpened(): Boolean {
        // A true ignoreAutoUpdateSetting from the push bypasses the user setting read by
        // shouldAutoUpdateViaWifi.
        return ignoreAutoUpdateSetting || SettingsUtils.shouldAutoUpdateViaWifi()
    }

    private fun meetUpdateCondition(): Boolean {
        val isAutoSilentUpdate = autoUpdateSwitchOpened()
        val unmetReason: String?
        val result = if (easyUpdateConditions) {
            // Easy mode skips the other silent-update checks and needs only the switch and no CTS
            // mode. The single reason "easy_cts" is reported even when the switch was what failed.
            val conditionMet = isAutoSilentUpdate && !Client.isCtsMode()
            unmetReason = if (!conditionMet) "easy_cts" else null
            conditionMet
        } else {
            // Normal mode asks SilentUpdateUtils for an unmet condition other than Wi-Fi, where
            // null means none. Example: switch off with reason null gives false and tracks a null
            // reason.
            unmetReason = SilentUpdateUtils.getUnmetAutoUpdateConditionExcludeWifi()
            isAutoSilentUpdate && unmetReason == null
        }
        if (!result) {
            Log.i(TAG, "Push update condition not met!")
            OneTrackRequestUtil.trackGameSubscribePushEvent(ref,pushPackageName,
                "check_finish",
                apkChannel, subscribeType,"update_condition_block",unmetReason
            )
        }
        return result
    }

    private fun startAppPush(context: Context?, pushPackageName: String) {
        val intent = Intent(context, NodeSubscribeService::class.java)
        intent.putExtra("packageName", pushPackageName)
        intent.putExtra("pageTag", PAGE_TAG)
        // Every extra is copied after the two fixed ones, so an extra named pageTag would replace
        // PAGE_TAG.
        extras.forEach{
            intent.putExtra(it.key, it.value)
            Log.d(TAG,"key = ${it.key} , value = ${it.value}")
        }
        Log.i(
            TAG,
            "Node subscribe push start, packageName $pushPackageName"
            )
        AppGlobals.startService(intent)
    }

    private fun trackPushReceiveEvent() {
        OneTrackRequestUtil.trackGameSubscribePushEvent(ref,pushPackageName,
            "push_receive",
            apkChannel, subscribeType,null, null
        )
    }

    override fun processMessage() {
        context = AppGlobals.getContext()
        // toBoolean is true only for the text "true" in any letter case; a missing or other value
        // gives false.
        ignoreAutoUpdateSetting = extras["ignoreAutoUpdateSetting"]?.toBoolean() ?: false
        pushPackageName = extras["packageName"] ?: ""
        easyUpdateConditions = extras["easyUpdateConditions"]?.toBoolean() ?: false
        ref = extras["ref"] ?: ""
        apkChannel = extras["ext_apkChannel"] ?: ""
        subscribeType = extras["subscribeType"] ?: ""
        Log.i(TAG, "Node subscribe push update app: PackageName = $pushPackageName " +
                ",ignoreAutoUpdateSetting = $ignoreAutoUpdateSetting , " +
                "easyUpdateConditions = $easyUpdateConditions")
        // Tracked before the check, so every handled push is counted whether or not the update
        // starts.
        trackPushReceiveEvent()
        if (meetUpdateCondition()) {
            startAppPush(context, pushPackageName)
        }
    }
}
