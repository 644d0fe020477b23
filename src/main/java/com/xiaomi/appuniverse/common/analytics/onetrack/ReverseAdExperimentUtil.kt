/*
 * Swaps an incoming deep link for an experiment link fetched from the server. It only acts when
 * the link's query has startExperiment set to "true" and a non-empty planId. The config lookup is
 * awaited for at most MAXIMUM_LATENCY milliseconds. The swap happens only when the returned
 * config's planId equals the link's planId, and then it replaces the activity intent's data. Any
 * failure or timeout is logged and leaves the intent unchanged.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import android.net.Uri
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.CompletableFutureUtil
import com.xiaomi.appuniverse.util.Log
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class ReverseAdExperimentUtil {
    companion object {
        private const val TAG = "ReverseAdExperimentUtil"
        /**
         * Upper bound in milliseconds on the blocking wait for the experiment config, used with
         * TimeUnit.MILLISECONDS.
         */
        private const val MAXIMUM_LATENCY = 1200L

        private fun isExperimentDeepLink(originUri: Uri): Boolean {
            val startExperiment = originUri.getQueryParameter("startExperiment")
            // Exact, case-sensitive match: "TRUE" or "1" does not start an experiment, and a
            // missing parameter yields null, which is false.
            return startExperiment == "true"
        }

        private fun replaceIntentDeepLink(baseActivity: BaseActivity, experimentDeepLink: String) {
            baseActivity.intent.data = Uri.parse(experimentDeepLink)
        }

        private fun configDeepLinkExperiment(
            baseActivity: BaseActivity,
            originPlanId: String,
            deepLinkConfig: JSONObject
        ) {
            // optString returns an empty string for a missing key, so a config without planId
            // never matches the non-empty planId checked by the caller.
            val isExperimentPlanId = deepLinkConfig.optString("planId") == originPlanId
            if (!isExperimentPlanId) {
                return
            }
            val experimentDeepLink = deepLinkConfig.optString("dp")
            // An empty "dp" leaves the original link in place and also skips recording the
            // experiment id.
            if (experimentDeepLink.isNotEmpty()) {
                replaceIntentDeepLink(baseActivity, experimentDeepLink)
                val experimentId = deepLinkConfig.optString("useExpId")
                if (experimentId.isNotEmpty()) {
                    OneTrackParams.addUseExpId(experimentId)
                }
            }
        }

        fun tryInterceptExperimentDeepLink(baseActivity: BaseActivity, originUri: Uri) {
            if (!isExperimentDeepLink(originUri)) {
                return
            }

            val planId = originUri.getQueryParameter("planId")
            if (planId.isNullOrEmpty()) {
                return
            }

            try {
                // The future's get below blocks the calling thread, so opening the link is delayed
                // by up to the latency limit.
                val deepLinkConfig = CompletableFutureUtil.future(baseActivity) {
                    val params = Parameter.getBaseParametersForH5ToNative(baseActivity)
                    params["planId"] = planId
                    CoroutineRepository.getReverseAdExperimentConfig(params)
                }.get(MAXIMUM_LATENCY, TimeUnit.MILLISECONDS)
                // A null config means no experiment applies, so the intent keeps its original
                // data.
                if (deepLinkConfig != null) {
                    configDeepLinkExperiment(baseActivity, planId, deepLinkConfig)
                }
            } catch (ex: Exception) {
                Log.i(TAG, "tryInterceptExperimentDeepLink future get error=" + ex.message)
            }
        }
    }
}
