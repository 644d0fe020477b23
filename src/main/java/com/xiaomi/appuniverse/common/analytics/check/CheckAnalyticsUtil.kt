/*
 * Debug-only checks of the analytics parameters sent with ad, download, activation and
 * subscription events. Each public entry point returns at once unless
 * MarketUtils.DEBUG_CHECK_PARAMS is set. The entry points turn their input into JSONObjects (a
 * JSON array, a Parameter map or RefInfo extras) and pass each to checkAnalyticsParams, which
 * shows a toast saying whether the item is an ad and whether its required keys are present.
 * handleDebugInfo instead builds a numbered list and shows it in AnalyticsDebugInfoDialogFragment
 * over the foreground activity.
 */
package com.xiaomi.appuniverse.common.analytics.check

import android.app.Activity
import android.os.Bundle
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import org.json.JSONArray
import org.json.JSONObject

class CheckAnalyticsUtil {
    companion object {
        const val TAG = "CheckAnalyticsUtil"
        const val PARAM_MESSAGE: String = "message"
        /**
         * Keys that must be non-empty for ad items; an absent key reads as an empty string through
         * optString.
         */
        private val checkParamsList: List<String> = listOf("ex")

        private fun checkAnalyticsParams(json: JSONObject, stateText: String) {
            val ads = json.optInt("ad")
            val packageName: String = json.optString("packageName")
            val appId: String = json.optString("appId")
            // A missing "ad" field reads as 0, so such items take the not-an-ad branch.
            if (ads == 1) {
                //检查必传参数
                for (param in checkParamsList) {
                    val paramValue: String = json.optString(param)
                    if (paramValue.isEmpty()) {
                        MarketApp.showToast("未传必传参数：$param", 1)
                        // Stops at the first missing key. Only that key is reported, and both the
                        // success toast and the final log line are skipped.
                        return
                    }
                }
                MarketApp.showToast("广告,${handleMessage(stateText, json)}，参数都成功上报", 1)
                Log.d(TAG, "ext=${json.optString("ex")}")
            } else {
                MarketApp.showToast("不是广告", 1)
            }
            Log.d(TAG, "ads=$ads,packageName=$packageName,appId=$appId")
        }

        private fun handleMessage(stateText: String, json: JSONObject): String {
            var statusText = stateText
            // Only the download/install result state is refined by the "type" field, and any other
            // state text is returned unchanged. For example, type 5 gives the install-success
            // text, and type 3 gives the generic other-state text.
            if (DownloadStateText.DOWNLOADINSTALLRESULT == stateText) {
                val type = json.optInt("type")
                statusText = when (type) {
                    0 -> {
                        "下载成功"
                    }

                    5 -> {
                        "安装成功"
                    }

                    10 -> {
                        "继续下载"
                    }

                    else -> {
                        "其他下载状态"
                    }
                }
            }
            return statusText
        }

        private fun showDialog(sb: StringBuilder) {
            // When no activity is in the foreground, the dialog is silently not shown.
            val activity: Activity? = ActivityMonitor.getForegroundActivity()
            if (activity != null) {
                val df = AnalyticsDebugInfoDialogFragment()
                val args = Bundle()
                args.putString(PARAM_MESSAGE, sb.toString())
                df.arguments = args
                df.show(activity.fragmentManager, "DebugInfoDialog")
            }
        }

        @JvmStatic
        fun checkActiveParams(array: JSONArray, stateText: String) {
            if (!MarketUtils.DEBUG_CHECK_PARAMS) {
                return
            }
            // Each element of the array is checked separately, so one toast is shown per event.
            for (i in 0 until array.length()) {
                val json: JSONObject = array.optJSONObject(i)
                checkAnalyticsParams(json, stateText)
            }
        }

        @JvmStatic
        fun checkDownloadParams(params: Parameter, stateText: String) {
            if (!MarketUtils.DEBUG_CHECK_PARAMS) {
                return
            }
            val map = params.params
            // Builds the JSON object from the parameter map's entries so the same check can read
            // the fields by key.
            val json = JSONObject(map)
            checkAnalyticsParams(json, stateText)
        }

        @JvmStatic
        fun checkSubscribeParams(refInfo: RefInfo, stateText: String) {
            if (!MarketUtils.DEBUG_CHECK_PARAMS) {
                return
            }
            val extraParams = refInfo.extraParamsJSON
            checkAnalyticsParams(extraParams, stateText)
        }

        fun handleDebugInfo(items: List<AnalyticParams>) {
            if (!MarketUtils.DEBUG_CHECK_PARAMS) {
                return
            }
            val sb = StringBuilder()
            for (i in items.indices) {
                val param = items[i]
                // The ad flag is compared as the string "1", not as a number.
                val adStatus = if (param["ad"] == "1") "广告" else "自然"
                // The stored value is text that is parsed into a JSON object to read item_name.
                val oneTrackParams = JSONObject(param["oneTrackParam_localOneTrackParams"])
                // Numbering starts at 1. For example, two items give lines like "1.<ad label>.
                // name" and "2.<organic label>. name", each ending in CRLF.
                sb.append(i + 1)
                    .append(".")
                    .append(adStatus)
                    .append(". ")
                    .append(oneTrackParams.optString("item_name"))
                    .append("\r\n")
            }
            showDialog(sb)
        }
    }
}
