/*
 * A list item whose type defaults to -120, holding a recommend group and its group index.
 */
package com.xiaomi.appuniverse.model

class ItemRichMediaWithCommentList @JvmOverloads constructor(
    type: Int = -120,
    val recommendGroupInfo: RecommendGroupInfo,
    val groupIndex: Int = 0
) : Item(type)
