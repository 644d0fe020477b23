/*
 * Holds a query-type native bean whose app list and child reference map are set after parsing, and
 * whose position key is fixed to the component type at index zero.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo

@JsonClass(generateAdapter = false)
data class NativeAppsUpdateData(
    val hasMore: Boolean? = null, val host: String? = null, val position: Int? = null,
    val thumbnail: String? = null, val uid: String? = null,
) : BaseNativeData("query") {

    var listAppInfo: ArrayList<AppInfo>? = null

    @Transient
    var childRefInfoMap: Map<String, RefInfo>? = null

    /**
     * The getter ignores any stored value, so a componentType of "x" always reads "x_0". The
     * setter only forwards to the parent.
     */
    override var pos: String
        get() = "${componentType}_0"
        set(value) { super.pos = value }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId)
            .addLocalOneTrackParams("item_type", "query")
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {

    }

    override fun checkValid(): Boolean {
        return true
    }
}
