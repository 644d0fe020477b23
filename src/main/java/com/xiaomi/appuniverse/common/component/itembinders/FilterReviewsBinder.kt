/*
 * Handles taps on the three filter tabs of a review list item. The tapped view id maps to a tab
 * index. The item view then marks that tab selected and returns its name, and the hosting fragment
 * reloads reviews for that index. Finally a click event carrying the index and the name is
 * tracked.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.FilterReviewsComponent
import com.xiaomi.appuniverse.business_ui.detail.FilterReviewsView
import com.xiaomi.appuniverse.business_ui.detail.IAppReviewsFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class FilterReviewsBinder(iNativeContext: INativeFragmentContext<BaseFragment>):
    BaseNativeComponentBinder<FilterReviewsComponent>(iNativeContext) {

    init {
        addChildClickViewIds(R.id.descView,R.id.rankView,R.id.ratingView)
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        data: FilterReviewsComponent,
        position: Int
    ) {
        val id=view.id
        var clickPosition=-1
        // Maps descView to 0, rankView to 1 and ratingView to 2, so indexes do not follow the
        // order of the cases. Any other id leaves -1 and the tap is ignored.
        when(id){
            R.id.descView->clickPosition=0
            R.id.ratingView->clickPosition=2
            R.id.rankView->clickPosition=1
        }
        // Both a known tab and a host implementing IAppReviewsFragment are required; otherwise
        // nothing is selected, reloaded or tracked.
        if(clickPosition>=0&&iNativeContext is IAppReviewsFragment){
            // Casts the row root to FilterReviewsView, so the layout must use that view as its
            // root or the cast throws.
            val view=holder.itemView as FilterReviewsView
            val itemName=view.chooseSelected(clickPosition)
            val reviewFragment=iNativeContext as IAppReviewsFragment
            reviewFragment.refreshPage(clickPosition,200)
            // data.data is forced non-null here. A null result from createOneTrackParams skips
            // both puts and the event.
            val params=OneTrackAnalyticUtils.createOneTrackParams(data.data!!.itemRefInfo)
            params?.put("item_position",clickPosition)
            params?.put("item_name",itemName)
            params?.let { OneTrackAnalyticUtils.trackEvent("click",it) }
        }
    }
}
