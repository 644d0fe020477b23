/*
 * Binds review items that scroll horizontally. For exposure, it finds the item's root view and, if
 * that view implements IAnalyticInterface, passes it the full-visibility check; otherwise it
 * returns null.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.detail.ReviewContent
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.MarketUtils
import java.util.HashMap

class HorizontalReviewItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeBeanBinder<ReviewContent>(iNativeContext) {

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val itemView = adapter.getViewByPosition(
            position,
            R.id.horizontal_review_item_root_view
        )
        return when (itemView) {
            is IAnalyticInterface -> {
                val isCompleteVisible = UIUtils.isViewCompleteVisible(itemView)
                itemView.getExposeEventItems(isCompleteVisible)
            }
            else -> null
        }
    }

    override fun onClick(
        holder: BaseViewHolder, view: View, data: ReviewContent,
        position: Int
    ) {
        super.onClick(holder, view, data, position)
        // Copies the binder's context into a local before it is passed to the detail launcher.
        val context = context
        // Opens the app detail screen for the review's app, passing its ref info and item type
        // along.
        MarketUtils.startAppDetailActivity(
            context, data.appId,
            1, data.itemRefInfo, data.appItemType
        )
        // The click event is tracked after the detail screen is started. It carries the adapter
        // position, the fixed item_type "comment", the card position and the app id.
        val trackParams = HashMap<String, Any?>()
        trackParams["item_position"] = position
        trackParams["item_type"] = "comment"
        trackParams["card_position"] = data.cardPosition
        trackParams["item_id"] = data.appId
        DetailTrackUtils.trackOneTrackEvent(iNativeContext, "click", trackParams)
    }
}
