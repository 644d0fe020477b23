/*
 * Describes one tile of the search result top area, built with the type tag "button" and creating
 * its own RefInfo from the given ref and position.
 */
package com.xiaomi.appuniverse.common.component.search_result_top_area

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.model.RefInfo

data class SearchResultTopAreaBean(
    var host: String? = null,
    var bgImg: String? = null,
    var icon: String? = null,
    var title: String? = null,
    var subTitle: String? = null,
    var deepLink: String? = null,
    var link: String? = null
) : BaseNativeBean("button") {

    /**
     * A tile is valid only when both bgImg and deepLink are non-empty, since the item view loads
     * bgImg and the click path jumps with deepLink.
     */
    override fun checkValid(): Boolean {
        return !bgImg.isNullOrEmpty() && !deepLink.isNullOrEmpty()
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
    }
}
