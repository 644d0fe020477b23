/*
 * Gathers fixed download-analytics fields for one self-update download and sends copies of them as
 * "download" events through OneTrackAnalyticUtils. putTrackParam changes the shared base fields,
 * which every later trackEvent call includes.
 */
package com.xiaomi.appuniverse.business_core.update.self

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.model.AppInfo

import java.util.HashMap

class SelfUpdateTracker(curVersionCode: Int, appInfo: AppInfo, apkSize: Long) {
    private val params: HashMap<String, Any>

    init {
        params = hashMapOf(
            "ref" to "selfUpdate",
            "download_ref" to "selfUpdate",
            "download_type" to 8,
            "cur_app_ver_code" to curVersionCode,
            "download_app_ver_code" to appInfo.versionCode,
            "package_name" to appInfo.packageName,
            "item_type" to "app",
            "item_id" to appInfo.appId,
            "apk_size" to apkSize
        )
    }

    fun putTrackParam(key: String, value: Any?) {
        // A null value removes the key, so the map never holds nulls.
        if (value == null) {
            params.remove(key)
        } else {
            params[key] = value
        }
    }

    @JvmOverloads
    fun trackEvent(downloadResult: String, code: Int? = null, errMsg: String? = null) {
        // Each event works on a copy, so its result, code and message never carry into later
        // events.
        val data: HashMap<String, Any> = params.clone() as HashMap<String, Any>
        // The result gets a suffix, e.g. "FAIL" is sent as "FAIL_SELF".
        data["download_result"] = "${downloadResult}_SELF"
        code?.let {
            data["code"] = code
        }

        if (!errMsg.isNullOrEmpty()) {
            data["error_message"] = errMsg
        }

        OneTrackAnalyticUtils.trackEvent("download", data)
    }
}
