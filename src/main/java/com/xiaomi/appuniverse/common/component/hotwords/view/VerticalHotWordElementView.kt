/*
 * Shows one ranked hot word as a row holding a rank number, the word text and an optional hot tag,
 * and opens that word's page when the row is tapped. onFinishInflate looks up the child views once
 * and sets the touch feedback. onBindData then stores the bean, its context and its position, and
 * redraws all three children. Each color and tag image is picked by getSelectableResId from the
 * bean's isSelected flag. A tap inside a NativeSearchResultFragment sets that flag, so later
 * rebinds of the same bean keep the selected look.
 */
package com.xiaomi.appuniverse.common.component.hotwords.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.hotwords.HotWordBean
import com.xiaomi.appuniverse.common.component.hotwords.HotWordItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.getTouchColorIgnoreForceDark
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.MiuiTypefaceUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import miuix.animation.ITouchStyle
import miuix.animation.Folme

class VerticalHotWordElementView(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs), IBindable, ISimpleAnalyticInterface {

    private lateinit var numView: TextView
    internal lateinit var hotWordView: TextView
    private lateinit var hotMarkView: ImageView
    /**
     * Width of the text "10" in numView's paint, set on numView at every bind so that one-digit
     * and two-digit ranks take the same width.
     */
    private var evenNumViewWidth = 0

    /**
     * Set together in onBindData and read later by the click listener, so a click before the first
     * bind does nothing.
     */
    private var hotWordBean: HotWordBean? = null
    private var nativeContext: INativeFragmentContext<BaseFragment>? = null
    private var index = 0

