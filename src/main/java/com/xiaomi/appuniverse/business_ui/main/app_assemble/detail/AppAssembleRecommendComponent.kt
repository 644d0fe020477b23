/*
 * Wraps an AppInfoNative bean that was parsed elsewhere. parseData ignores the Moshi instance and
 * the JSON and returns that bean, or null when the component was built without one.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import org.json.JSONObject

class AppAssembleRecommendComponent(val data: AppInfoNative? = null) : BaseNativeComponent(data) {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        return data
    }

}
