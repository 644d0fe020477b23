/*
 * Adopts the supplied bean as it is and keeps it as a TodayTopFeatured in data.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class TodayRecommendComponent(var data: TodayTopFeatured? = null) : Three2TwoComponent() {

    override fun getComponentDataBean(
        componentData: IDataInterface,
        componentBean: BaseNativeBean
    ): BaseNativeBean? {
        // This cast throws ClassCastException for any other bean type.
        data = componentBean as TodayTopFeatured
        return componentBean
    }
}
