/*
 * Base for components whose bean is handed over already built instead of parsed from JSON, so both
 * JSON entry points return null. initThree2TwoComponentBean lets the subclass choose the bean,
 * stamps it with this component's type, then initializes the source data's children.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

abstract class Three2TwoComponent : BaseNativeComponent() {

    abstract fun getComponentDataBean(
        componentData: IDataInterface,
        componentBean: BaseNativeBean
    ): BaseNativeBean?

    open fun initThree2TwoComponentBean(
        componentData: IDataInterface,
        componentBean: BaseNativeBean
    ) {
        dataBean = getComponentDataBean(componentData, componentBean)
        // If the subclass returns null, type stamping is skipped, but the children are still
        // initialized.
        dataBean?.initComponentType(componentType)
        componentData.initChildDataBean(false)
    }

    // Beans are supplied through initThree2TwoComponentBean, not parsed from JSON
    final override fun initComponentData(
        moshi: Moshi,
        componentJSONObject: JSONObject
    ): BaseNativeBean? {
        return null
    }

    final override fun parseData(
        moshi: Moshi,
        componentJSONObject: JSONObject
    ): BaseNativeBean? {
        return null
    }
}
