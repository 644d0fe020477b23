/*
 * Builds an AppDetailV3 for a detail screen from an Intent, either by parsing a cached JSON item
 * or by taking a ready parcelled object. generateAppDetailV3 parses the app part and the detail
 * part separately and copies developer, header-card and security data from the detail part onto
 * the app object. It then gathers the deep link, report parameters, icon and thumbnail from the
 * cache JSON. A null parse result or a null UI config gives null.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.content.Intent
import android.net.Uri
import com.xiaomi.appuniverse.common.image.Image
import com.xiaomi.appuniverse.ui.detail.DetailV2Analytics
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import org.json.JSONObject

const val TAG = "NativeV3AppDetail"

fun createFromIntent(intent: Intent): AppDetailV3? {
    try {
        // The cached JSON string comes first, and the parcelable extra is checked only when there
        // is no cacheItem string.
        val cacheItemStr = intent.getStringExtra("cacheItem")
        if (cacheItemStr != null) {
            val cacheItem = JSONObject(cacheItemStr)
            val appInfoV3Str = cacheItem.getString("initialParams")
            return generateAppDetailV3(appInfoV3Str, cacheItem)
        }
        val appDetail = intent.getParcelableExtra<AppDetailV3>("app_detail")
        if (appDetail != null) {
            return appDetail
        }
    } catch (e: Exception) {
        Log.e(TAG, e.message, e)
    }
    return null
}

fun generateAppDetailV3(appInfoV3JsonStr: String, cacheItemJson: JSONObject, isFromCache: Boolean? = false): AppDetailV3? {
    val appInfoV3 = JSONParser.get().fromJSONUnsafe(appInfoV3JsonStr, AppInfoV3::class.java)
    if (appInfoV3 != null) {
        val detailInfo = JSONParser.get().fromJSONUnsafe(cacheItemJson.getString("detailInfo"), DetailInfo::class.java)
        if (detailInfo != null) {
            // When isFromCache is true, the parsed uiConfig is ignored and a fixed popupMiniCard
            // config with value 4 is used instead.
            val detailUiConfig =
                if (isFromCache == true) UiConfig("popupMiniCard", 4) else detailInfo.uiConfig

            if (detailUiConfig != null) {
                appInfoV3.developerInfo = detailInfo.developerInfo
                appInfoV3.headerCardInfos = detailInfo.headerCardInfos
                appInfoV3.securityInfo = detailInfo.securityInfo
                appInfoV3.appInfo = appInfoV3.convertToAppInfo()
                val deepLink = cacheItemJson.optString(DetailV2Analytics.PARAMS_DEEPLINK)
                var reportParams: HashMap<String, String>? = null
                // Each entry of the report object is copied as a string; reportParams stays null
                // when the object is absent or has no keys.
                cacheItemJson.optJSONObject(DetailV2Analytics.PARAMS_REPORT)?.let { reportParamJo ->
                    val keys: Iterator<*> = reportParamJo.keys()
                    while (keys.hasNext()) {
                        val key = keys.next() as String
                        if (reportParams == null) {
                            reportParams = HashMap()
                        }
                        reportParams!![key] = reportParamJo.getString(key)
                    }
                }
                var iconUrl: String?
                if (cacheItemJson.has("icon")) {
                    iconUrl = cacheItemJson.getString("icon")
                } else {
                    val icon = Image.get(appInfoV3.icon)
                    iconUrl = icon.url
                }
                var relatedDomain = ""
                var thumbnailUrl = cacheItemJson.optString("thumbnail")
                if (TextUtils.isEmpty(thumbnailUrl)) {
                    try {
                        val imgUri = Uri.parse(iconUrl)
                        // relatedDomain is the icon's scheme and host joined by ://, and the
                        // thumbnail appends /thumbnail to it; relatedDomain stays empty when a
                        // thumbnail is supplied.
                        relatedDomain = imgUri.scheme?.let { scheme -> "$scheme://${imgUri.host}" }.toString()
                        thumbnailUrl = "$relatedDomain/thumbnail"
                    } catch (e: Exception) {
                        Log.d(TAG, e.message, e)
                    }
                }
                return AppDetailV3(appInfoV3, ArrayList(), null, null,
                    detailUiConfig, null, null, deepLink, reportParams, thumbnailUrl,
                    relatedDomain, true, null, true, hasGoldLabel = detailInfo.hasGoldLabel, hasAppTags = detailInfo.hasAppTags)
            }
        } else {
            Log.d(TAG, "generateAppDetailV3 failed because detailInfo is null")
        }
    } else {
        Log.d(TAG, "generateAppDetailV3 failed because appInfoV3 is null")
    }
    return null
}
