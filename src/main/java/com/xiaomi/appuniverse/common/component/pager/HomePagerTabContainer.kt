/*
 * A BasePagerTabContainer with isHomePagerTabContainer switched on during construction, with the
 * usual view constructors generated by @JvmOverloads.
 */
package com.xiaomi.appuniverse.common.component.pager

import android.content.Context
import android.util.AttributeSet

class HomePagerTabContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : BasePagerTabContainer(context, attrs, defStyle) {
    init {
        isHomePagerTabContainer = true
    }
}
