/*
 * Helpers for Today list views. A title color string decides whether a title row is hidden or
 * shown and tinted. Other helpers build image URLs, measure text line height and check whether the
 * web resources are new enough for native pages.
 */
package com.xiaomi.appuniverse.common.utils

import android.graphics.Color
import android.text.TextPaint
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.data.WebResourceManager
import com.xiaomi.appuniverse.util.UriUtils

const val TODAY_ENTER_RECYCLER_VIEW_ANIM_TIME = 100L
const val TODAY_EXIT_ANIM_DELAY_TIME = 300L
const val TODAY_EXIT_ANIM_TIME = 500L

const val TODAY_WEB_RES_VERSION = 1815

/*
    用于列表使用
 */
fun handleTodayListTitle(titleColor: String?, llTitle: ViewGroup, title: String?, subTitle: String?){
    if (hasTitleInImage(titleColor)){
        llTitle.visibility = GONE
    } else {
        try {
            llTitle.visibility = VISIBLE
            val titleColorInt = getTitleColor(titleColor)
            val tvTitle = llTitle.findViewById<TextView>(R.id.tv_title)
            val tvSubTitle = llTitle.findViewById<TextView>(R.id.tv_sub_title)
            tvTitle.setTextColor(titleColorInt)
            tvSubTitle.setTextColor(titleColorInt)
            tvSubTitle.alpha = 0.9f
            tvTitle.text = title
            tvSubTitle.text = subTitle
        } catch (e: Exception){
            e.printStackTrace()
            llTitle.visibility = GONE
        }
    }
}

fun getImageUrl(thumbnail: String?, url: String): String {
    val targetWidth = -1
    val targetHeight = -1
    val size = 100
    return UriUtils.getImageUrl(
            thumbnail, url,
            targetWidth, targetHeight, size
    )
}

/**
 * parseColor only receives non-null strings other than 0, because those two cases return
 * transparent first.
 */
fun getTitleColor(titleColor: String?): Int {
    return if (hasTitleInImage(titleColor)) Color.TRANSPARENT
    else Color.parseColor(titleColor)
}

/**
 * A null color is treated like 0, so null also hides the title.
 */
fun hasTitleInImage(titleColor: String?): Boolean {
    return titleColor?.let {
        //0表示标题在图片中
        it == "0"
    } ?: true
}

fun getTotalLineHeight(textView: TextView?): Float{
    return textView?.run {
        val paint = textView.paint
        // top is negative above the baseline, so -top + bottom spans the full font extent; a null
        // view gives 0.
        paint.fontMetrics.run {
            -top + bottom
        }
    }?:0F
}

fun canJumpNativeToday(): Boolean{
    val webResVersion = WebResourceManager.getManager().webResVersion
    return webResVersion >= TODAY_WEB_RES_VERSION
}
