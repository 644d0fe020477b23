/*
 * Horizontal-cards entry holding a recommend group and its index, which defaults to zero.
 */
package com.xiaomi.appuniverse.model

class ItemHorizontalCards @JvmOverloads constructor(
    type: Int = TYPE_HORIZONTAL_CARDS,
    val recommendGroupInfo: RecommendGroupInfo,
    val groupIndex: Int = 0
) : Item(type)
