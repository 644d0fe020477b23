/*
 * Shortens an action-bar title by replacing middle characters with "..." until it fits the width
 * left beside a custom view. Widths are measured with a Paint set to the action-bar title size.
 * Without a custom view, or when the text already fits, the string is returned unchanged.
 */
@file:JvmName("ExtensionUtilsKt")

package com.xiaomi.appuniverse.util

import android.app.Activity
import android.content.res.Resources
import android.graphics.Paint
import android.view.View
import com.xiaomi.appuniverse.R

fun String.trimTitle(activity: Activity, customView: View?): String {
    if (customView != null) {
        val resources: Resources = activity.resources
        val titlePaint = Paint()
        titlePaint.setTextSize(
            resources.getDimensionPixelSize(R.dimen.actionbar_title_size).toFloat()
        )
        // Measure spec 0 is UNSPECIFIED with size 0, so measuredWidth becomes the view's own
        // desired width.
        customView.measure(0, 0)
        val screenWidth = UIUtils.getActivityWidthByContext(activity)
        val padding: Int = resources.getDimensionPixelSize(R.dimen.actionbar_title_padding)
        val block = fun (text: String): Boolean {
            // The fit width is the screen minus the custom view and padding on both sides; for
            // example, screen 1080, view 200 and padding 40 give (540-200-40)*2 = 600 px.
            return (titlePaint.measureText(text, 0, text.length) + 0.5f).toInt() >  (screenWidth / 2 - customView.measuredWidth - padding) * 2
        }

        if (block(this)) {
            // cut characters out of the middle, replaced by "...", until the title fits
            var start = this.length / 2
            // For length 10, start=5 and end=4, so the first candidate for "abcdefghij" is
            // "abcd...ghij", and each pass then drops one more character on each side. Strings of
            // length 1 or 2 go straight to "...".
            var end = if (this.length % 2 != 0) start else start - 1
            while (start < this.length && end >= 0) {
                if (start == this.length - 1  && end == 0) {
                    return "..."
                }
                if (start ==  this.length - 1) {
                    val text = this.substring(0, end) + "..."
                    if (!block(text)) {
                        return text
                    } else {
                        end--
                    }
                }
                if (end == 0) {
                    start++
                    val text = "..." + this.substring(start, this.length)
                    if (!block(text)) {
                        return text
                    }
                }
                if (start < this.length - 1 && end > 0) {
                    var text = this.substring(0, end) + "..." + this.substring(++start, this.length)
                    if (!block(text)) {
                        return text
                    }

                    text = this.substring(0, end) + "..." + this.substring(start + 1, this.length)
                    if(!block(text)) {
                        return text
                    }
                    end--
                }
            }
        }
    }
    return this
}
