/*
 * Keeps the support market bean the parent hands over and returns it unchanged.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
class SearchSupportMarketComponent(
    var data: SearchSupportMarketData? = null
) : Three2TwoComponent() {
    override fun getComponentDataBean(
        componentData: IDataInterface,
        componentBean: BaseNativeBean
    ): BaseNativeBean? {
        // Throws ClassCastException when the bean is of another type.
        data = componentBean as SearchSupportMarketData
        return componentBean
    }
}
