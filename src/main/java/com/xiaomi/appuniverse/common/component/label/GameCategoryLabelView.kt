/*
 * Extends CommonLabelView to show a main title and a subtitle from CommonLabelData. Either title
 * may be a template containing "%s", which is filled with sourceName. onBindItem first lets the
 * parent bind, then sets each title's visibility, tints both, and fills their text. setTitle skips
 * GONE views, so visibility has to be decided first. Text width is zero during bind, so a posted
 * coroutine on the Main dispatcher calls ellipsizeTitle after layout has had a chance to run.
 */
package com.xiaomi.appuniverse.common.component.label

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.CommonLabelData
import com.xiaomi.appuniverse.util.DarkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GameCategoryLabelView(context: Context, attrs: AttributeSet) :
    CommonLabelView(context, attrs) {

    lateinit var mainTitleTv: TextView
    lateinit var subTitleTv: TextView

    private lateinit var labelData: CommonLabelData

    /**
     * For example, content "From %s" with sourceName "Store" gives "From Store". A blank
     * sourceName, or content without "%s", shows content unchanged; null content clears the text.
     */
    private fun setTitle(textView: TextView, fragmentContext: INativeFragmentContext<*>, sourceName: String?, content: String?) {
        if (textView.visibility == GONE) {
            return
        }

        if (sourceName.isNullOrBlank() || content.isNullOrBlank() || !content.contains("%s")) {
            textView.text = content
            return
        }

        val formatText = String.format(content, sourceName)
        textView.text = formatText
        // 发现在onBind中，textView.width=0, 没法正常省略sourceName，如果onBindItem格式化发现不合适,进行异步处理
        textView.post {
            fragmentContext.getUIContext().launch(Dispatchers.Main) {
                ellipsizeTitle(sourceName, content)
            }
        }
    }

    override fun onBindItem(fragmentContext: INativeFragmentContext<*>, data: Any) {
        super.onBindItem(fragmentContext, data)
        // data must be a CommonLabelData, or this cast throws.
        labelData = data as CommonLabelData
        val isManaged = labelData.showMainTitle()
        mainTitleTv.visibility = when (isManaged) {
            true -> View.VISIBLE
            false -> View.GONE
        }

        val isSubTitle = labelData.showSubTitle()
        subTitleTv.visibility = when (isSubTitle) {
            true -> View.VISIBLE
            false -> View.GONE
        }

        DarkUtils.adaptDarkTextColorValue(mainTitleTv, Color.parseColor("#3A71F1"))
        DarkUtils.adaptDarkTextColorValue(subTitleTv, Color.parseColor("#808080"))

        // Must come after the visibility updates above, because setTitle returns early for GONE
        // views.
        setTitle(mainTitleTv, fragmentContext, labelData.sourceName, labelData.mainTitle)
        setTitle(subTitleTv, fragmentContext, labelData.sourceName, labelData.subTitle)

        // Forces the inherited titleTv back to normal weight after the parent's bind.
        titleTv.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
    }

    /**
     * super runs first so the parent's views, such as titleTv and moreLayout, are resolved before
     * the subclass uses them.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        mainTitleTv = findViewById(R.id.mainTitle)
        subTitleTv = findViewById(R.id.subTitle)
        DarkUtils.adaptDarkBackground(this)
    }

    /**
     * Clicks are attached only to the inherited moreLayout, not to the whole label.
     */
    override fun setOnMoreClickListener(l: OnClickListener) {
        moreLayout.setOnClickListener(l)
    }
}
