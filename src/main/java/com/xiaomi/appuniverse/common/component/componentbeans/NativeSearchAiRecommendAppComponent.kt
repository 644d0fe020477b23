/*
 * A multi-item list component for search recommendations that runs each parsed item's child setup
 * with callbacks enabled.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import org.json.JSONObject

@KeepName
@JsonClass(generateAdapter = false)
class NativeSearchAiRecommendAppComponent : MultiItemListAppsComponent() {

    override fun initComponentData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        // Child setup runs only on ListAppsData results with a non-null list. Anything else passes
        // through.
        return super.initComponentData(moshi, componentJSONObject).also {
            (it as? ListAppsData)?.listApp?.forEach { ain ->
                ain.initChildDataBean(true)
            }
        }
    }

}
