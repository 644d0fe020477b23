/*
 * Describes one car model entry in a car recommendation list. Its validity check decides whether
 * the entry can be shown, its price check decides whether a price range is usable, and its ref
 * info carries the series name and monitor URLs for tracking.
 */
package com.xiaomi.appuniverse.common.component.car_explore

import com.google.gson.annotations.SerializedName
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.model.RefInfo

/**
 * 车型数据
 */
data class CarExploreBean(
    var host: String? = null,
    var icon: String? = null,
    var seriesName: String? = null,
    var minPrice: String? = null,
    var maxPrice: String? = null,
    var sales: String? = null,
    var consultPriceLink: String? = null,
    var itemDetailLink: String? = null,
    var tags: List<String>? = null,
    val viewMonitorUrl: List<String>? = null,
    val clickMonitorUrl: List<String>? = null
) : BaseNativeBean("commodity") {

    /**
     * Gson maps the JSON key "external" to this field. It defaults to true when that key is
     * absent.
     */
    @SerializedName("external")
    var mExternal = true

    /**
     * 检查数据合法性
     */
    override fun checkValid(): Boolean {
        // Validity needs all five of seriesName, icon, sales, consultPriceLink and itemDetailLink
        // to be non-null and non-empty. Prices and tags are not checked here.
        return !(seriesName.isNullOrEmpty() || icon.isNullOrEmpty() || sales.isNullOrEmpty() ||
            consultPriceLink.isNullOrEmpty() || itemDetailLink.isNullOrEmpty())

    }

    fun isPriceValid() : Boolean {
        // A missing or unparsable price counts as 0.0. For example, "abc" becomes 0.0 and fails
        // the check below.
        val min = minPrice?.toDoubleOrNull() ?: 0.0
        val max = maxPrice?.toDoubleOrNull() ?: 0.0
        // A min of "100" and a max of "200" passes. Equal values, or a min of 0, fail.
        return min > 0 && max > min
    }

    override fun initRefInfo(ref: String, refPosition: Long) = RefInfo(ref, refPosition)
        .addLocalOneTrackParams("item_name", seriesName)
        .addViewMonitorUrl(viewMonitorUrl)
        .addClickMonitorUrl(clickMonitorUrl)
}
