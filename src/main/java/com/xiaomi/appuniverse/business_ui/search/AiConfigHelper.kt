/*
 * Requests the AI configuration off the main thread and stores the parsed result in AiConfigInfo.
 * When anything changed and the context is a SearchActivityPhone, it then refreshes that
 * activity's search icon on the main thread. Parsing is synchronized so that two responses cannot
 * interleave their updates. Values missing from a response keep their stored ones.
 */
package com.xiaomi.appuniverse.business_ui.search

import android.content.Context
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.ui.SearchActivityPhone
import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun fetchAiConfig(params: Map<String, Any>, activity: Context) {
    GlobalScope.launch(Dispatchers.IO) {
        try {
            val response = CoroutineRepository.getAiConfig(params)
            if (parseAiConfigData(response)) {
                if (activity is SearchActivityPhone) {
                    // The flag was just set by the parse above, so the icon is redrawn only when
                    // some value differed from the stored state.
                    if (AiConfigInfo.aiConfigChanged) {
                        withContext(Dispatchers.Main) {
                            activity.searchView.updateAiIcon()
                        }
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            // Network or parsing failures are only printed, and AiConfigInfo keeps its previous
            // values.
            e.printStackTrace()
        }
    }
}

@Synchronized
fun parseAiConfigData(responseJSONObj: JSONObject?): Boolean {
    // optInt yields 0 when "code" is absent, so such a response is treated as successful.
    if (responseJSONObj != null && responseJSONObj.optInt("code") == 0) {
        val data: JSONObject? = responseJSONObj.optJSONObject("data")
        if (data != null) {
            val applyStatus: Int = data.optInt("status", AiConfigInfo.applyStatus.status)
            val explorerConfig: JSONObject? = data.optJSONObject("explorerConfig")
            // If explorerConfig is missing, all three flags keep their stored values, but a
            // present object lacking a key yields false for it.
            val internalConfig: Boolean = explorerConfig?.optBoolean("alphaEnable") ?: AiConfigInfo.internalConfig
            val externalConfig: Boolean = explorerConfig?.optBoolean("betaEnable") ?: AiConfigInfo.externalConfig
            val inviteBarConfig: Boolean = explorerConfig?.optBoolean("applyBarEnable") ?: AiConfigInfo.inviteBarConfig
            AiConfigInfo.updateAiConfigInfo(internalConfig, externalConfig, inviteBarConfig, applyStatus)
            Log.i("AiConfigHelper", "parsAiConfigData success")
            return true
        }
    }
    return false
}
