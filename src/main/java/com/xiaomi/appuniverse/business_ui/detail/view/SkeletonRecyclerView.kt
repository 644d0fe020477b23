/*
 * Shows a list of beans through one binder adapter and reports item exposure via a
 * RecyclerViewExposureHelper scroll listener. Its layout manager cannot scroll. bindListData
 * resets the layout manager and decorations on every call, but it creates the adapter and listener
 * only on the first call.
 */
package com.xiaomi.appuniverse.business_ui.detail.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.common.component.base.BaseBeanBinderAdapter
import com.xiaomi.appuniverse.common.component.base.BaseNativeRecyclerView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.RecyclerViewExposureHelper
import com.xiaomi.appuniverse.ui.BaseFragment

class SkeletonRecyclerView(context: Context, attrs: AttributeSet) : BaseNativeRecyclerView(context, attrs) {

    private var binderAdapter: BaseBeanBinderAdapter<BaseNativeBean>? = null

    fun bindListData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: List<BaseNativeBean>?,
        orientation: Int
    ) {
        // A new manager prefetching 5 items is installed on every bind, so the orientation can
        // change between binds.
        val manager = DisableLinearLayoutManager(context, orientation, false)
        manager.initialPrefetchItemCount = 5
        layoutManager = manager
        setHasFixedSize(true)

        // The count is read first and index 0 is removed each time, because every removal shifts
        // the remaining decorations down.
        val decorationCount = itemDecorationCount
        for (i in 0 until decorationCount) {
            removeItemDecorationAt(0)
        }
        setSpringEnabled(orientation == RecyclerView.HORIZONTAL)

        // Creating the adapter and listener only once keeps repeated binds from stacking duplicate
        // scroll listeners.
        if (binderAdapter == null) {
            binderAdapter =
                BaseBeanBinderAdapter(iNativeContext)
            addOnScrollListener(RecyclerViewExposureHelper(iNativeContext, binderAdapter!!))
            adapter = binderAdapter
        }
        // The list is replaced only when it is not equal to the current one, so rebinding the same
        // data skips the adapter update.
        if (binderAdapter?.data != data) binderAdapter?.setDataList(data)
    }

    /**
     * Both scroll checks return false, so the manager reports no scrolling in either direction.
     */
    class DisableLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
        LinearLayoutManager(context, orientation, reverseLayout) {

        override fun canScrollHorizontally(): Boolean {
            return false
        }

        override fun canScrollVertically(): Boolean {
            return false
        }
    }
}
