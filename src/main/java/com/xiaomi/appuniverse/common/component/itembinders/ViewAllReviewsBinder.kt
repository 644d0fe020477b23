/*
 * Makes the "view all" child clickable and, when it is tapped inside a DetailDirectFragment,
 * starts the app reviews page with that fragment's appDetail through AppDetailUtils.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailDirectFragment
import com.xiaomi.appuniverse.business_ui.detail.ViewAllReviewsComponent
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class ViewAllReviewsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeComponentBinder<ViewAllReviewsComponent>(iNativeContext) {
    init {
        // Registering the id here is what routes taps on tv_view_all to onChildClick below.
        addChildClickViewIds(R.id.tv_view_all)
    }
    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        data: ViewAllReviewsComponent,
        position: Int
    ) {
        val fragment = iNativeContext
        when(view.id) {
            R.id.tv_view_all -> {
                // Only a DetailDirectFragment supplies appDetail, so a tap from any other host
                // does nothing.
                if (fragment is DetailDirectFragment) {
                    AppDetailUtils.startAppReviewsPage(iNativeContext, fragment.appDetail)
                }
            }
        }
    }
}
