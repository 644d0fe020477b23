/*
 * Shows a horizontally scrolling list of rank categories, each holding a column of apps, inside a
 * LinearLayout. onBindData hides the view when there are no categories. Otherwise it filters each
 * category's apps, trims them all to one shared length and passes the list to ListAppRecyclerView
 * with a StartSnapHelper attached. Exposure analytics are delegated to the same RecyclerView.
 */
package com.xiaomi.appuniverse.business_ui.main.rank.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.RankCategoryListData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.utils.StartSnapHelper
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.view.ListAppRecyclerView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Trace

class RankCategoryView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    IBindable, INestedAnalyticInterface {
    private lateinit var rankCategoryListData: RankCategoryListData
    private lateinit var recyclerView: ListAppRecyclerView

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        return recyclerView.getExposeEventItems(isCompleteVisible)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int,
    ) {
        Trace.beginSection("RankCategoryView.onBindData")
        rankCategoryListData = data as RankCategoryListData
        val rankCategoryList = rankCategoryListData.rankCategory
        // Null or empty data collapses the view with GONE, and the next bind that has data sets it
        // VISIBLE again.
        if (rankCategoryList.isNullOrEmpty()) {
            this.visibility = View.GONE
            return
        }
        this.visibility = View.VISIBLE
        //横向分组应用显示3个，其他使用配置的行数，未配置时显示5个
        var defaultSize = when (data.componentType) {
            "horizontalGroupApps" -> 3
            else -> rankCategoryListData.uiConfig?.row ?: 5
        }
        // The first pass stores each category's filtered apps and lowers defaultSize to the
        // shortest non-empty filtered list. Categories whose filtered list is empty keep their old
        // listApp. Example: a limit of 5 and filtered sizes 4, 7 and 6 give a defaultSize of 4.
        rankCategoryListData.rankCategory?.forEach { categoryInfo ->
            val subAppList = categoryInfo.getFilteredApps()
            if (!subAppList.isNullOrEmpty()) {
                if (defaultSize > subAppList.size) {
                    defaultSize = subAppList.size
                }
                categoryInfo.listApp = subAppList
            }
        }

        // The second pass cuts every non-empty listApp to defaultSize, so in the example all three
        // columns show 4 apps.
        rankCategoryListData.rankCategory?.forEach { categoryInfo ->
            val subAppList = categoryInfo.listApp
            if (!subAppList.isNullOrEmpty()) {
                categoryInfo.listApp = categoryInfo.listApp!!.subList(0, defaultSize)
            }
        }
        // This runs on every bind, so any fling listener left by a previous bind is cleared before
        // a new StartSnapHelper is attached.
        recyclerView.onFlingListener = null
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        val helper = StartSnapHelper(dp2Px(10.91f))//左右滑动时候RecyclerView留着的边界
        helper.attachToRecyclerView(recyclerView)
        recyclerView.bindListData(iNativeContext, rankCategoryListData.rankCategory, 0)
        Trace.endSection()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        recyclerView = findViewById(R.id.recycler_view)
        DarkUtils.adaptDarkBackground(this)
    }
}
