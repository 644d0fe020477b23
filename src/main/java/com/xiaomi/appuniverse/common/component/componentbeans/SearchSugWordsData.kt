/*
 * Wraps the suggestion word list and wires each word to this container for callbacks, tracking and
 * position.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass
import com.xiaomi.appuniverse.model.RefInfo

@JsonClass(generateAdapter = false)
data class SearchSugWordsData(
    var suggestionList: List<SearchSugWords>? = null
) : BaseNativeData("query") {
    override fun checkValid(): Boolean {
        // A null list and an empty list are both invalid.
        return suggestionList?.isNotEmpty() ?: false
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        // Positions are zero-based in list order, so the third word gets 2.
        suggestionList?.forEachIndexed { itemIndex, item ->
            item.setNativeDataCallbackForOneTrack(this)
            // The same object serves as both callback targets.
            item.setNativeDataCallback(this)
            item.initItemPosition(itemIndex)
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
    }
}
