/*
 * Binds a banner component on top of Three2TwoBinder. A click on the banner image serializes the
 * component's data to JSON and hands it to JumpUtils to open its target. When the data holds both
 * a web view picture and a url, the click first rewrites the data to point at that url. Each bind
 * resets the card's vertical padding, which differs only on NativeSearchGuideFragment, where the
 * first row gets its own top padding.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchGuideFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.RecommendComponent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.TextUtils
import org.json.JSONObject

class RecommendBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : Three2TwoBinder<RecommendComponent>(iNativeContext) {
    override fun onChildClick(holder: BaseViewHolder, view: View, component: RecommendComponent, position: Int) {
        super.onChildClick(holder, view, component, position)
        // The data is changed in place. After a web view click, the component keeps the web view
        // title, featuredType 3 and link on later binds and clicks.
        val data = component.data
        data?.run {
            // a web view banner jumps to its own url
            if (!TextUtils.isEmpty(webViewPic) && !TextUtils.isEmpty(webViewUrl)) {
                title = webViewTitle
                featuredType = 3
                link = webViewUrl
            }
            // Serialization comes after the rewrite, so the jump sees the overwritten fields. With
            // null data, nothing past super runs.
            JumpUtils.dealWithBannerJumps(iNativeContext, JSONObject(JSONParser.get().objectToJSON(this)),
                itemRefInfo, getDownloadRefInfo(iNativeContext).ref)
        }
    }

    override fun bindItem(holder: BaseViewHolder, component: RecommendComponent) {
        super.bindItem(holder, component)
        val rootView = holder.itemView
        // Padding is set on every bind, in both branches, because a recycled holder may carry
        // another row's or the other branch's top padding.
        if (uiContext is NativeSearchGuideFragment) {
            var paddingTop = 0
            // Only row 0 gets dp_15_63. Any other adapterPosition, including RecyclerView's
            // no-position value -1, gets component_margin_top_10.
            paddingTop = if (holder.adapterPosition == 0) {
                AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_15_63)
            } else {
                AppGlobals.getResources().getDimensionPixelSize(R.dimen.component_margin_top_10)
            }
            rootView.setPadding(rootView.paddingLeft,
                    paddingTop,
                    rootView.paddingRight,
                    AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_10_54))
        } else {
            rootView.setPadding(rootView.paddingLeft, AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_10_54), rootView.paddingRight,
                    AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_10_54)) // 调整顶部间距
        }
    }

    init {
        addChildClickViewIds(R.id.component_recommend_banner_iv)
    }
}
