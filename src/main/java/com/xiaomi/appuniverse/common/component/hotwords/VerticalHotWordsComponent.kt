/*
 * Deserializes the component's "data" JSON string into a HotWordsData with Moshi, stores it in
 * data and returns it as the component's bean.
 */
package com.xiaomi.appuniverse.common.component.hotwords

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.util.TextUtils
import org.json.JSONObject

open class VerticalHotWordsComponent(var data: HotWordsData? = null) :
    BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        var dataStr = componentJSONObject.optString("data")
        // A missing or empty field skips parsing, so whatever data already held (null by default)
        // is returned.
        if (!TextUtils.isEmpty(dataStr)) {
            var jsonAdapter: JsonAdapter<HotWordsData> = moshi.adapter(
                HotWordsData::class.java
            )
            // Moshi returns null for a JSON null literal, and that null replaces any earlier data.
            data = jsonAdapter.fromJson(dataStr)
        }

        return data
    }
}
