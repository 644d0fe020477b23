package com.xiaomi.appuniverse

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

/** The texts a user sees in a view tree: those of visible TextViews, in drawing order. */
fun visibleTexts(view: View): List<String> {
    if (view.visibility != View.VISIBLE) return emptyList()
    val own = if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
    return own + if (view is ViewGroup) (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) } else emptyList()
}

/** The view and every view under it. */
fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** The web views on the page. */
fun webViews(activity: Activity): List<WebView> = views(activity.window.decorView).filterIsInstance<WebView>()
