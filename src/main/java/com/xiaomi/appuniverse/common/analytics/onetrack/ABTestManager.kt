/*
 * Wraps the A/B test library as one shared client. initABTest builds a config for a single layer,
 * keyed by a stored or device-derived id, and stores the resulting instance. getExperimentInfo
 * then queries that instance with caller-supplied conditions. Until initABTest has run, or
 * whenever the debug silence flag is set, queries return null.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import com.xiaomi.abtest.ABTest
import com.xiaomi.abtest.ABTestConfig
import com.xiaomi.abtest.ExperimentInfo
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PrefUtils

object ABTestManager {
    private const val APP_NAME = "AppStore"
    private const val TAG = "ABTestManager"
    private const val LAYER_FILTER_DM_DETAIL_PAGE = "directDetailPage"
    /**
     * Prefers the Base64-encoded id saved under "abtest_id". An empty stored value or a failed
     * decode both fall back to the client device id, and to an empty string if that is null.
     */
    private val abTestId: String
        get() {
            var abTestId = ""
            val encodedAbTestId = PrefUtils.getString("abtest_id", "")
            if (encodedAbTestId.isEmpty()) {
                //没有存储的abtestId时，使用getClientAllVersionDeviceId
                abTestId = Client.getClientAllVersionDeviceId() ?: ""
            } else {
                try {
                    abTestId = Coder.decodeBase64(encodedAbTestId)
                } catch (e: Exception) {
                    Log.e(TAG, "abTestId decodeBase64 failed ,encodedAbTestId = $encodedAbTestId")
                    //解码失败时，使用getClientAllVersionDeviceId
                    abTestId = Client.getClientAllVersionDeviceId() ?: ""
                }
            }
            return abTestId
        }
    private var instance: ABTest? = null
    /**
     * Returns null rather than throwing when the library call fails, so callers must treat null as
     * no experiments.
     */
    fun getExperimentInfo(condition: Map<String, String>): Map<String, ExperimentInfo>? {
        if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            Log.i(TAG, "---->>>ABTestManager getExperimentInfo DEBUG_SILENCE_SCENE_ENABLE=true")
            return null
        }
        var experimentInfos: Map<String, ExperimentInfo>? = null
        try {
            experimentInfos = if (instance != null) instance!!.getExperiments(condition) else null
        } catch (e: Exception) {
            Log.e(TAG, "load experimentInfo failed")
        }
        return experimentInfos
    }

    fun initABTest() {
        if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            Log.i(TAG, "---->>>ABTestManager initABTest DEBUG_SILENCE_SCENE_ENABLE=true")
            return
        }
        val abTestId = abTestId
        val abTestConfig = ABTestConfig.Builder()
        abTestConfig.setAppName(APP_NAME)
        abTestConfig.setDeviceId(abTestId)
        abTestConfig.setUserId(abTestId)
        abTestConfig.setLayerName(LAYER_FILTER_DM_DETAIL_PAGE)
        // Debug builds use the fixed LOAD_CONFIG_INTERVAL_DEBUG value instead of the interval from
        // ClientConfig.
        abTestConfig.setLoadConfigInterval(
            if (MarketUtils.DEBUG) {
                LOAD_CONFIG_INTERVAL_DEBUG
            } else {
                ClientConfig.get().loadDmExpConfigInterval
            }
        )
        // Replaces any earlier instance, so calling this again rebuilds the client with a freshly
        // read id.
        instance =
            ABTest.abTestWithConfig(
                AppGlobals.getContext(),
                abTestConfig.build()
            )
    }

    private const val LOAD_CONFIG_INTERVAL_DEBUG = 300
}
