/*
 * Parses the same way as the multi-item list component, then initializes every app in the list
 * with shouldSetCallback true.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

class TodayNewsRankComponent : MultiItemListAppsComponent() {

    override fun initComponentData(
        moshi: Moshi,
        componentJSONObject: JSONObject
    ): BaseNativeBean? {
        val listAppsData = super.initComponentData(moshi, componentJSONObject)
        // Beans of other types, or a null list, come back unchanged with no child initialization.
        if (listAppsData is ListAppsData) {
            listAppsData.listApp?.forEach {
                it.initChildDataBean(true)
            }
        }
        return listAppsData
    }
}
