/*
 * Walks a Context's ContextWrapper base contexts until an Activity is found, or returns the
 * context reached once depth passes maxDepth.
 */
package com.xiaomi.appuniverse.common.component.base

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * ICompatViewContext.getActivityContext 默认实现的代码
 */
object CompatViewContextDefaults {

    @JvmStatic
    fun ICompatViewContext.getActivityContext(context: Context, depth: Int, maxDepth: Int): Context? {
        return if (depth > maxDepth) {
            context
        } else if (context is Activity) {
            context
        } else getActivityContext(if (context is ContextWrapper) {
            context.baseContext
        } else {
            context
        }, depth + 1, maxDepth)
    }
}
