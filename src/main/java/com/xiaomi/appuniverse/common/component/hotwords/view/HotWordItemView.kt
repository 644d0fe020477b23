/*
 * A FrameLayout cell that shows one hot word as a text chip, with an optional tag icon at its
 * left. onFinishInflate finds the two child views, applies the day or night background and text
 * colour, and attaches a Folme touch effect. onBindData stores a HotWordBean, and bindView sets
 * the chip's width, margins, padding, text, colour and tag icon from it. getExposeEventItems
 * reports the bean's analytics params only while the text view is fully visible.
 */
package com.xiaomi.appuniverse.common.component.hotwords.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.hotwords.HotWordBean
import com.xiaomi.appuniverse.common.component.hotwords.HotWordComponentConfig
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import miuix.animation.Folme

class HotWordItemView constructor(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs), IBindable, IAnalyticInterface {
    companion object {
        private const val TAG = "HotWordItemView"
    }

    private lateinit var hotTagView: ImageView
    private lateinit var hotWordView: TextView
    /**
     * Holds the last bound bean; onBindData compares against it to skip binding the same bean
     * twice.
     */
    private var hotWordData: HotWordBean? = null

    private fun bindView() {
        hotWordData?.run {
            // The cast needs the word view's params to be FrameLayout.LayoutParams.
            val hotWordLayoutParams = hotWordView.layoutParams as LayoutParams
            // A null itemWidth keeps the width from the layout file.
            hotWordLayoutParams.width = itemWidth ?: hotWordLayoutParams.width
            hotWordLayoutParams.leftMargin = HotWordComponentConfig.sizeMarginHalf
            hotWordLayoutParams.rightMargin = HotWordComponentConfig.sizeMarginHalf
            if (hasTagMark()) {
                hotWordView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                // The left padding leaves room for the tag. With padding 10, hotTagWidth 24 and
                // spacing 4, the text starts 38 px in, and the right padding is 0.
                hotWordView.setPadding(
                    (padding ?: 0) + (hotTagWidth
                        ?: 0) + HotWordComponentConfig.wordsTagHorizontalSpacing,
                    HotWordComponentConfig.hotWordsVerticalPadding,
                    0,
                    HotWordComponentConfig.hotWordsVerticalPadding
                )
                val hotTagLayoutParams = hotTagView.layoutParams as LayoutParams
                // The tag sits at the start of the text view's padded area: the view's own
                // leftMargin (sizeMarginHalf) plus padding. With padding 10 and sizeMarginHalf 6,
                // that is 16.
                hotTagLayoutParams.leftMargin = ((padding ?: 0) + HotWordComponentConfig.sizeMarginHalf)
                hotTagView.visibility = VISIBLE
            } else {
                hotWordView.gravity = Gravity.CENTER
                hotWordView.setPadding(
                    0, HotWordComponentConfig.hotWordsVerticalPadding, 0,
                    HotWordComponentConfig.hotWordsVerticalPadding
                )
                hotTagView.visibility = GONE
            }
            hotWordView.text = hotWord
            // A null isSelected is treated as not selected. Each branch sets the text colour and
            // the tag drawable together.
            if (isSelected == true) {
                hotWordView.setTextColor(
                    resources.getColor(
                        R.color.color_30_transparent
                    )
                )
                hotTagView.setImageResource(R.drawable.component_hot_word_tag_selected)
            } else {
                hotWordView.setTextColor(
                    resources.getColor(
                        R.color.color_70_transparent
                    )
                )
                hotTagView.setImageResource(R.drawable.component_hot_word_tag)
            }
        }
    }

    /**
     * Runs once at inflation. Each bind then replaces this text colour, so after binding only the
     * background still follows DarkUtils.
     */
    private fun initDarkMode() {
        hotWordView.setBackgroundResource(
            DarkUtils.adaptDarkRes(
                R.drawable.component_hot_word_bg_shape,
                R.drawable.component_hot_word_bg_dark_shape
            )
        )
        hotWordView.setTextColor(
            AppGlobals.getResources()
                .getColor(
                    DarkUtils.adaptDarkRes(
                        R.color.black_70_transparent, R.color.white_70_transparent
                    )
                )
        )
    }

    /**
     * Must run before initDarkMode and any bind, because both use these lateinit views.
     */
    private fun initView() {
        hotWordView = findViewById(R.id.word)
        hotTagView = findViewById(R.id.hot_tag)
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams>? {
        // Only the text view's own full visibility counts; the isCompleteVisible argument is not
        // read.
        if (!UIUtils.isViewCompleteVisible(hotWordView)) return null
        hotWordData?.itemRefInfo?.let {
            val eventResultList = ArrayList<AnalyticParams>()
            val eventResult = NativeAnalyticUtils.createItemParams(it, showPageId = true)
            // A null from createItemParams leaves the list empty, so callers get an empty list
            // rather than null.
            eventResult?.let { params -> eventResultList.add(params) }
            return eventResultList
        }

        return null
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int
    ) {
        if (data is HotWordBean) {
            // Any other bean type is ignored, and a bean equal to the current one causes no
            // relayout.
            if (data == this.hotWordData) return
            this.hotWordData = data
            bindView()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
        initDarkMode()
        // The touch effect scales to 1 and is attached to the text view, not to the whole cell.
        ThreadUtils.runOnMainThread {
            val style = Folme.useAt().touch()
            style.setScale(1F)
            style.handleTouchOf(hotWordView)
        }
    }
}
