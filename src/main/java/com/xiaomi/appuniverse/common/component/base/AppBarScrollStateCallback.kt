/*
 * Declares one callback that receives a scroll offset and the total scroll range.
 */
package com.xiaomi.appuniverse.common.component.base

interface AppBarScrollStateCallback
{
    fun onOffsetChanged(scrollOffset: Int, totalScrollRange: Int)
}
