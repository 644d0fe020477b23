/*
 * Models one hot-search entry of type query. An entry counts as valid only when its display text
 * is non-empty, and that text is also used as the keyword and item name in its tracking info.
 */
package com.xiaomi.appuniverse.common.component.hotwords

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.model.RefInfo

data class HotNewsBean(
    var hotMark: Boolean? = false,
    var packageName: String? = null,
    var briefShow: String? = null,
    var appName: String? = null,
    var appId: String? = null,
    var desc: String? = null,
    var link: String? = null
) : BaseNativeBean("query") {

    override fun checkValid(): Boolean = !briefShow.isNullOrEmpty()

    override fun initRefInfo(
        ref: String,
        refPosition: Long
    ): RefInfo = RefInfo(ref, refPosition).addKeyword(briefShow).addLocalOneTrackParams(
        HashMap<String, Any?>().apply {
            put("item_name", briefShow)
            put("package_name", packageName)
            // Fixed tag that marks these items as the vertical hot news layout.
            put("show_type", "verticalHotNews")
        }
    )
}
