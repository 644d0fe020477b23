/*
 * A recycler view that lays out a HotWordsData's words as wrapping chips through a
 * FlexboxLayoutManager limited to three lines. onBindData stores the data, creates the
 * BaseBeanBinderAdapter on the first bind and sends the word list to it. Exposure events come from
 * that adapter for the visible position range only.
 */
package com.xiaomi.appuniverse.common.component.hotwords.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.flexbox.FlexboxLayoutManager
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.BaseBeanBinderAdapter
import com.xiaomi.appuniverse.common.component.base.BaseNativeRecyclerView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.hotwords.HotWordBean
import com.xiaomi.appuniverse.common.component.hotwords.HotWordsData
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

class HotWordsRecycleView constructor(context: Context, attrs: AttributeSet) :
    BaseNativeRecyclerView(context, attrs), IBindable, IAnalyticInterface {
    /**
     * Created once and then reused, so later binds keep the context given at the first bind.
     */
    private var binderAdapter: BaseBeanBinderAdapter<HotWordBean>? = null
    private var hotWordsData: HotWordsData? = null

    private fun bindAdapter(iNativeContext: INativeFragmentContext<BaseFragment>) {
        if (binderAdapter == null) {
            binderAdapter = BaseBeanBinderAdapter(iNativeContext)
            adapter = binderAdapter
        }
    }

    private fun setAdapterData() {
        // A null data object or word list leaves the adapter's current list as it is.
        val dataList = hotWordsData?.hotWordsList ?: return

        // The list is compared with equals, so equal content does not reset the adapter.
        if (binderAdapter?.data != dataList) {
            binderAdapter?.setDataList(dataList)
        }
    }


    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        // With no visible range, no events are reported. Otherwise the adapter always gets
        // isFirstShow as false, and the isCompleteVisible argument is not read.
        val range = UIUtils.getVisibleRange(this) ?: return null
        return binderAdapter?.getExposeEventItems(isFirstShow = false, range)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int
    ) {
        if (data is HotWordsData) {
            // Equal data is skipped before the adapter is touched.
            if (data == this.hotWordsData) return
            this.hotWordsData = data
            bindAdapter(iNativeContext)
            setAdapterData()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        setSpringEnabled(false)
        val flexboxLayoutManager = FlexboxLayoutManager(context)
        // Words that do not fit within three flex lines are not laid out.
        flexboxLayoutManager.setMaxLine(3)
        layoutManager = flexboxLayoutManager
    }
}
