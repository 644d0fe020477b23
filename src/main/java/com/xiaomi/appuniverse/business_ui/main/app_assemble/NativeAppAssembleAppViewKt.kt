package com.xiaomi.appuniverse.business_ui.main.app_assemble

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import com.xiaomi.appuniverse.util.DarkUtils

/**
 * Appends text in bold with the given color and size. Null or empty input leaves the builder
 * unchanged. The size is in dp and truncated, so 14.545455 becomes 14. The spans cover only the
 * appended range, and later appends do not inherit them.
 */
fun SpannableStringBuilder.appendColorSizeText(
    text: CharSequence?,
    textColor: Int,
    textColorInDarkModel: Int = textColor,
    textSize: Float
): SpannableStringBuilder {
    if (text.isNullOrEmpty()){
        return this
    }
    val startIndex = this.length
    this.append(text)
    val endIndex = this.length
    this.setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    this.setSpan(
        ForegroundColorSpan(DarkUtils.adaptDarkRes(textColor, textColorInDarkModel)),
        startIndex,
        endIndex,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    this.setSpan(AbsoluteSizeSpan(textSize.toInt(),true),
            startIndex,
            endIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return this

}
