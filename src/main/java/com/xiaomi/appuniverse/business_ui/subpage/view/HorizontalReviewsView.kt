/*
 * Shows a card that holds a horizontal list of reviews. onBindData puts the card position and item
 * type on the card data and on each comment, then passes the comments to rvReviews. This way each
 * HorizontalReviewItemView can read its cardPosition. Exposure items come from the list only when
 * the list is fully visible.
 */
package com.xiaomi.appuniverse.business_ui.subpage.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.HorizontalReviewsData
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.view.ListAppRecyclerView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.minicard.widget.SpaceItemDecoration
import com.xiaomi.appuniverse.util.ResourceUtils

class HorizontalReviewsView(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), INestedAnalyticInterface, IBindable {
    private lateinit var horizontalReviewsData: HorizontalReviewsData
    /**
     * Found in onFinishInflate; getExposeEventItems and onBindData both rely on that having run.
     */
    private lateinit var rvReviews: ListAppRecyclerView
    /**
     * Copied onto every comment as appItemType during bind, so it must be set before onBindData to
     * take effect.
     */
    var itemType: String? = null


    override fun onFinishInflate() {
        super.onFinishInflate()
        rvReviews = findViewById(R.id.rv_reviews)
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        val itemList: MutableList<AnalyticParams> = ArrayList()
        // Visibility is judged from rvReviews itself, not from isCompleteVisible. When the list is
        // fully shown, its items are requested with true; a null result adds nothing.
        if (UIUtils.isViewCompleteVisible(rvReviews)) {
            rvReviews.getExposeEventItems(true)?.let { list ->
                itemList.addAll(list)
            }
        }

        return itemList
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        horizontalReviewsData = data as HorizontalReviewsData
        horizontalReviewsData.initCardPosition(position)
        // A null comments list skips this loop, and the null is still passed on to bindListData.
        horizontalReviewsData.comments?.forEach {
            it.initCardPosition(position)
            it.appItemType = itemType
        }
        rvReviews.bindListData(iNativeContext, horizontalReviewsData.comments, 0)
        rvReviews.addItemDecoration(SpaceItemDecoration(ResourceUtils.dp2px(10.91f)))
    }
}
