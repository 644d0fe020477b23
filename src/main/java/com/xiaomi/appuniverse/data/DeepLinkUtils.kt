/*
 * Hands a delayed deeplink and its passback value for an app to a system service over a one-shot
 * binding. reportDeepLinkToMSA takes each value from the RefInfo extras, falling back to the
 * RefInfo's own msa fields, packs both into a JSON string and binds the service named by
 * MSA_PACKAGE_NAME and MSA_CLASS_NAME. Once connected, it sends the message under the app's
 * package name and unbinds. It then records the package in SupportMsaDelayDeeplinkRecord on an IO
 * coroutine.
 */
package com.xiaomi.appuniverse.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.text.TextUtils
import com.miui.systemAdSolution.splashAd.ISystemExtMessageService
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.SupportMsaDelayDeeplinkRecord
import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

private const val TAG: String = "DeeplinkUtils"
private const val MSA_CLASS_NAME: String = "com.miui.systemAdSolution.splashAd.SystemSplashExtMessageService"
private const val MSA_PACKAGE_NAME: String = "com.miui.systemAdSolution"

private fun recordSupportMsaDelayDeeplink(appInfo: AppInfo) {
    // GlobalScope keeps the write off the binder callback thread and outside any caller lifecycle,
    // so it can finish after the report call has returned.
    GlobalScope.launch(Dispatchers.IO) {
        SupportMsaDelayDeeplinkRecord.add(appInfo.packageName)
    }
}

/**
 *  通过 MSA 服务上报 delayDeeplink 和 passback
 */
fun reportDeepLinkToMSA(context: Context?, appInfo: AppInfo?, refInfo: RefInfo?) {
    if (context == null || appInfo == null || refInfo == null) {
        return
    }
    val delayDeeplink = refInfo.getExtraParam("ext_delayDeeplink")
    val innerDelayDeeplink = refInfo.msaDelayDeeplink
    // The extra wins when it is non-empty; for example, an empty ext_delayDeeplink with
    // msaDelayDeeplink set sends msaDelayDeeplink.
    val finalDelayDeeplink = when {
        !TextUtils.isEmpty(delayDeeplink) -> delayDeeplink
        else -> innerDelayDeeplink
    }
    Log.d(TAG, "delayDeepLink : $delayDeeplink, innerDelayDeepLink : $innerDelayDeeplink")
    // With no deeplink from either source, nothing is bound or recorded.
    if (TextUtils.isEmpty(finalDelayDeeplink)) {
        return
    }
    var passback = refInfo.getExtraParam("ext_passback").let {
        if (TextUtils.isEmpty(it)) {
            // 如果passback 为空，则使用msaPassback字段
            refInfo.msaPassback
        } else {
            it
        }
    }
    Log.d(TAG, "finalPassBack : $passback")
    val jsonObject = JSONObject()
    try {
        jsonObject.put("ext_delayDeeplink", finalDelayDeeplink)
        jsonObject.put("ext_passback", passback)
    } catch (e: JSONException) {
        e.printStackTrace()
    }
    val extMessage = jsonObject.toString()
    val intent = Intent().apply {
        setClassName(MSA_PACKAGE_NAME, MSA_CLASS_NAME)
    }

    // bindService returns at once; the message is sent later, in onServiceConnected.
    context.bindService(intent, object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                ISystemExtMessageService.Stub.asInterface(service)
                    .sendExtMessage(appInfo.packageName, extMessage, null)
                // Runs only if sendExtMessage did not throw; on an exception the connection stays
                // bound and the package is not recorded.
                context.unbindService(this)
                //记录支持延迟 deeplink
                recordSupportMsaDelayDeeplink(appInfo)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }

    }, Context.BIND_AUTO_CREATE)

}
