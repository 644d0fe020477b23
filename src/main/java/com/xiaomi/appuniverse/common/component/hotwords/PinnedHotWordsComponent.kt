/*
 * Pinned variant of VerticalHotWordsComponent; the no-argument constructor passes null data.
 */
package com.xiaomi.appuniverse.common.component.hotwords

class PinnedHotWordsComponent : VerticalHotWordsComponent {
    constructor(data: HotWordsData?) : super(data)
    constructor() : this(null)
}
