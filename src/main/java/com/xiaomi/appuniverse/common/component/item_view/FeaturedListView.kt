/*
 * Section view that shows a label above a list of featured banners. Inflation wires up the label
 * and the recycler, and binding passes the FeaturedListData's label data to the label and its
 * banner list to the recycler. Exposure events come from the recycler. A repeat bind with an equal
 * bean is skipped, so padding and child binds change only when the data changes.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedListData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.view.ListAppRecyclerView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Trace

class FeaturedListView : LinearLayout,
        IBindable, INestedAnalyticInterface {
    private lateinit var labelView: CommonLabelView
    private lateinit var recyclerView: ListAppRecyclerView
    private lateinit var featuredListData: FeaturedListData


    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)


    override fun onFinishInflate() {
        super.onFinishInflate()
        labelView = findViewById(R.id.label)
        recyclerView = findViewById(R.id.recycler_view)
        // A fixed size tells RecyclerView that adapter content changes won't alter its own size,
        // so it can skip a full layout pass on updates.
        recyclerView.setHasFixedSize(true)
        DarkUtils.adaptDarkBackground(this)
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("FeaturedListView.onBindData")
        if (!::featuredListData.isInitialized || data != featuredListData) {

            featuredListData = data as FeaturedListData

            val labelData = featuredListData.labelData
            // Without a title the top padding is 15.27dp, and with a title it drops to 10.91dp;
            // left, right and bottom padding keep their inflated values.
            if (!labelData.showTitle()) {
                setPadding(paddingLeft, 15.27f.dp2Px(), paddingRight, paddingBottom)
            } else {
                setPadding(paddingLeft, 10.91f.dp2Px(), paddingRight, paddingBottom)
            }

            labelView.onBindItem(iNativeContext, labelData)
            recyclerView.bindListData(iNativeContext, featuredListData.bannerList, 0)
        }
        Trace.endSection()
    }


    /**
     * Returns whatever the recycler reports, null included, so the choice of which items count as
     * visible is left to the recycler.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        return recyclerView.getExposeEventItems(isCompleteVisible)
    }


}
