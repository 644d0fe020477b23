/*
 * Shows a hot-words section made of a label view and a flexbox-laid recycler of words, both fed
 * from one HotWordsData bean. onBindData casts the bean, skips the work when an equal bean is
 * already bound, caps the flexbox line count, then passes the label data to the label and the
 * whole bean to the recycler. The child views are found in onFinishInflate, so binding and
 * exposure queries must come after inflation. Exposure analytics come straight from the recycler.
 */
package com.xiaomi.appuniverse.common.component.hotwords.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.google.android.flexbox.FlexboxLayoutManager
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.hotwords.HotWordsData
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.ui.BaseFragment

class HotWordsView(context: Context, attributeSet: AttributeSet?) :
    LinearLayout(context, attributeSet),
    IBindable,
    IAnalyticInterface {

    /**
     * Both lateinit children are set in onFinishInflate; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var labelView: CommonLabelView
    private lateinit var hotWordsRecycleView: HotWordsRecycleView
    private var hotWordsData: HotWordsData? = null

    private fun initView() {
        labelView = findViewById(R.id.label)
        hotWordsRecycleView = findViewById((R.id.hotwords_recycler))
    }

    // Shows one line more than the data's last line, at most 3 lines
    private fun setFlexboxMaxLine(data: HotWordsData) {
        val layoutManager = hotWordsRecycleView.layoutManager
        (layoutManager as? FlexboxLayoutManager)?.let {
            // For example, lastLineNum 1 gives 2, 5 gives 3, and null falls back to 3.
            val maxLine = data.lastLineNum?.plus(1)?.coerceAtMost(3) ?: 3
            it.maxLine = maxLine
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        return hotWordsRecycleView.getExposeEventItems(isCompleteVisible)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        val hotWordsData = data as? HotWordsData ?: return
        // The check uses equals, so binding an equal bean again skips the label, the recycler and
        // the line cap.
        if (hotWordsData != this.hotWordsData) {
            // The cap is applied before the recycler gets the new items.
            setFlexboxMaxLine(hotWordsData)
            this.hotWordsData = hotWordsData
            labelView.onBindItem(iNativeContext, hotWordsData.commonLabelData)
            hotWordsRecycleView.onBindItem(iNativeContext, data, position)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
    }
}
