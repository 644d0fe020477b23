/*
 * Holds the launch parameters for opening a cloud game. parse turns a JSONObject into an instance
 * by serializing it to a string and reading that back with a Moshi adapter, and returns null for a
 * null input.
 */
package com.xiaomi.appuniverse.ui.cloudgame

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.util.Log
import org.json.JSONObject

/**
 * <p>描述：openCloudGame启动参数实例</p>
 */
data class CloudGameLaunchInfo (
    val appId: String? = null,
    var appIconUrl: String? = null,
    val displayName: String? = null,
    var appChannel: String? = null,
    var packageName: String? = null,
    var startType: Int = 1,
    var fromApp: String? = "",
    var launchChannelId: String? = "",
    var scene: String? = ""
) {

    companion object {
        private const val TAG = "CloudGameLaunchInfo"
        /**
         * 将JsonObject类型的云游戏启动信息，解析成json类
         */
        fun parse(jsonObject: JSONObject?): CloudGameLaunchInfo? {
            if (jsonObject == null) {
                return null
            }
            return try {
                val jsonAdapter = Moshi.Builder().build().adapter(CloudGameLaunchInfo::class.java)
                val cloudGameLaunchInfo: CloudGameLaunchInfo? = jsonAdapter.fromJson(jsonObject.toString())
                cloudGameLaunchInfo
            }catch (e: Exception) {
                // Any parsing failure is logged and swallowed, so callers get null both for
                // missing input and for malformed JSON.
                Log.e(TAG, "", e)
                null
            }
        }
    }
}
