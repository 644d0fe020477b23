package com.xiaomi.appuniverse.common.component.base

import android.content.Context

/**
 * 用于获取context
 */
interface ICompatViewContext  {
    /**
     * startIndex 需要获取的context的顺序(从1开始)，处于同一context顺序中倒序获取
     * deepIndex 需要向内获取的深度(从0开始)
     */
    fun getActivityContext(context: Context?, startIndex: Int = 0, deepIndex: Int = 2): Context =
        // The default is CompatViewContextDefaults' (named by its own parameter names).
        CompatViewContextDefaults.run {
            getActivityContext(context = context!!, depth = startIndex, maxDepth = deepIndex)
        } ?: context!!
}
