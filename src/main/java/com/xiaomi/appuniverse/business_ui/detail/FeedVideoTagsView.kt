/*
 * Fills a FlowLayout with styled TextView chips, one per AppTagBean. Text size and padding start
 * from dp defaults, and FlowLayoutTextView attributes can override them at construction.
 * displayAppTags clears the old chips, and addTagViews then calls setShowExpanded(false) and adds
 * a chip for each tag that has an id and a non-empty name, storing the bean as the view's tag.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.flowlayout.FlowLayout
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean
import com.xiaomi.appuniverse.common.utils.dp2Px

class FeedVideoTagsView @JvmOverloads constructor(context: Context,attrs: AttributeSet? = null) : FlowLayout(context, attrs) {

    private var textSize: Int = dp2Px(8.727273f)
    private var paddingHorizontal: Int = dp2Px(3.640000f)
    private var paddingVertical: Int = dp2Px(3.640000f)

    init {
        // Indices 3, 0 and 1 are positions in R.styleable.FlowLayoutTextView; each call falls back
        // to the current default when the attribute is absent.
        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.FlowLayoutTextView)

        // 获取属性值
        textSize = typedArray.getDimensionPixelSize(3, textSize)
        paddingHorizontal = typedArray.getDimensionPixelSize(0, paddingHorizontal)
        paddingVertical = typedArray.getDimensionPixelSize(1, paddingVertical)
        paddingVertical = typedArray.getDimensionPixelSize(1, paddingVertical)

        // 回收 TypedArray 对象
        typedArray.recycle()
    }

    private fun addTagView(tag: AppTagBean?) {
        // Skips null beans, null ids, and null or empty names.
        if (tag?.tagId == null || tag.tagName.isNullOrEmpty()) {
            return
        }

        val textView = LayoutInflater.from(context).inflate(R.layout.feed_video_app_tag, null) as TextView

        textView.setBackgroundResource(R.drawable.bg_feed_video_tag)
        // The size is already in pixels, so COMPLEX_UNIT_PX stops it from being scaled again.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
        textView.text = tag.tagName
        // The bean stays on the chip so that code handling the view can read it back.
        textView.tag = tag
        addView(textView)
    }

    private fun addTagViews(tags: List<AppTagBean>?) {
        setShowExpanded(false)
        tags?.let { tagList ->
            for (tag in tagList) {
                addTagView(tag)
            }
        }
    }

    fun displayAppTags(appTags: List<AppTagBean>?) {
        // Children are removed before the empty check, so a null or empty list leaves the layout
        // cleared.
        removeAllViews()
        
        if (appTags.isNullOrEmpty()) {
            return
        }
        addTagViews(appTags)
    }
}
