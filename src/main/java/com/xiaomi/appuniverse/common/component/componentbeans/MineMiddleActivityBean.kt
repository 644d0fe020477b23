/*
 * Holds one menu entry, built on BaseNativeBean with the fixed type "banner", and builds the
 * tracking info for that entry when it is referenced.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.TextUtils

data class MineMiddleActivityBean(
    var appType: Boolean? = null,
    var reportParams: Map<String, String>? = null,
    var traceParams: Map<String, String>? = null,
    var name: String? = null,
    var icon: String? = null,
    var id: String? = null,
    var position: Int? = null,
    var rId: Long? = null,
    var toolId :Int? =0,
    var link :String?=null,
    var linkTitle :String?=null,
    var actionType:String?=null,
) : BaseNativeBean("banner") {
    /**
     * Because it is declared outside the constructor, host is left out of equals, copy and
     * toString; MineMiddleActivityData fills it in.
     */
    @Transient
    var host: String? =  null

    /**
     * Only the link decides validity; name and icon may be empty.
     */
    override fun checkValid(): Boolean = !TextUtils.isEmpty(link)

    /**
     * Params are added in a fixed order: reportParams, then name as item_name if present, then
     * traceParams.
     */
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        val refInfo = RefInfo(ref, refPosition)
        refInfo.addReportParams(reportParams)
        name?.let {
            refInfo.addLocalOneTrackParams("item_name", it)
        }
        refInfo.addLocalOneTrackParams(traceParams)
        return refInfo
    }
}
