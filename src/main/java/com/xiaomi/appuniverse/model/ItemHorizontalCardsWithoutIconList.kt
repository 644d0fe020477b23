/*
 * Same group payload as the horizontal cards entry, defaulting to
 * TYPE_UN_ACTIVE_APP_HORIZONTAL_NO_ICON.
 */
package com.xiaomi.appuniverse.model

class ItemHorizontalCardsWithoutIconList @JvmOverloads constructor(
    type: Int = TYPE_UN_ACTIVE_APP_HORIZONTAL_NO_ICON,
    val recommendGroupInfo: RecommendGroupInfo,
    val groupIndex: Int = 0
) : Item(type)
