/*
 * A multi-item list component. After the parent parses the JSON, it prepares each listed item's
 * child data with callbacks enabled.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import org.json.JSONObject

@KeepName
@JsonClass(generateAdapter = false)
class NativeCollectionAppComponent : MultiItemListAppsComponent() {

    override fun initComponentData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        // A result that is not ListAppsData, or one with a null listApp, is returned untouched.
        return super.initComponentData(moshi, componentJSONObject).also {
            (it as? ListAppsData)?.listApp?.forEach { ain ->
                ain.initChildDataBean(true)
            }
        }
    }

}
