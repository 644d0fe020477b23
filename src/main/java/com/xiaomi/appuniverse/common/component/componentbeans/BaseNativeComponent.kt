/*
 * Turns component JSON into a data bean. initComponentData calls the subclass's parseData, stores
 * the result, and tags it with this component's type. A BaseNativeData result is also asked to
 * build its child beans.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.base.BaseNativeMapping

import org.json.JSONObject

abstract class BaseNativeComponent(@Transient var dataBean: BaseNativeBean? = null) {

    var mComponentType: String? = null
    open var componentType: String
        get() {
            // Falls back to a BaseNativeMapping lookup by runtime class, and the !! throws when no
            // mapping exists.
            return mComponentType ?: BaseNativeMapping.getComponentType(this::class.java)!!
        }
        set(value) {
            this.mComponentType = value
        }

    open fun initComponentData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        dataBean = parseData(moshi, componentJSONObject)
        dataBean?.run {
            this.initComponentType(this@BaseNativeComponent.componentType)
            if (this is BaseNativeData) {
                this.initChildDataBean()
            }
        }
        return dataBean
    }

    abstract fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean?

    open fun needUpdateUI(other: BaseNativeComponent): Boolean {
        // By default a UI refresh is always requested, and subclasses may compare against other
        // instead.
        return true
    }

}
