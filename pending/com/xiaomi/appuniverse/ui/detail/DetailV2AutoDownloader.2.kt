package com.xiaomi.appuniverse.ui.detail

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV2
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import org.json.JSONObject

/**
 * Converts the V2 bean to JSON with Moshi so the existing DataParser can build an AppInfo. Returns
 * null when parsing yields none.
 */
fun AppInfoV2.convertToAppInfo(): AppInfo? {
    val json = Moshi.Builder().build().adapter(AppInfoV2::class.java).toJson(this)
    val jsonObject = JSONObject(json)
    var appInfo = DataParser.parseAppInfo(jsonObject, null)
    if (appInfo != null) {
        val iconStamp = jsonObject.optString("iconStamp")
        // A non-empty iconStamp takes precedence over the plain icon field.
        appInfo.iconUrl = if (TextUtils.isEmpty(iconStamp)) jsonObject.optString("icon") else iconStamp
        // The instance returned by cacheOrUpdate is what the caller receives.
        appInfo = AppInfo.cacheOrUpdate(appInfo)
        Log.d("DetailV2AutoDownloader", "openLinkGrantCode: ${appInfo.openLinkGrantCode}")
    }
    return appInfo
}
