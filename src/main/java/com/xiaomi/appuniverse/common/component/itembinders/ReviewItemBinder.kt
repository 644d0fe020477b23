/*
 * Binds a review card and opens AppReviewsActivity from two links on it. The more-comments link
 * opens one review's detail page, with app data taken from whichever detail or reviews fragment
 * hosts the list. The show-my-comment link opens the account's review list, but only on
 * DetailCommentFragment for a myComment card. bindItem hides that second link in exactly the cases
 * the click handler ignores, so the visible link and the handler agree.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppReviewsActivity
import com.xiaomi.appuniverse.business_ui.detail.BaseReviewsFragment
import com.xiaomi.appuniverse.business_ui.detail.DetailCommentFragment
import com.xiaomi.appuniverse.business_ui.detail.DetailDirectFragment
import com.xiaomi.appuniverse.business_ui.detail.ReviewItemComponent
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment
import org.json.JSONObject

class ReviewItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeComponentBinder<ReviewItemComponent>(iNativeContext) {
    override fun onChildClick(holder: BaseViewHolder, view: View, data: ReviewItemComponent, position: Int) {
        val bean = data.data
        if (view.id == R.id.tv_more_comment) {
            // The host gives the app it shows as itemId and app_detail, which the page's fragment
            // (a BaseReviewsFragment) requires; the reviews pages (all reviews, the account's
            // reviews, a review's page) are BaseReviewsFragments.
            val intent = Intent(iNativeContext.uiContext.context(), AppReviewsActivity::class.java)
            // Host types are tested in this order, and only the first match fills itemId and
            // app_detail. A host of none of these types still starts the activity, without either
            // extra.
            if (iNativeContext is DetailCommentFragment) {
                intent.putExtra("itemId", (iNativeContext as DetailCommentFragment).appId)
                intent.putExtra("app_detail",
                    (iNativeContext as DetailCommentFragment).getAppDetail())
            } else if (iNativeContext is BaseReviewsFragment) {
                intent.putExtra("itemId",
                    (iNativeContext as BaseReviewsFragment).getAppDetail()?.appInfo?.appId.toString())
                intent.putExtra("app_detail", (iNativeContext as BaseReviewsFragment).getAppDetail())
            } else if (iNativeContext is DetailDirectFragment) {
                intent.putExtra("itemId",
                    (iNativeContext as DetailDirectFragment).appDetail?.appInfo?.appId.toString())
                intent.putExtra("app_detail",
                    (iNativeContext as DetailDirectFragment).appDetail)
            }
            // The shared extras go on after the host-specific ones. extra_query_params is the
            // page's parameter JSON passed through JSONObject and back to a string. commentId is
            // null when the card has no data or no main review.
            intent.run {
                putExtra("ref", iNativeContext.pageRefInfo.downloadRef)
                putExtra("extra_query_params", JSONObject(iNativeContext.pageRefInfo.getAllParamsJSONString(true)).toString())
                putExtra("pageType", "reviewDetail")
                putExtra("title", context.getString(R.string.detail_comment_detail_title))
                putExtra("commentId", bean?.main?.id)
                iNativeContext.uiContext.context().startActivity(this)
            }
        } else if (view.id == R.id.tv_show_my_comment) {
            // Repeats bindItem's visibility test, so a click only acts when the link is shown.
            // This page gets no itemId or commentId, only the card's title, the ref and query
            // params, and the host's app detail.
            if (iNativeContext is DetailCommentFragment && (bean?.componentType ?: null) == "myComment") {
                val intent = Intent((iNativeContext as DetailCommentFragment).context(), AppReviewsActivity::class.java)
                intent.run {
                    putExtra("pageType", "myReviewList")
                    putExtra("title", bean?.title)
                    putExtra("ref", iNativeContext.pageRefInfo.downloadRef)
                    putExtra("extra_query_params", JSONObject(iNativeContext.pageRefInfo.getAllParamsJSONString(true)).toString())
                    putExtra("app_detail", (iNativeContext as DetailCommentFragment).getAppDetail())
                    (iNativeContext as DetailCommentFragment).context().startActivity(this)
                }
            }
        }
    }

    /**
     * Only the "myComment" card on the comment fragment shows tv_show_my_comment, where the click
     * above opens the user's reviews.
     */
    override fun bindItem(holder: BaseViewHolder, component: ReviewItemComponent) {
        super.bindItem(holder, component)
        // Set on every bind in both directions, since a recycled holder that showed the link for a
        // myComment card must hide it for any other card.
        holder.setGone(R.id.tv_show_my_comment,
            !(iNativeContext is DetailCommentFragment && component.data?.componentType == "myComment"))
    }

    init{
        // Registers both links so their clicks reach onChildClick, which tells them apart by view
        // id.
        addChildClickViewIds(R.id.tv_show_my_comment,R.id.tv_more_comment)
    }

}
