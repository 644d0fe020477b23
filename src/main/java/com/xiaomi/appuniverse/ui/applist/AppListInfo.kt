/*
 * Holds one listed app's JSON data along with the page context it was shown in, and builds the
 * analytics payloads for its click and view events. appInfo reparses the JSON on every read. Each
 * read of refInfo writes refs and pos into the shared params map, so analyticParams, which reads
 * refInfo before copying params, always carries layoutType, refs and pos.
 */
package com.xiaomi.appuniverse.ui.applist

import com.google.gson.Gson
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppJsonInfo
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.NonNullMap

import java.util.HashMap

import org.json.JSONObject

/**
 * 为了记录每一个AppItem的埋点信息（appItem显示在recyclerView中）
 */
class AppListInfo(private val ctx: UIContext<*>, val appJsonInfo: AppJsonInfo,
                  private val refs: String, layoutType: Int, private val prePos: String,
                  private val index: Int // appItem的索引，比如在recyclerView中排行第一,则index=0
) {
    private val gson: Gson
    private val params: NonNullMap<String, Any> = NonNullMap(HashMap())

    private val analyticParams: AnalyticParams
        get() {
            return AnalyticParams.commonParams()
                    .add("appId", appInfo?.appId)
                    .add("pn", appInfo?.packageName)
                    .add("pos", refInfo.ref)
                    .add("ad", appInfo?.ads)
                    .add("ex", appInfo?.ext)
                    .addAll(params)
                    .add("sourcePackage", ctx.sourcePackage)
                    .add("pageRef", ctx.pageRef)
                    .add("pageTag", ctx.pageTag)
        }

    val appInfo: AppInfo?
        get() = DataParser.getApp(JSONObject(gson.toJson(appJsonInfo)), null)

    val refInfo: RefInfo
        get() {
            params["refs"] = refs
            // A prePos of "3" and an index of 0 give "3_0". An empty prePos gives "_0".
            params["pos"] = "${prePos}_${index}"
            return RefInfo(refs, index.toLong()).addMultiParams(params)
        }

    fun trackClick() {
        AnalyticsUtils.trackEvent("CLICK", refInfo.ref, analyticParams)
    }

    fun trackExposure() {
        AnalyticsUtils.trackEvent("VIEW", refInfo.ref, analyticParams)
    }

    init {
        gson = Gson()
        params.put("layoutType", layoutType)
    }
}
