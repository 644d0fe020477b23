package com.xiaomi.appuniverse.common.component.base

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * 用于获取context
 */
interface ICompatViewContext  {
    /**
     * startIndex 需要获取的context的顺序(从1开始)，处于同一context顺序中倒序获取
     * deepIndex 需要向内获取的深度(从0开始)
     */
    fun getActivityContext(context: Context?, startIndex: Int, deepIndex: Int): Context? =
        // The default of CompatViewContextDefaults: unwrap ContextWrappers until an Activity, at most deepIndex levels.
        if (context == null || startIndex > deepIndex || context is Activity) context
        else getActivityContext(if (context is ContextWrapper) context.baseContext else context, startIndex + 1, deepIndex)
}
