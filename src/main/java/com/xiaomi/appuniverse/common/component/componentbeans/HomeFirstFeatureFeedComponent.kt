/*
 * Parses like its parent, and for ListAppsData results it also initialises each listed app's child
 * data with the callback flag; other results are returned as is.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

/**
 * 描述：首页单列组件，解析后为每个应用初始化子数据
 */
class HomeFirstFeatureFeedComponent : MultiItemListAppsComponent() {

    override fun initComponentData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        val data = super.initComponentData(moshi, componentJSONObject)
        if (data is ListAppsData) {
            data.listApp?.forEach { it.initChildDataBean(true) }
        }
        return data
    }
}
