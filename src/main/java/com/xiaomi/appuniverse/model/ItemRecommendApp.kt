/*
 * Recommended-app entry; the caller must supply both the group and item indexes, since neither has
 * a default.
 */
package com.xiaomi.appuniverse.model

class ItemRecommendApp @JvmOverloads constructor(
    type: Int = TYPE_RECOMMEND_APP,
    val recommendAppInfo: RecommendAppInfo,
    val groupIndex: Int,
    val itemIndex: Int
) :Item(type)
