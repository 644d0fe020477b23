/*
 * Holds the components loaded for one reverse-ad id, along with paging state and a cache flag.
 */
package com.xiaomi.appuniverse.reverse_ad.data

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent

class ReverseAdData(reverseAdId: String, componentList: List<BaseNativeComponent>?) {

    var reverseAdId: String = ""
    var componentList: List<BaseNativeComponent>? = null
    var hasMore = false
    var requestPage = 0
    /**
     * cache starts true, and nothing in this class changes it.
     */
    var cache = true

    init {
        this.reverseAdId = reverseAdId
        this.componentList = componentList
    }
}