    // For long words, narrow the word view to the width of its first line once it has been laid out
    private fun adjustWordViewWidth(hotWord: String) {
        // Only words wider than dp2Px(109f) are narrowed. For example, a measured width of 300.4
        // becomes 301 after the +1 and truncation, and is then compared with that limit.
        if ((hotWordView.paint.measureText(hotWord) + 1).toInt() > dp2Px(109f)) {
            hotWordView.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself before anything else, so it runs once; the
                    // layout that follows the width change does not run it again.
                    hotWordView.removeOnLayoutChangeListener(this)
                    // Uses the width of the first line only. If the text has no layout yet the
                    // value is 0, and the width is left as WRAP_CONTENT.
                    val lineWidth = hotWordView.layout?.getLineWidth(0)?.toInt() ?: 0
                    if (lineWidth > 0) {
                        // Posted, so the width changes after the current layout pass. Reassigning
                        // layoutParams makes the view lay out again.
                        hotWordView.post {
                            hotWordView.layoutParams.width = lineWidth
                            hotWordView.layoutParams = hotWordView.layoutParams
                        }
                    }
                }
            })
        }
    }

    private fun bindMarkView() {
        // The tag is hidden unless hotMark is exactly true, so a null bean or a null flag hides
        // it.
        if (hotWordBean?.hotMark != true) {
            hotMarkView.visibility = GONE
            return
        }
        hotMarkView.visibility = VISIBLE
        hotMarkView.setImageResource(
            getSelectableResId(
                R.drawable.component_hot_word_tag_selected,
                R.drawable.component_hot_word_tag
            )
        )
    }

    @SuppressLint("")
    private fun bindNumView(index: Int) {
        // Positions are zero-based, so position 0 shows "1".
        numView.text = (index + 1).toString()
        numView.setTextColor(
            numView.context.getColor(
                getColorResId( index)
            )
        )
        numView.layoutParams.width = evenNumViewWidth
    }

    private fun bindWordView(index: Int) {
        (hotWordView.layoutParams as MarginLayoutParams).leftMargin = dp2Px(
            if (index % 2 == 0) 14.54f else 10.54f
        )
        // Resets the width to WRAP_CONTENT because these views are rebound, and an earlier
        // adjustWordViewWidth may have fixed a narrower width.
        hotWordView.layoutParams.width = LayoutParams.WRAP_CONTENT
        hotWordBean?.hotWord?.let {
            hotWordView.text = it
            if (hotWordBean?.hotMark == true) {
                adjustWordViewWidth(it)
            }
        }
        hotWordView.setTextColor(
            hotWordView.context.getColor(
                getSelectableResId(
                    R.color.color_40_transparent,
                    R.color.color_80_transparent
                )
            )
        )
    }

    private fun getColorResId(index: Int): Int {
        // Positions 0 to 2 (ranks 1 to 3) get the accent colors, picked by DarkUtils.adaptDarkRes.
        // All later ranks get transparent grays.
        return if (index < 3) {
            getSelectableResId(
                DarkUtils.adaptDarkRes(R.color.color_40_FF4B32, R.color.color_60_FF6F5B),
                DarkUtils.adaptDarkRes(R.color.color_FF4B32, R.color.color_FF6F5B)
            )
        } else {
            getSelectableResId(
                R.color.color_20_transparent,
                R.color.color_40_transparent
            )
        }
    }

    private fun getSelectableResId(selectedResId: Int, unSelectedResId: Int): Int {
        // Anything but an explicit true, including a null bean, gives the unselected resource.
        return if (hotWordBean?.isSelected == true) selectedResId else unSelectedResId
    }

    private fun initView() {
        numView = findViewById<TextView>(R.id.hot_num)
        DarkUtils.adaptDarkTextColor(numView, R.color.white_40_transparent)
        MiuiTypefaceUtil.adjustBoldStyle(numView)
        MiuiTypefaceUtil.adjustFontSize(numView, 15.27f)
        // Measured after the bold and size changes, so the width matches the font that is actually
        // shown.
        evenNumViewWidth = numView.paint.measureText("10").toInt()
        hotWordView = findViewById<TextView>(R.id.word)
        DarkUtils.adaptDarkTextColor(hotWordView, R.color.white_80_transparent)
        hotMarkView = findViewById(R.id.hot_mark)
        // The page jump and the tracking run only when both the bean and the context are set.
        // Marking the selection needs only the bean.
        setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                hotWordBean?.let { data ->
                    nativeContext?.let { context ->
                        HotWordItemBinder.jumpHotWordPage(context, data)
                        HotWordItemBinder.trackHotWordClickEvent(context, data)
                    }
                    setSearchResultFragmentSelectedState(data)
                }
            }

        })
    }

    private fun setSearchResultFragmentSelectedState(data: HotWordBean) {
        // The selected state is applied only when the stored context is a
        // NativeSearchResultFragment. The selected tag image is set even when the tag is hidden,
        // and its visibility is left unchanged.
        if (nativeContext is NativeSearchResultFragment) {
            data.isSelected = true
            hotWordView.setTextColor(getContext().getColor(R.color.color_40_transparent))
            hotMarkView.setImageResource(R.drawable.component_hot_word_tag_selected)
            // getColorResId now reads isSelected as true, so the rank number switches to its
            // selected color.
            numView.setTextColor(
                getContext().getColor(
                    getColorResId(index)
                )
            )
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Any other bean type is ignored, and the view keeps showing what it was bound to before.
        if (data !is HotWordBean) {
            return
        }
        nativeContext = iNativeContext
        hotWordBean = data
        index = position
        // These bind steps read hotWordBean, so they must come after the fields above are
        // assigned.
        bindMarkView()
        bindNumView(position)
        bindWordView(position)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
        // The touch feedback is set up through ThreadUtils.runOnMainThread and is attached to this
        // whole row.
        ThreadUtils.runOnMainThread(Runnable {
            val touchStyle: ITouchStyle = Folme.useAt(*arrayOf<View>()).touch()
            val animConfig = getTouchColorIgnoreForceDark()
            touchStyle.setBackgroundColor(animConfig)
            touchStyle.handleTouchOf(this)
        })
    }

    /**
     * VerticalHotWordsView reads this bean's itemRefInfo to build its exposure events.
     */
    override fun getItemRefInfoInterface(): HotWordBean? {
        return hotWordBean
    }
}
