/*
 * Shows an app's tags as a wrapping row of small text chips built on FlowLayout. Text size and
 * paddings start from dp defaults, which layout attributes may override in init. displayAppTags is
 * the entry point: it clears the row, drops tags whose iconTagType is 1, and adds one styled
 * TextView per remaining tag through addTagViews and addTagView. Set bgColorStyle before calling
 * displayAppTags, because the colour choice is made only while chips are being built.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.flowlayout.FlowLayout
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.DarkUtils

class SearchAppTagsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FlowLayout(context, attrs) {
    private var textSize = dp2Px(10.909091f)
    private var paddingHorizontal = dp2Px(5.45f)
    private var paddingVertical = dp2Px(3.64f)
    internal var bgColorStyle = 0
    internal var textColorStyle = 0;

    init {
        // Each attribute is read by raw index into the FlowLayoutTextView styleable and falls back
        // to the dp default above when the layout does not set it.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlowLayoutTextView)
        textSize = typedArray.getDimensionPixelSize(3, textSize)
        paddingHorizontal = typedArray.getDimensionPixelSize(0, paddingHorizontal)
        paddingVertical = typedArray.getDimensionPixelSize(1, paddingVertical)
        paddingVertical = typedArray.getDimensionPixelSize(1, paddingVertical)
        typedArray.recycle()
    }

    /**
     * Skips any tag with a null id or an empty name. Type 2 tags get the multi-select layout and
     * fixed colours. All other tags get search colours picked by bgColorStyle, with the light and
     * dark variants handed to DarkUtils.adaptDarkRes.
     */
    private fun addTagView(appTag: AppTagBean) {
        if (appTag.tagId == null || appTag.tagName.isNullOrEmpty()) {
            return
        }

        // icon tag type 2 uses the multi-select tag style
        val textViewTag: TextView = if (appTag.iconTagType == 2) {
            LayoutInflater.from(context).inflate(R.layout.view_app_tag_multi_select, null) as TextView
        } else {
            LayoutInflater.from(context).inflate(R.layout.view_app_tag, null) as TextView
        }

        if (appTag.iconTagType == 2) {
            textViewTag.setBackgroundResource(
                DarkUtils.adaptDarkRes(R.drawable.bg_app_tag_multi, R.drawable.bg_app_tag_multi_dark)
            )
            textViewTag.setTextColor(context.resources.getColor(R.color.color_FA6400))
        } else {
            // bgColorStyle 1 selects the grey background and text variants; any other value,
            // including the default 0, selects the standard search look.
            val bg = if (bgColorStyle == 1) R.drawable.bg_app_tag_grey_search else R.drawable.bg_app_tag_search
            val bgDark = if (bgColorStyle == 1) R.drawable.bg_app_tag_grey_search_dark else R.drawable.bg_app_tag_search_dark
            textViewTag.setBackgroundResource(
                DarkUtils.adaptDarkRes(bg, bgDark)
            )

            val tagColor = if (bgColorStyle == 1) R.color.black_50_transparent else R.color.color_0BAE73;
            val tagDarkColor = if (bgColorStyle == 1) R.color.white_40_transparent else R.color.color_0BAE73;
            textViewTag.setTextColor(context.resources.getColor(DarkUtils.adaptDarkRes(tagColor, tagDarkColor)))
        }

        textViewTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        textViewTag.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
        // The non-null assertion holds here because the early return above rejects a null tagId.
        textViewTag.id = appTag.tagId!!
        textViewTag.text = appTag.tagName
        // Storing the bean as the view's tag lets any code holding the chip get its AppTagBean
        // back.
        textViewTag.tag = appTag
        addView(textViewTag)
    }

    private fun addTagViews(appTags: List<AppTagBean>?) {
        setShowExpanded(false)
        appTags?.forEach {
            addTagView(it)
        }
    }

    /**
     * Each call replaces the row rather than appending to it, and a null or empty list leaves it
     * empty. Example: tags with iconTagType 1, 2 and 0 produce two chips, a multi-select one and
     * then a search one, in their original order.
     */
    fun displayAppTags(appTags: List<AppTagBean>?) {
        removeAllViews()
        if (appTags.isNullOrEmpty()) {
            return
        }

        val appTagsList = mutableListOf<AppTagBean>()
        val iconTagList = mutableListOf<AppTagBean>()
        appTags.forEach {
            if (it.iconTagType != 1) {
                iconTagList.add(it)
            }
        }
        appTagsList.addAll(iconTagList)
        addTagViews(appTagsList)
    }

    fun setBgColorStyle(bgColStyle: Int) {
        this.bgColorStyle = bgColStyle
    }

    fun setTextColorStyle(textColStyle: Int) {
        this.textColorStyle = textColStyle
    }
}
