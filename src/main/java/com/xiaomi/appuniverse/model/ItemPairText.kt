/*
 * Two-string entry holding fText and sText, typed TYPE_HEADER unless another type is passed.
 */
package com.xiaomi.appuniverse.model

class ItemPairText @JvmOverloads constructor(
    type: Int = TYPE_HEADER,
    val fText: String,
    val sText: String
) : Item(type)
