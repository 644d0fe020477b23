/*
 * Binds horizontal card items through BaseCardItemBinder and, on the search suggestion screen,
 * turns the action button's pre-arrange step into a search. bindItem first runs the base binding.
 * Then, only when the context is a NativeSearchSugFragment and the item view is a
 * HorizontalCardsItemView, it sets a listener. That listener builds a SearchQuery from the app's
 * display name and package name and runs it on the hosting SearchActivityPhone.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.cards.HorizontalCardsItemView
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.SearchActivityPhone

import org.json.JSONObject

class FeaturedHorizontalCardsItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseCardItemBinder(iNativeContext) {
    init {
        addChildClickViewIds(R.id.native_banner_item_view, R.id.app_item_view)
    }

    override fun bindItem(holder: BaseViewHolder, data: AppInfoNative) {
        super.bindItem(holder, data)
        if (iNativeContext is NativeSearchSugFragment) {
            val view = holder.itemView
            if (view is HorizontalCardsItemView) {
                val actionContainer: ActionContainer? = view.findViewById(R.id.action_container)
                // Set again on every bind, so the listener captures the app now bound to this
                // recycled holder rather than an earlier one.
                actionContainer?.helper?.beforeArrangeListener = android.view.View.OnClickListener { _ ->
                    val jsonObject = JSONObject().put("packageName", data.packageName)
                    val query = SearchQuery(
                        data.displayName,
                        "suggestion_video_card",
                        jsonObject.toString()
                    )
                    (uiContext.context() as SearchActivityPhone).search(query)
                }
            }
        }
    }
}
