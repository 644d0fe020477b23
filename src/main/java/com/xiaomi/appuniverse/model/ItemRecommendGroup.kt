/*
 * Recommend-group entry holding the group info and its index, typed TYPE_RECOMMEND_GROUP by
 * default.
 */
package com.xiaomi.appuniverse.model

class ItemRecommendGroup @JvmOverloads constructor(
    type: Int = Item.TYPE_RECOMMEND_GROUP,
    val recommendGroupInfo: RecommendGroupInfo,
    val groupIndex: Int = 0
) : Item(type)
