/*
 * Models one hot-word suggestion in a query component. Layout sizes such as widths, padding and
 * row are held as plain fields, and tracking data is built from the word, ad extra and cpt flag.
 * The item counts as valid only when its word is non-empty.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.graphics.Rect

import com.xiaomi.appuniverse.model.RefInfo

import java.util.HashMap

data class HotWordsItemData(
    var canBeFilted: Boolean? = null,
    var command: Boolean? = null,
    var link: String? = null,
    var linkTitle: String? = null,
    var cpt: Boolean? = null,
    val ads: Int? = null,
    var ext: String? = null,
    var external: Boolean? = null,
    var packageName: String? = null,
    var queryType: String? = null,
    var word: String? = null,
    var wordTag: String? = null,
    var wordTagColor: String? = null,
    var wordPosition: Int? = null,
) : BaseNativeBean("query") {

    /**
     * Marks the backing field transient, so serializers that honour that flag skip this rectangle.
     */
    @Transient
    var localCoordinate: Rect? = null

    var itemWidth: Int? = null

    var padding: Int? = null

    var wordWidth: Int? = null

    var wordTagWidth: Int? = null

    var linesNum: Int? = null

    fun isWordTagValid() = !wordTag.isNullOrEmpty()

    override fun checkValid(): Boolean {
        var ret = true
        if (word.isNullOrEmpty()) {
            ret = false
        }
        return ret
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addAdEx(ext).addKeyword(word).addLocalOneTrackParams(HashMap<String, Any?>().apply {
            put("item_name", word)
            // 100 only when cpt is true; false or null give 101.
            put("rec_type", if (cpt == true) 100 else 101)
        })
    }
}
