/*
 * Builds a row of tag chips inside a FlowLayout from a mixed list of Level2TagBean and AppTagBean
 * items. displayAppTags copies the list. setTags then clears the row and resets lastTagBean, and
 * addTagView sends each item to one of three builders: algorithm level-2 tags, other level-2 tags,
 * or AppTagBean tags. Builders return null for empty names, so those items add nothing.
 * lastTagBean changes only after a view is added, and in the non-stroke style it decides which
 * separator icon goes before the next tag. isStrokeStyle and needShowAlgorithmTag are read only
 * while views are built.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.flowlayout.FlowLayout
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean
import com.xiaomi.appuniverse.common.component.componentbeans.Level2TagBean
import com.xiaomi.appuniverse.common.utils.appendImageSpan
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.DarkUtils.adaptDarkRes
import com.xiaomi.appuniverse.util.TextUtils

class Lev2And3TagView(context: Context, attrs: AttributeSet? = null) : FlowLayout(context, attrs) {
    /**
     * Default sizes in pixels, kept unless the FlowLayoutTextView attributes supply a value;
     * textSizePx is applied only in the non-stroke style and paddingHorizontal only in the stroke
     * style.
     */
    private var textSizePx = dp2Px(10.181818f)
    private var paddingHorizontal = dp2Px(5.4545455f)
    private var paddingVertical = dp2Px(3.64f)
    /**
     * Last tag that produced a view in the current pass; it is null at the start of each setTags,
     * so the first tag in the non-stroke style takes the split_icon branch.
     */
    private var lastTagBean: Any? = null
    /**
     * Checked only for level-2 tags whose lvl2TagType is "algorithm".
     */
    private var needShowAlgorithmTag = true
    /**
     * When true, each tag gets a background drawable and full padding; when false, the background
     * is transparent and a separator image span is placed before the name.
     */
    private var isStrokeStyle = true

    init {
        // The numeric indexes are positions in the FlowLayoutTextView styleable; each read falls
        // back to the default above when the attribute is absent, and recycle must come after the
        // last read.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.FlowLayoutTextView)
        textSizePx =
            ta.getDimensionPixelSize(3, textSizePx)
        paddingHorizontal = ta.getDimensionPixelSize(
            0,
            paddingHorizontal
        )
        paddingVertical = ta.getDimensionPixelSize(
            1,
            paddingVertical
        )
        paddingVertical =
            ta.getDimensionPixelSize(1, paddingVertical)
        ta.recycle()
    }

    /**
     * Dispatches one item by type; items of any other type, and AppTagBean items with a null tagId
     * or empty tagName, are skipped and leave lastTagBean unchanged.
     */
    private fun addTagView(mTag: Any) {
        if (mTag is Level2TagBean) {
            val level2TagBean = mTag
            //设置二级标签的样式
            if (TextUtils.equals(level2TagBean.lvl2TagType, "algorithm")) {
                if (!isNeedShowAlgorithmTag()) {
                    return
                }
                val textView = getLevel2AlgorithmTagView(level2TagBean)
                // lastTagBean is updated only when a view is returned, so a skipped empty-name tag
                // does not change the separator chosen for the next tag.
                textView?.run {
                    addView(textView)
                    lastTagBean = mTag
                }
            } else {
                val textView = getLevel2OperationTagView(level2TagBean)
                textView?.run {
                    addView(this)
                    lastTagBean = mTag
                }
            }
        } else if (mTag is AppTagBean) {
            val tagBean = mTag
            if (tagBean.tagId != null && !tagBean.tagName.isNullOrEmpty()) {
                //设置分级标签的样式
                val textView = getLevel3TagView(tagBean)
                textView?.run {
                    addView(textView)
                    lastTagBean = mTag
                }
            }
        }
    }

    private fun addTagViews(mTagList: List<Any>) {
        setShowExpanded(false)
        mTagList.forEach {
            addTagView(it)
        }
    }

    /**
     * Inflates its own layout and returns the root view, while the name, color and tag are set on
     * the inner TextView; the stroke setting and the sizes read in init are not used here.
     */
    private fun getLevel2AlgorithmTagView(level2TagBean: Level2TagBean): View? {
        if (level2TagBean.lvl2TagName.isNullOrEmpty()) {
            return  null
        }

        val view = LayoutInflater.from(context)
            .inflate(R.layout.view_app_tag_new_style_algorithm, null)
        val textView = view.findViewById<TextView>(R.id.tv_new_style_algorithm)
        textView.text = level2TagBean.lvl2TagName
        textView.setTextColor(
            context.resources.getColor(
                adaptDarkRes(
                    R.color.color_893E27,
                    R.color.color_401E13
                ), null
            )
        )
        textView.tag = level2TagBean
        return view
    }

    private fun getLevel2OperationTagView(level2TagBean: Level2TagBean): View? {
        if (level2TagBean.lvl2TagName.isNullOrEmpty()) {
            return  null
        }

        // Holds the optional separator image first; the name is appended after the style branch,
        // so it always follows the separator.
        val spannableStringBuilder = SpannableStringBuilder()
        val textView = LayoutInflater.from(context).inflate(R.layout.view_app_tag, null) as TextView

        if (isStrokeStyle) {
            textView.setBackgroundResource(
                adaptDarkRes(
                    R.drawable.bg_app_tag_level_2_operation,
                    R.drawable.bg_app_tag_level_2_operation_dark
                )
            )
            textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
            val colorLevel2 = textView.context.resources.getColor(R.color.color_FA6400, null)
            textView.setTextColor(colorLevel2)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.textSize)
        } else {
            textView.setBackgroundColor(
                textView.context.resources.getColor(
                    R.color.black_0_transparent,
                    null
                )
            )
            textView.setPadding(0, paddingVertical, 0, paddingVertical)
            // lastTagBean still refers to the previously added tag because addTagView updates it
            // only after this returns; a previous Level2TagBean gives split_tag_icon, while null
            // or an AppTagBean gives split_icon. The sizes are dp values scaled by 10/55 before
            // conversion, for example 12f * 10f / 55f is about 2.18 dp.
            lastTagBean.let {
                if (it is Level2TagBean) {
                    spannableStringBuilder.appendImageSpan(
                        R.drawable.split_tag_icon,
                        R.drawable.split_tag_icon,
                        dp2Px(12f * 10f / 55f),
                        dp2Px(12f * 10f / 55f),
                        dp2Px(18f * 10f / 55f)
                    )
                } else {
                    spannableStringBuilder.appendImageSpan(
                        R.drawable.split_icon,
                        R.drawable.split_icon_dark,
                        dp2Px(4f * 10f / 55f),
                        dp2Px(48f * 10f / 55f),
                        dp2Px(32f * 10f / 55f)
                    )
                }
            }
            textView.setTextColor(
                AppGlobals.getResources().getColor(
                    adaptDarkRes(
                        R.color.color_E59317,
                        R.color.color_EAA945
                    ), null
                )
            )
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx.toFloat())
        }
        spannableStringBuilder.append(level2TagBean.lvl2TagName)
        textView.text = spannableStringBuilder
        textView.tag = level2TagBean
        return textView
    }

    /**
     * Follows the operation builder, but the separator test is reversed: a previous AppTagBean
     * gives split_tag_icon and anything else, including null, gives split_icon. Text color is
     * applied after the branch, so both styles share it.
     */
    private fun getLevel3TagView(tagBean: AppTagBean): View? {
        if (tagBean.tagName.isNullOrEmpty()) {
            return null
        }
        val spannableStringBuilder = SpannableStringBuilder()
        val textView = LayoutInflater.from(context).inflate(R.layout.view_app_tag, null) as TextView

        if (isStrokeStyle) {
            textView.setBackgroundResource(
                adaptDarkRes(
                    R.drawable.bg_app_tag_level_3,
                    R.drawable.bg_app_tag_level_3_dark
                )
            )
            textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.textSize)
        } else {
            textView.setBackgroundColor(
                textView.context.resources.getColor(
                    R.color.black_0_transparent,
                    null
                )
            )
            lastTagBean.let {
                if (it is AppTagBean) {
                    spannableStringBuilder.appendImageSpan(
                        R.drawable.split_tag_icon,
                        R.drawable.split_tag_icon,
                        dp2Px(12f * 10f / 55f),
                        dp2Px(12f * 10f / 55f),
                        dp2Px(18f * 10f / 55f)
                    )
                } else {
                    spannableStringBuilder.appendImageSpan(
                        R.drawable.split_icon,
                        R.drawable.split_icon_dark,
                        dp2Px(4f * 10f / 55f),
                        dp2Px(48f * 10f / 55f),
                        dp2Px(32f * 10f / 55f)
                    )
                }
            }
            textView.setPadding(0, paddingVertical, 0, paddingVertical)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx.toFloat())
        }
        val textColor = textView.context.resources.getColor(
            adaptDarkRes(
                R.color.black_50_transparent,
                R.color.white_40_transparent
            ), null
        )
        textView.setTextColor(textColor)

        // A non-null tagId becomes the view id, so two tags with the same tagId produce children
        // with the same id.
        tagBean.tagId?.toInt()?.let {
            textView.id = it
        }
        spannableStringBuilder.append(tagBean.tagName)
        textView.text = spannableStringBuilder
        textView.tag = tagBean
        return textView
    }

    private fun isNeedShowAlgorithmTag(): Boolean {
        return needShowAlgorithmTag
    }

    private fun setTags(tags: List<Any>) {
        lastTagBean = null
        removeAllViews()
        addTagViews(tags)
    }

    /**
     * An empty list returns before setTags, so the views from a previous call stay on screen;
     * otherwise the items are copied into a new list and the whole row is rebuilt.
     */
    fun displayAppTags(appTags: List<Any>) {
        if (appTags.isEmpty()) {
            return
        }
        val tempTags = ArrayList<Any>()
        appTags.forEach {
            tempTags.add(it)
        }
        setTags(tempTags)
    }

    //是否需要显示算法标签，默认显示
    fun setNeedShowAlgorithmTag(needShowAlgorithmTag: Boolean) {
        // A change shows only after the next displayAppTags, because the flag is read while views
        // are built.
        this.needShowAlgorithmTag = needShowAlgorithmTag
    }

    fun setShowTagStyle(isStrokeStyle: Boolean) {
        // Like the algorithm flag, this takes effect only on the next displayAppTags.
        this.isStrokeStyle = isStrokeStyle
    }

}
