/*
 * Adapts one AppJsonInfo entry of a today card into the app info, ref info and analytics
 * parameters the list views use. Every property is a getter, so each read builds a fresh object.
 * refInfo also writes the card's ref, position and ids into the shared params map. analyticParams
 * reads refInfo before addAll(params), so that map is filled before it is copied into click and
 * view events.
 */
package com.xiaomi.appuniverse.ui.today.beans

import com.google.gson.Gson
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppJsonInfo
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.NonNullMap
import org.json.JSONObject
import java.util.HashMap

class TodayAppData(private val ctx: UIContext<*>, private val appJsonInfo: AppJsonInfo, private val ref: String,
                   private val todayDataBean: TodayDataBean, private val index: Int) {
    private val gson = Gson()
    private val params = NonNullMap<String, Any>(HashMap())

    val refInfo: RefInfo
        get() {
            // Rewrites the same four keys on each read, so params holds the latest bean values and
            // does not grow.
            params.put("refs", ref)
            params.put("pos", todayDataBean.getDataPos())
            params.put("rId", todayDataBean.getRId())
            params.put("sid", todayDataBean.getsId())
            return RefInfo(ref, index.toLong()).addMultiParams(params)
        }

    val appInfo: AppInfo?
        get() {
            // Serializes the bean to JSON with Gson and parses it again, producing a new AppInfo
            // on every access.
            return DataParser.getApp(JSONObject(gson.toJson(appJsonInfo)), null)
        }

    private val analyticParams: AnalyticParams
        get() {
            return AnalyticParams.commonParams()
                .add("appId", appInfo?.appId)
                .add("pn", appInfo?.packageName)
                .add("pos", refInfo.getRef())
                .add("ad", appInfo?.ads)
                .add("ex", appInfo?.ext)
                .addAll(params)
                .add("sourcePackage", ctx.getSourcePackage())
                .add("pageRef", ctx.getPageRef())
                .add("pageTag", ctx.getPageTag())
                .addExt("mediaType", todayDataBean.getMediaType())
                .addExt("id", todayDataBean.getId())
                .addExt("subjectId", todayDataBean.getSubjectId())
        }

    fun trackClick() {
        // Click and exposure send the same parameters and differ only in event name.
        AnalyticsUtils.trackEvent("CLICK", refInfo.getRef(), analyticParams)
    }

    fun trackExposure() {
        AnalyticsUtils.trackEvent("VIEW", refInfo.getRef(), analyticParams)
    }
}
