/*
 * Fetches remote configuration and app-update contents on an IO coroutine, then passes the JSON
 * sections to the wake-up and app-update managers. pullXmsfConfig stops early only when neither
 * feature is supported; otherwise it requests the config and dispatches its two sub-objects, and
 * each handler ignores a missing section. pullAppUpdateContents needs app-update support and
 * positive hook and SDK versions, which it adds to the base parameters before requesting. Both
 * methods launch on GlobalScope and return at once, and any exception is only logged, so callers
 * get neither a result nor an error.
 */
package com.xiaomi.appuniverse.reverse_ad.config

import com.xiaomi.appuniverse.business_core.update.external.AppUpdateXmsfManager
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.reverse_ad.wakeup.ReverseAdWakeUpConfigManager
import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class XmsfConfig {
    companion object {
        private const val TAG = "XmsfConfig"

        fun pullXmsfConfig() {
            // One supported feature is enough to continue, e.g. wake-up supported with app update
            // unsupported still fetches the whole config.
            if (!ReverseAdWakeUpConfigManager.isSupportWakeUp() && !AppUpdateXmsfManager.instance.isSupportAppUpdate) {
                Log.i(TAG, "isSupportWakeUp and isSupportAppUpdate are all false")
                return
            }
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val params = Parameter.getBaseParameters()
                    val configResponse = CoroutineRepository.getXmsfConfig(params)
                    // optJSONObject yields null for a missing key or a non-object value, and the
                    // handlers then do nothing.
                    handleAppUpdateConfig(configResponse.optJSONObject("appUpdateService"))
                    handleWakeUpConfig(configResponse.optJSONObject("wakeUpProcessConfig"))
                } catch (e: Exception) {
                    Log.e(TAG, "pullXmsfConfig error=" + e.message)
                }
            }
        }

        private fun handleWakeUpConfig(wakeUpConfig: JSONObject?) {
            if (wakeUpConfig != null) {
                ReverseAdWakeUpConfigManager.checkAndUpdate(wakeUpConfig)
            }
        }

        /**
         * The section is passed on as a JSON string, not as the parsed object.
         */
        private fun handleAppUpdateConfig(updateConfig: JSONObject?) {
            if (updateConfig != null) {
                AppUpdateXmsfManager.instance.handleAppUpdateConfig(updateConfig.toString())
            }
        }

        fun pullAppUpdateContents() {
            if (!AppUpdateXmsfManager.instance.isSupportAppUpdate) {
                Log.i(TAG, "pullAppUpdateContents isSupportAppUpdate : false")
                return
            }
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val updateHookVersion = AppUpdateXmsfManager.instance.getFrameworkHookVersion()
                    val xmsfVersion = AppUpdateXmsfManager.instance.getXmsfMarketSdkVersion()
                    // A version of zero or less from either source ends the coroutine quietly,
                    // with no request and no log.
                    if (updateHookVersion <= 0 || xmsfVersion <= 0) {
                        return@launch
                    }
                    val params = Parameter.getBaseParameters()
                    params.put("updateHookVersion", updateHookVersion)
                    params.put("xmsfVersion", xmsfVersion)

                    val contentsResponse = CoroutineRepository.getAppUpdateServiceContents(params)
                    handleAppUpdateContents(contentsResponse)
                } catch (e: Exception) {
                    Log.e(TAG, "pullAppUpdateContents error : $e")
                }
            }
        }

        private fun handleAppUpdateContents(updateContents: JSONObject?) {
            if (updateContents != null) {
                AppUpdateXmsfManager.instance.handleAppUpdateContents(updateContents.toString())
            }
        }
    }
}
