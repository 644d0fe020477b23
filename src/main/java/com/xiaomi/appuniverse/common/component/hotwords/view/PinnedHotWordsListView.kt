/*
 * Shows the pinned hot words as a list in a ListAppRecyclerView, bound from a HotWordsData bean's
 * hotWordsList. onFinishInflate finds the recycler, marks it fixed size and applies
 * dark-background handling. onBindData then binds the list and adds a single spacing decoration
 * whose span count is the adapter's item count at that moment. Binding an equal bean again does
 * nothing, and exposure analytics go to the recycler, giving null when it was not found.
 */
package com.xiaomi.appuniverse.common.component.hotwords.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.hotwords.HotWordsData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.utils.ListSpacingItemDecoration
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.view.ListAppRecyclerView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Trace

class PinnedHotWordsListView(context: Context?, attributeSet: AttributeSet?) :
    LinearLayout(context, attributeSet),
    IBindable,
    INestedAnalyticInterface {

    /**
     * Nullable because it is found in onFinishInflate; every use is a safe call, so a missing view
     * turns binding and analytics into no-ops.
     */
    private var recyclerView: ListAppRecyclerView? = null
    private var hotWordsData: HotWordsData? = null

    private fun initDecoration() {
        // A decoration is added only when none exists, so repeated binds do not stack spacing; the
        // span count set at that time stays, e.g. a first bind with 4 words keeps 4 even if a
        // later list has 6.
        if (recyclerView?.itemDecorationCount == 0) {
            recyclerView?.let {
                // Without an adapter the span count is 0.
                val spanCount = it.adapter?.itemCount ?: 0
                it.addItemDecoration(
                    ListSpacingItemDecoration(
                        spanCount,
                        dp2Px(4f),
                        dp2Px(21.818182f)
                    )
                )
            }
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        return recyclerView?.getExposeEventItems(isCompleteVisible)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        Trace.beginSection("PinnedHotWordsListView.onBindData")
        val hotWordsData = data as? HotWordsData ?: return

        if (hotWordsData != this.hotWordsData) {
            this.hotWordsData = hotWordsData
            recyclerView?.bindListData(iNativeContext, hotWordsData.hotWordsList, 0)
            // This runs after bindListData so the item count reflects the list just bound.
            initDecoration()
            Trace.endSection()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        recyclerView = findViewById(R.id.recycler_view)
        // Changes to the adapter's contents are taken not to change the recycler's own size.
        recyclerView?.setHasFixedSize(true)
        DarkUtils.adaptDarkBackground(this)
    }
}
