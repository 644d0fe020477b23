package com.xiaomi.appuniverse

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The texts a user sees in a view tree: those of visible TextViews, in drawing order. */
fun visibleTexts(view: View): List<String> {
    if (view.visibility != View.VISIBLE) return emptyList()
    val own = if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
    return own + if (view is ViewGroup) (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) } else emptyList()
}
