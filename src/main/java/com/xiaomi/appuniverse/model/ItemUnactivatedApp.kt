/*
 * A list item whose type defaults to -111, holding a recommend group and its group index.
 */
package com.xiaomi.appuniverse.model

class ItemUnactivatedApp @JvmOverloads constructor(type: Int = -111,
                              val recommendGroupInfo: RecommendGroupInfo,
                              val groupIndex: Int = 0) : Item(type)
