/*
 * Binds the ratings-and-reviews block and registers review_all as a clickable child that opens the
 * full reviews page.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailDirectFragment
import com.xiaomi.appuniverse.business_ui.detail.RatingsAndReviewsComponent
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class RatingsAndReviewsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeComponentBinder<RatingsAndReviewsComponent>(iNativeContext) {

    /**
     * Acts only when the host context is a DetailDirectFragment, because the reviews page needs
     * that fragment's appDetail; any other click is ignored, and super is not called.
     */
    override fun onChildClick(holder: BaseViewHolder, view: View, data: RatingsAndReviewsComponent, position: Int) {
        if (view.id == R.id.review_all && iNativeContext is DetailDirectFragment) {
            AppDetailUtils.startAppReviewsPage(iNativeContext, (iNativeContext as DetailDirectFragment).appDetail)
        }
    }

    init {
        addChildClickViewIds(R.id.review_all)
    }
}
