/*
 * Holds one tool entry for an app-tools list and counts it as valid only when its link is
 * non-empty. It also builds the reference info used for reporting and tracking from its parameters
 * and name.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.TextUtils

data class MineAppToolsBean(
    var appType: Boolean? = null,
    var reportParams: Map<String, String>? = null,
    var traceParams: Map<String, String>? = null,
    var name: String? = null,
    var icon: String? = null,
    var resId: String? = null,
    var id: String? = null,
    var position: Int? = null,
    var rId: Long? = null,
    var toolId: Int? = 0,
    var link: String? = null,
    var linkTitle: String? = null,
    var actionType: String? = null
) :BaseNativeBean("function"){
    /**
     * Filled from the containing card's host when empty. Serializers that honor the JVM transient
     * flag skip this field.
     */
    @Transient
    var host: String? = null
    override fun checkValid(): Boolean {
        return !TextUtils.isEmpty(link)
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        val refInfo = RefInfo(ref, refPosition)
        refInfo.addReportParams(reportParams)
        // A non-null name is recorded as an extension parameter on this bean and as the item_name
        // tracking parameter on the returned RefInfo.
        name?.let { addExtParam("appToolsName", it) }
        name?.let { refInfo.addLocalOneTrackParams("item_name", it) }
        refInfo.addLocalOneTrackParams(traceParams)
        return refInfo
    }
}
