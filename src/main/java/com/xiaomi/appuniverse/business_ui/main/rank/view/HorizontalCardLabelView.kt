/*
 * Shows a group header bound from CommonLabelData. Each onBindItem casts the data, rebuilds the
 * title, and sets the visibility of the title and the "more" area. Elder mode then overrides the
 * "more" visibility. Dark mode recolours the background and text. The "more" listener is attached
 * to the whole view.
 */
package com.xiaomi.appuniverse.business_ui.main.rank.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.CommonLabelData
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ElderChecker

class HorizontalCardLabelView(context: Context?, attrs: AttributeSet?) : CommonLabelView(context, attrs) {

    /**
     * Assigned only in onBindItem, and setTitleText reads it, so calling setTitleText before the
     * first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var labelData: CommonLabelData

    private fun setTitleText() {
        // When there is no title, titleTv keeps whatever text an earlier bind left in it.
        val title = labelData.title ?: return
        val spanStr = SpannableStringBuilder()
        spanStr.append(title)
        if (labelData.showSecondTitle()) {
            // Example: title "Top" with second title "New" shows "Top·New".
            val secondTitle = "·${labelData.secondTitle}"
            spanStr.append(secondTitle)
        }
        titleTv.text = spanStr
    }

    override fun adaptDarkMode() {
        DarkUtils.adaptDarkBackgroundColor(this, R.color.white_0_transparent)
        DarkUtils.adaptDarkTextColor(
            titleTv,
            R.color.white_70_transparent
        )
        // Only a TextView gets the dimmed text colour; any other kind of view keeps its colours.
        moreLayout.let {
            if (it is TextView) {
                DarkUtils.adaptDarkTextColor(
                    it,
                    R.color.white_50_transparent
                )
            }
        }
    }

    override fun onBindItem(fragmentContext: INativeFragmentContext<*>, data: Any) {
        super.onBindItem(fragmentContext, data)

        // Any data that is not a CommonLabelData throws ClassCastException after super has already
        // run.
        labelData = data as CommonLabelData

        setTitleText()

        visibility = View.VISIBLE
        // INVISIBLE keeps the title's space in the layout, while GONE below collapses the "more"
        // area entirely.
        titleTv.visibility = if (labelData.showTitle()) View.VISIBLE else View.INVISIBLE
        moreLayout.visibility = if (labelData.showMore()) View.VISIBLE else View.GONE

        // This runs after showMore has been applied, so elder mode always hides the "more" area.
        if (ElderChecker.isElderMode()) {
            moreLayout.visibility = View.GONE
        }
    }

    /**
     * The listener goes on the whole label rather than moreLayout, so a tap anywhere on the label
     * fires it, even when moreLayout is hidden.
     */
    override fun setOnMoreClickListener(l: OnClickListener) {
        setOnClickListener(l)
    }
}
