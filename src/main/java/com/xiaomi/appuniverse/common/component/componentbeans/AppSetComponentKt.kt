/*
 * Builds the styled tag label for an app set. The tag name is wrapped in a
 * RoundBackgroundColorSpan whose background and text colors depend on whether a theme background
 * is set, and the span is then sized with dp-based radius, margin and text size. Callers get
 * either an empty string or a SpannableString covering the whole name.
 */
@file:JvmName("AppSetComponentKt")

package com.xiaomi.appuniverse.common.component.componentbeans

import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.RoundBackgroundColorSpan
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ResourceUtils

fun ListAppSet.getAppSetTag(themeConfig: ThemeConfig? = null): CharSequence {
    // An empty or null tag name returns "" so no span is built.
    if (TextUtils.isEmpty(appsetTagName)) return ""
    val ssbString = SpannableString(appsetTagName)
    val tagBgSpan = RoundBackgroundColorSpan()
    // Any non-empty theme background forces the white resource color; otherwise
    // DarkUtils.adaptDarkRes picks between the black and white resources.
    tagBgSpan.bgColor = if (!TextUtils.isEmpty(themeConfig?.backgroundColor)) {
       AppGlobals.getResources().getColor(R.color.white_40_transparent)
    } else {
        DarkUtils.adaptDarkRes(AppGlobals.getResources().getColor(R.color.black_40_transparent), AppGlobals.getResources().getColor(R.color.white_40_transparent))
    }
    tagBgSpan.strokeWidth = 1f
    tagBgSpan.paintStyle = Paint.Style.STROKE
    tagBgSpan.radius = ResourceUtils.dp2px(2.91f).toFloat()
    tagBgSpan.textColor = if (!TextUtils.isEmpty(themeConfig?.backgroundColor)) {
        AppGlobals.getResources().getColor(R.color.white_40_transparent)
    } else {
        DarkUtils.adaptDarkRes(AppGlobals.getResources().getColor(R.color.black_50_transparent), AppGlobals.getResources().getColor(R.color.white_50_transparent))
    }
    // The right margin is converted from dp, while the left margin is one raw pixel with no dp
    // conversion.
    tagBgSpan.margin.right = ResourceUtils.dp2px(10.91f).toFloat()
    tagBgSpan.margin.left = 1f
    tagBgSpan.textSize = ResourceUtils.dp2px(10.18f).toFloat()

    // The span covers the whole string, and EXCLUSIVE_EXCLUSIVE keeps text inserted at either end
    // unstyled.
    ssbString.setSpan(
        tagBgSpan, 0, ssbString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return ssbString
}
