/*
 * Shows either the empty-result block or the tips block of the search tips layout, chosen by the
 * fragment context's emptyResult value.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SearchTipsComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class SearchTipsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeComponentBinder<SearchTipsComponent>(iNativeContext) {

    override fun bindItem(holder: BaseViewHolder, data: SearchTipsComponent) {
        super.bindItem(holder, data)
        val emptyResult = iNativeContext.emptyResult
        // Both branches set both views because a held view keeps its last visibility, so exactly
        // one of the two ends up VISIBLE. A null value, or one whose toBoolean() is false, shows
        // the tips. Views that are missing are skipped.
        if (emptyResult != null && emptyResult.toBoolean()) {
            val emptyResultView = holder.itemView.findViewById<View>(R.id.empty_result_container)
            if (emptyResultView != null) {
                emptyResultView.visibility = View.VISIBLE
            }
            val tipsContainerView = holder.itemView.findViewById<View>(R.id.tips_container)
            if (tipsContainerView != null) {
                tipsContainerView.visibility = View.GONE
            }
        } else {
            val emptyResultView = holder.itemView.findViewById<View>(R.id.empty_result_container)
            if (emptyResultView != null) {
                emptyResultView.visibility = View.GONE
            }
            val tipsContainerView = holder.itemView.findViewById<View>(R.id.tips_container)
            if (tipsContainerView != null) {
                tipsContainerView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * This layout must contain empty_result_container and tips_container for the switch in
     * bindItem to have any effect.
     */
    override fun getLayoutId(): Int {
        return R.layout.component_search_tips_layout
    }
}
