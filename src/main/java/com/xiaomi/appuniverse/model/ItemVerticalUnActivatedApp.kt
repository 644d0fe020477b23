/*
 * A list item whose type defaults to -119, pairing one recommended app with its group and item
 * indexes; both indexes must be passed, since neither has a default.
 */
package com.xiaomi.appuniverse.model

class ItemVerticalUnActivatedApp @JvmOverloads constructor(type: Int = -119,
                              val recommendAppInfo: RecommendAppInfo,
                                 val groupIndex: Int,
                                 val itemIndex: Int) : Item(type)
