/*
 * Binds a ListAppsData block to an optional HTML-styled title and a ListAppRecyclerView of its
 * filtered apps. Exposure analytics requests are forwarded to that list. Child views are looked up
 * in onFinishInflate, so they are null until inflation finishes.
 */
package com.xiaomi.appuniverse.common.component.search_collection

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.view.ListAppRecyclerView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.showIf

class NativeSearchCollectionAppsView(context: Context, attrs: AttributeSet?)
    : LinearLayout(context, attrs), IBindable, IAnalyticInterface {

    private var recyclerView: ListAppRecyclerView? = null
    private var titleView: TextView? = null
    private var listAppsData: ListAppsData? = null

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Data equal to the last bound data returns early, so the list is not rebound. A bean that
        // is not ListAppsData also leaves the earlier content showing.
        if (listAppsData == data) {
            return
        }
        if (data !is ListAppsData) {
            return
        }
        listAppsData = data
        val title = listAppsData?.title
        // A null or empty title hides the view and leaves its old text in place.
        titleView?.showIf(!title.isNullOrEmpty())
        if (!title.isNullOrEmpty()) {
            titleView?.text = TextUtils.getHtmlStyleText(title)
        }
        recyclerView?.bindListData(iNativeContext, data.getFilteredApps(), 1)
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        // Returns null when the recycler view was not found.
        return recyclerView?.getExposeEventItems(isCompleteVisible)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
    }

    private fun initView() {
        recyclerView = findViewById(R.id.recycler_view)
        // The title id comes from the banner library's R class, not the app's own R.
        titleView = findViewById(com.youth.banner.R.id.title)
    }
}
