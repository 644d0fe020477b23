/*
 * Shows a recommended app in the update page's not-yet-active list, with one extra line of text
 * under the app name. On each rebind that line is hidden first. It is then filled from recContent
 * in an orange badge style or, failing that, from briefShow in a muted style; blank values count
 * as absent. A tap on the jump button and a tap on the item both go to
 * UpdatePageUnActiveHelper.onUnActiveItemClick, and the button passes an extra true argument.
 * onTrackClick is empty, so this view tracks no clicks.
 */
package com.xiaomi.appuniverse.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.loader.UpdatePageUnActiveHelper
import com.xiaomi.appuniverse.model.RecommendAppInfo
import com.xiaomi.appuniverse.util.DarkUtils

class UpdateVerticalUnActiveAppItem : EditableCommonAppItem {
    /**
     * Both views are looked up in onFinishInflate and stay null if the layout lacks those ids. In
     * that case the text line and the button listener are skipped.
     */
    private var mCheckTextView: TextView? = null
    private var mRecContent: TextView? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    private fun onCheckTextViewClick() {
        UpdatePageUnActiveHelper.onUnActiveItemClick(context, mRecommendAppInfo, true)
    }

    /**
     * Any textStyle other than the two constants only makes the view visible and sets its text.
     * DarkUtils picks the light or dark color for each style.
     */
    private fun setTextStatus(content: String, textStyle: Int) {
        val textView = mRecContent
        if (textView != null) {
            textView.visibility = View.VISIBLE
            textView.text = content
            when (textStyle) {
                TEXT_STYLE_CONTENT -> {
                    textView.textSize = 10.181818f
                    textView.setTextColor(
                        DarkUtils.adaptDarkRes(
                            textView.resources.getColor(R.color.color_FA6400),
                            textView.resources.getColor(R.color.color_FF8469)
                        )
                    )
                    textView.setBackgroundResource(R.drawable.shape_yellow_corner_6_bg)
                    textView.setPadding(dp2Px(5.4545455f), dp2Px(1.4545455f), dp2Px(5.4545455f), dp2Px(1.4545455f))
                }
                TEXT_STYLE_BRIEF_SHOW -> {
                    textView.textSize = 11.636364f
                    textView.setTextColor(
                        DarkUtils.adaptDarkRes(
                            textView.resources.getColor(R.color.black_40_transparent),
                            textView.resources.getColor(R.color.white_50_transparent)
                        )
                    )
                    name.setPadding(0, 6.5454545f.toInt(), 0, 0)
                    // The cast requires the text view to sit inside a LinearLayout.
                    val layoutParams = textView.layoutParams
                    (layoutParams as LinearLayout.LayoutParams).topMargin = 7.2727275f.toInt()
                }
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        mRecContent = findViewById(R.id.rec_content)
        mCheckTextView = findViewById(R.id.jump_btn)
        // The listener is attached once, here, because the child views exist only after inflation.
        mCheckTextView?.setOnClickListener(View.OnClickListener { onCheckTextViewClick() })
        setActionMode(true)
        setNeedCheckBox(false)
    }

    override fun performClickAction() {
        UpdatePageUnActiveHelper.onUnActiveItemClick(context, mRecommendAppInfo)
    }

    override fun rebind(recommendAppInfo: RecommendAppInfo?) {
        super.rebind(recommendAppInfo)
        // Hiding the line first stops a recycled view from showing the previous app's text when
        // the new app has neither value.
        mRecContent?.visibility = View.GONE
        if (recommendAppInfo != null) {
            val appInfoNative = recommendAppInfo.appInfoNative
            if (appInfoNative != null) {
                val recommendedContent = appInfoNative.recContent
                val brief = appInfoNative.briefShow
                if (!recommendedContent.isNullOrBlank()) {
                    setTextStatus(recommendedContent, TEXT_STYLE_CONTENT)
                } else if (!brief.isNullOrBlank()) {
                    setTextStatus(brief, TEXT_STYLE_BRIEF_SHOW)
                }
            }
        }
    }

    override fun onTrackClick() {}

    companion object {
        private const val TEXT_STYLE_CONTENT = 0
        private const val TEXT_STYLE_BRIEF_SHOW = 1
    }
}
