/*
 * Turns the component's "data" JSON string into a HotNewsData through Moshi, keeps it in data and
 * returns it. When the payload sets needFilterHotNews, the hot news list is emptied in place if
 * any of its packages is installed. If "data" is missing or empty, parsing is skipped and the
 * earlier value of data (null by default) is returned.
 */
package com.xiaomi.appuniverse.common.component.hotwords

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.util.TextUtils
import org.json.JSONObject

class VerticalHotNewsComponent(var data: HotNewsData? = null) :
    BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        var dataStr = componentJSONObject.optString("data")
        if (!TextUtils.isEmpty(dataStr)) {
            var jsonAdapter: JsonAdapter<HotNewsData> = moshi.adapter(
                HotNewsData::class.java
            )
            data = jsonAdapter.fromJson(dataStr)

        }

        data?.run {
            // Only an explicit true turns filtering on; a null flag counts as off, and a null or
            // empty list skips the scan.
            if (needFilterHotNews == true && !hotNewsList.isNullOrEmpty()) {
                // Hide the whole list as soon as any of its apps is installed
                var needHiddenHotNews = false
                // The loop does not stop at the first match, so every entry gets an install check.
                hotNewsList?.forEach {
                    if (LocalAppManager.getManager().isInstalled(it.packageName, true)) {
                        needHiddenHotNews = true
                    }
                }
                if (needHiddenHotNews) {
                    hotNewsList?.clear()
                }
            }
        }

        return data
    }
}
