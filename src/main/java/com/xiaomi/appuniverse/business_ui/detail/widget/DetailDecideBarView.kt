/*
 * Binds an app detail to the parent decide bar and decides what a tapped header card does. It
 * hands the header card list and the cache flag to the parent binding, then installs a click
 * listener that branches on the card's type. A "rank" card goes to AppDetailUtils.clickRank. A
 * "comment" card switches to the comment tab inside AppDetailFragmentV3 or opens the reviews page
 * elsewhere, and is tracked in both cases.
 */
package com.xiaomi.appuniverse.business_ui.detail.widget

import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.business_ui.detail.AppDetailFragmentV3
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DecideBarAdapter
import com.xiaomi.appuniverse.business_ui.detail.DecideBarView
import com.xiaomi.appuniverse.business_ui.detail.DetailTabType
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.HeaderCardInfo
import com.xiaomi.appuniverse.ui.BaseFragment

open class DetailDecideBarView(context: Context, attrs: AttributeSet) : DecideBarView(context, attrs) {


	/**
	 * 扩展bindData方法
	 */
	fun bindData(iNativeContext: INativeFragmentContext<BaseFragment>, appDetail: AppDetailV3) {
		// A null appInfo passes null as the card list.
		super.bindData(iNativeContext, appDetail.appInfo?.headerCardInfos, appDetail.fromCache)

		// The listener captures this call's iNativeContext and appDetail, so clicks act on the
		// most recently bound detail.
		setOnItemClickListener(object : DecideBarAdapter.OnItemClickListener {
			override fun onItemClick(cardInfo: HeaderCardInfo, position: Int) {
				// Types other than "rank" and "comment" do nothing.
				when (cardInfo.type) {
					"rank" -> AppDetailUtils.clickRank(iNativeContext, cardInfo, position)
					"comment" -> {
						//评论跳转
						if (iNativeContext is AppDetailFragmentV3) {
							// Inside the detail fragment the comment tab is selected in place
							// instead of opening a separate page.
							iNativeContext.handleSelectedSubTag(DetailTabType.NATIVE_COMMENT_TAB.tag)
						} else {
							AppDetailUtils.startAppReviewsPage(iNativeContext, appDetail)
						}
						//埋点
						AppDetailUtils.trackCommentClick(iNativeContext, cardInfo, position)
					}
				}
			}
		})
	}
}
