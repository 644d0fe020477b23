/*
 * Resolves theme attributes through the context's theme, following references to their final
 * value.
 */
package com.xiaomi.appuniverse.util

import android.content.Context
import android.util.TypedValue

fun getAttrRes(context: Context, attr: Int): Int {
    val out = TypedValue()
    context.theme.resolveAttribute(attr, out, true)
    return out.resourceId
}

fun getAttrBoolean(context: Context, attr: Int): Boolean {
    val out = TypedValue()
    context.theme.resolveAttribute(attr, out, true)
    // Only a value whose string form is exactly "true" counts; an unresolved attribute gives
    // false.
    return out.coerceToString() == "true"
}
