/*
 * Holds one cloud-game shortcut request, checks it, fills it from the server response and caches
 * it in preferences under a key per appId. The caller sets the input fields and calls
 * checkInputParams. It then feeds the server JSON to parseResponse and verifies it with
 * checkResponseParams. To persist, toJson must run before save, because save writes only
 * cacheJson. The companion get rebuilds an instance from that cache, and remove deletes it.
 */
package com.xiaomi.appuniverse.util.cloudgameicon

import android.text.TextUtils
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import org.json.JSONObject

/**
 * 云游戏快捷方式信息
 */
data class CloudGameIconInfo(
    var appId: String? = null,
    var gamePackage: String? = null, //包名
    var scene: String? = null, //调用场景
    var fromApp: String? = null, //调用处的包名
    var host: String? = null, //后台给的图标封面
    var gameCloudName: String? = null, //云游戏名称
    var gameCloudIcon: String? = null, //云游戏图标
    var launchChannelId: String? = null, //启动游戏的渠道
    var cacheJson: String? = null
) {
    /**
     * 检查调用参数
     */
    fun checkInputParams(): Boolean {
        // Checks the fields in a fixed order and stops at the first null or blank one, so only
        // that first missing field is logged.
        if (appId.isNullOrBlank()) {
            Log.e(TAG, "appId is null")
            return false
        }
        if (gamePackage.isNullOrBlank()) {
            Log.e(TAG, "pkgName is null")
            return false
        }
        if (scene.isNullOrBlank()) {
            Log.e(TAG, "scene is null")
            return false
        }
        if (fromApp.isNullOrBlank()) {
            Log.e(TAG, "formApp is null")
            return false
        }
        if (launchChannelId.isNullOrBlank()) {
            Log.e(TAG, "launchChannelId is null")
            return false
        }
        return true
    }

    /**
     * 检查服务端返回的参数
     */
    fun checkResponseParams(): Boolean {
        // The values tested here are the ones parseResponse fills: host, and the name and icon
        // from dInfo.
        if (host.isNullOrBlank()) {
            Log.e(TAG, "host is null")
            return false
        }
        if (gameCloudName.isNullOrBlank()) {
            Log.e(TAG, "label is null")
            return false
        }
        if (gameCloudIcon.isNullOrBlank()) {
            Log.e(TAG, "iconUrl is null")
            return false
        }
        return true
    }

    /**
     * 解析服务端返回的参数
     */
    fun parseResponse(jsonObject: JSONObject?) {
        jsonObject ?: return
        // optString gives "" for a missing key, so an empty or absent "host" falls back to
        // "thumbnail".
        host = jsonObject.optString("host")
        if (TextUtils.isEmpty(host)) {
            host = jsonObject.optString("thumbnail")
        }
        val dInfo = jsonObject.optJSONObject("dInfo")
        // When dInfo is absent, gameCloudName and gameCloudIcon keep whatever values they had
        // before.
        if (dInfo != null) {
            gameCloudName = dInfo.optString("gameCloudName")
            gameCloudIcon = dInfo.optString("gameCloudIcon")
        }
    }

    /**
     * 落盘保存, 不转json了
     */
    fun save() {
        // Nothing is stored until toJson has set cacheJson. For example, appId "123" is written
        // under "cloud_game_shortcut_123".
        cacheJson ?: return
        PrefUtils.setString("cloud_game_shortcut_" + appId, cacheJson!!)
    }

    /**
     * 制作json
     */
    fun toJson() {
        // If serialization throws, cacheJson becomes null, so a later save() writes nothing.
        val json: String? = try {
            Moshi.Builder().build().adapter(CloudGameIconInfo::class.java).toJson(this)
        } catch (e: Exception) {
            Log.i(TAG, "toJson exception", e)
            null
        }
        cacheJson = json
    }

    companion object {
        private const val TAG = "CloudGameIconInfo"

        fun get(appId: String?): CloudGameIconInfo? {
            if (appId.isNullOrBlank()) return null
            // The empty default makes a missing key take the same null return as a blank stored
            // value.
            val json = PrefUtils.getString("cloud_game_shortcut_" + appId, "")
            if (json.isNullOrBlank()) return null
            try {
                val info = Moshi.Builder().build().adapter(CloudGameIconInfo::class.java).fromJson(json)
                // The raw text is kept so that save() can write the cached entry back unchanged
                // without serializing again.
                info?.cacheJson = json
                return info
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }
            return null
        }

        fun remove(appId: String?) {
            if (appId.isNullOrBlank()) return
            // Uses the same key scheme as save and get, so it clears exactly the entry that get
            // would read.
            PrefUtils.remove("cloud_game_shortcut_" + appId)
        }
    }
}
