/*
 * Builds and sends analytics events for cloud-game entry points through OneTrackAnalyticUtils.
 * Most methods start from the params map that createOneTrackParams derives from a RefInfo, add
 * item fields and send one named event. They do nothing when either the RefInfo or the derived map
 * is null. initRefInfo creates such a RefInfo for a cloud-game icon, and trackIconClick instead
 * builds its map directly from a JSONObject inside a coroutine.
 */
package com.xiaomi.appuniverse.ui.cloudgame

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.cloudgameicon.CloudGameIconInfo
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class CloudGameTrackUtil {

    companion object {

        /**
         * 待open云游戏曝光事件
         */
        fun trackExpose(itemType: String?, itemName: String?, refInfo: RefInfo?) {
            // The expose and click methods differ only in the event name. A null or empty itemType
            // or itemName is left out rather than sent as a blank value.
            if (refInfo == null) {
                return
            }
            val oneTrackParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
            if (oneTrackParams != null) {
                if (!itemType.isNullOrEmpty()) {
                    oneTrackParams["item_type"] = itemType
                }
                if (!itemName.isNullOrEmpty()) {
                    oneTrackParams["item_name"] = itemName
                }
                OneTrackAnalyticUtils.trackEvent("expose", oneTrackParams)
            }
        }

        /**
         * 待open云游戏点击事件
         */
        fun trackClick(itemType: String?, itemName: String?, refInfo: RefInfo?) {
            if (refInfo == null) {
                return
            }
            val oneTrackParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
            if (oneTrackParams != null) {
                if (!itemType.isNullOrEmpty()) {
                    oneTrackParams["item_type"] = itemType
                }
                if (!itemName.isNullOrEmpty()) {
                    oneTrackParams["item_name"] = itemName
                }
                OneTrackAnalyticUtils.trackEvent("click", oneTrackParams)
            }
        }

        /**
         * 新版云游戏点击事件
         */
        fun trackCloudGameIcon(itemName: String, refInfo: RefInfo?) {
            if (refInfo == null) {
                return
            }
            // Unlike trackClick, itemName is written without a check and no item_type is added
            // here, so any item_type has to come from the RefInfo's own params.
            val oneTrackParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
            if (oneTrackParams != null) {
                oneTrackParams["item_name"] = itemName
                OneTrackAnalyticUtils.trackEvent("click", oneTrackParams)
            }
        }

        /**
         * 请求数据埋点
         */
        fun trackRequest(itemName: String, result: String?, failReason: String?, refInfo: RefInfo?) {
            if (refInfo == null) {
                return
            }
            val oneTrackParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
            if (oneTrackParams != null) {
                oneTrackParams["request_type"] = "cloud_game_icon_delievery"
                oneTrackParams["item_name"] = itemName
                // result and failReason are added only when non-null, so an empty string is still
                // sent while null omits the key.
                if (result != null) {
                    oneTrackParams["request_result"] = result
                }
                if (failReason != null) {
                    oneTrackParams["request_fail_reason"] = failReason
                }
                OneTrackAnalyticUtils.trackEvent("request", oneTrackParams)
            }
        }

        /**
         * 生成云游戏图标的RefInfo
         */
        fun initRefInfo(cloudGameIconInfo: CloudGameIconInfo, callingPackage: String): RefInfo {
            // The one derived ref is stored as ref, sub_ref and launch_ref, and the RefInfo gets
            // position -1. For example, an unmatched caller with scene cloud_game_play yields
            // cloud_game_icon_cloud_play for all three keys.
            val sceneRef = getCloudGameInfoRef(callingPackage, cloudGameIconInfo.scene)
            val refInfo = RefInfo(sceneRef, -1)
            // A NonNullMap wrapping a fresh HashMap collects every field, then the whole map is
            // added to the RefInfo's local params in one call.
            val params = NonNullMap<String, Any?>(HashMap())
            params["ref"] = sceneRef
            params["sub_ref"] = sceneRef
            params["launch_ref"] = sceneRef
            params["launch_source_package"] = callingPackage
            params["package_name"] = cloudGameIconInfo.gamePackage
            params["item_type"] = "cloud_game"
            params["apk_channel"] = cloudGameIconInfo.launchChannelId
            refInfo.addLocalOneTrackParams(params)
            return refInfo
        }

        /**
         * 上报云游戏图标点击
         */
        fun trackIconClick(ref: String, canOpen: Boolean, jsonObject: JSONObject?) {
            // The event is sent asynchronously on GlobalScope, so the caller returns at once. A
            // null jsonObject sends nothing.
            GlobalScope.launch {
                jsonObject?.apply {
                    // optString returns an empty string for a missing key, so absent fields are
                    // sent as empty values rather than omitted.
                    val gamePackage = optString("gamePackage")
                    val channelId = optString("launchChannelId")
                    val gameCloudName = optString("gameCloudName")
                    val params = HashMap<String, Any>()
                    params["ref"] = ref
                    params["launch_ref"] = ref
                    params["item_type"] = "cloud_game"
                    params["apk_channel"] = channelId
                    params["package_name"] = gamePackage
                    params["item_name"] = gameCloudName
                    params["button_word"] = if (canOpen) {
                        "open"
                    } else {
                        "install"
                    }
                    OneTrackAnalyticUtils.trackEvent("click", params)
                }
            }
        }

        /**
         * 根据调用方包名和场景获取ref
         */
        private fun getCloudGameInfoRef(callingPackage: String, scene: String?): String {
            // The caller package takes priority over the scene. A matched package returns at once,
            // and the scene is never read.
            var sceneRef = when (callingPackage) {
                "com.xiaomi.gamecenter" -> {
                    "cloud_game_icon_gamecenter"
                }
                "com.cloudgame.plugin.mi" -> {
                    "cloud_game_icon_game_inside"
                }
                else -> ""
            }
            if (!TextUtils.isEmpty(sceneRef)) {
                return sceneRef
            }
            // An unmatched package combined with a null, empty or unknown scene falls through to
            // an empty string, which is then used as the ref.
            if (!scene.isNullOrEmpty()) {
                sceneRef = when (scene) {
                    "cloud_game_play_and_download" -> {
                        "cloud_game_icon_download"
                    }
                    "cloud_game_play" -> {
                        "cloud_game_icon_cloud_play"
                    }
                    "gameNewSubscribe" -> {
                        "cloud_game_icon_subscribe_install_fail"
                    }
                    "cloud_game_play_and_update" -> {
                        "cloud_game_icon_update"
                    }
                    else -> ""
                }
            }
            return sceneRef
        }
    }
}
