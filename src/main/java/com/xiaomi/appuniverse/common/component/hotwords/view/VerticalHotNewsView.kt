/*
 * Shows a card with a label and a vertical stack of hot-news rows, one VerticalHotNewsElementView
 * per list entry. Binding reuses existing rows, removes surplus rows from the end, inflates any
 * missing rows and gives each entry a position number derived from the card position.
 * getExposeEventItems walks the same container and collects exposure parameters only for rows that
 * are fully on screen. onFinishInflate must run before either, since it fills the lateinit
 * container, label and inflater.
 */
package com.xiaomi.appuniverse.common.component.hotwords.view

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.hotwords.HotNewsData
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import miuix.animation.ITouchStyle
import miuix.animation.Folme

class VerticalHotNewsView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), IBindable, IAnalyticInterface {

    private var hotWordsData: HotNewsData? = null
    private lateinit var hotContainer: LinearLayout
    private lateinit var labelView: CommonLabelView
    private lateinit var layoutInflater: LayoutInflater

    companion object {
        const val TAG = "VerticalHotNewsView"
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Data of another type leaves hotWordsData null, and the views keep whatever they showed
        // before.
        hotWordsData = data as? HotNewsData
        hotWordsData?.let {
            val hotNewsList = it.hotNewsList
            // An empty or null list returns before the label is bound, so old rows stay in place.
            if (hotNewsList.isNullOrEmpty()) {
                return
            }

            labelView.onBindItem(iNativeContext, it.commonLabelData)

            if (hotNewsList.size < hotContainer.childCount) {
                // remove from the end so that the remaining indices stay valid
                for (i in hotContainer.childCount - 1 downTo hotNewsList.size) {
                    hotContainer.removeViewAt(i)
                }
            }

            // After trimming, childCount is at most the list size, so getChildAt returns null only
            // at the next free index, where the new row is appended.
            hotNewsList.forEachIndexed { index, hotWords ->
                val itemView = hotContainer.getChildAt(index)
                        ?: layoutInflater.inflate(
                            R.layout.component_vertical_hotnews_item_layout,
                            null
                        ).also { hotContainer.addView(it) }
                // For example, card position 2 and row index 4 give 304; numbers stay distinct
                // within one card while it has fewer than 100 rows.
                val pos = (position + 1) * 100 + index
                hotWords.initPos(pos)
                hotWords.initItemPosition(pos)
                (itemView as? VerticalHotNewsElementView)?.onBindItem(iNativeContext, hotWords, index)
            }
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val result = mutableListOf<AnalyticParams>()
        val childCount = hotContainer.childCount
        if (childCount <= 0) {
            return result
        }
        for (i in 0 until childCount) {
            val itemView = hotContainer.getChildAt(i)
            // All four checks must pass; the Rect is thrown away and only the visibility result is
            // used.
            val calculateShow = itemView.visibility == View.VISIBLE && itemView.isShown && UIUtils.isViewCompleteVisible(itemView)
                    && itemView.getGlobalVisibleRect(Rect())
            if (calculateShow) {
                (itemView as? VerticalHotNewsElementView)?.getItemRefInfoInterface()?.itemRefInfo?.let {data ->
                    NativeAnalyticUtils.createItemParams(data, isExpose = true)?.let{ params ->
                        result.add(params)
                    }
                }
            }
        }
        return result
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        labelView = findViewById(R.id.label)
        hotContainer = findViewById(R.id.hot_container)
        // The outer card gets the default dark-mode background, and the row container gets its own
        // drawable at the end.
        DarkUtils.adaptDarkBackground(this)

        layoutInflater = LayoutInflater.from(context)

        //Add tactile feedback to view.
        ThreadUtils.runOnMainThread(Runnable {
            val style: ITouchStyle = Folme.useAt(*arrayOf<View>()).touch()
            // When pressed, the whole card scales to 95% with a transparent tint, so it shrinks
            // without being coloured.
            style.setScale(0.95f)
            style.setTint(Color.TRANSPARENT)
            style.handleTouchOf(this@VerticalHotNewsView, *arrayOfNulls<miuix.animation.base.AnimConfig>(0))
        })

        DarkUtils.adaptDarkBackground(hotContainer, R.drawable.component_vertical_hotwords_dark_bg)
    }
}
