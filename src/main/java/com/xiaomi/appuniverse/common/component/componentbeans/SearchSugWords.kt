/*
 * Models one suggested query word, kept as valid only when its word is non-empty, and reports that
 * word both as the ref keyword and as the item_name tracking parameter.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass
import com.xiaomi.appuniverse.model.RefInfo

@JsonClass(generateAdapter = false)
data class SearchSugWords(
    var canBeFilted: Boolean? = null,
    var command: Boolean? = null,
    var cpt: Boolean? = null,
    var external: Boolean? = null,
    var word: String? = null,
    var icon: String? = null,
    var link: String? = null,
    var linkTitle: String? = null
) : BaseNativeBean("query") {
    /**
     * Declared in the body, so copy and equality leave it out.
     */
    var iconUrl: String? = null
    override fun checkValid(): Boolean {
        return word.isNullOrEmpty().not()
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        // A null word still builds a RefInfo.
        return RefInfo(ref, refPosition).addKeyword(word).addLocalOneTrackParams("item_name", word)
    }
}
