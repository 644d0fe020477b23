/*
 * Base binder for card items. It reads exposure events from featured_item_view and resizes
 * IAdjustSize item views after the common binding. Item and child taps both become a jump built
 * from the AppInfoNative bean. Inside NativeSearchSugFragment, exposure also tags the card's ref
 * info with a visibility flag.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.IAdjustSize
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.cards.BaseCardsItemView
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

abstract class BaseCardItemBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : BaseNativeBeanBinder<AppInfoNative>(iNativeContext) {

    /**
     * Taps on these two views reach onChildClick, which forwards them to onClick, so they act like
     * a tap on the whole item.
     */
    init {
        addChildClickViewIds(
                R.id.shadow_content_view,
                R.id.app_icon
        )
    }

    /**
     * Returns null unless the view implements IAnalyticInterface. For a BaseCardsItemView, it
     * first stores isOptViewCompleteVisible(it, false) as the local view_visible param on the item
     * ref info. It then returns the events with the complete-visibility flag.
     */
    private fun getOptExposeEventItems(itemView: View): List<AnalyticParams>? =
        if (itemView is IAnalyticInterface) {
        val viewCompleteVisible = UIUtils.isViewCompleteVisible(itemView)
        (itemView as? BaseCardsItemView)?.let {
            val optViewCompleteVisible = UIUtils.isOptViewCompleteVisible(it, false)
            it.getItemRefInfoInterface()?.itemRefInfo?.addLocalOneTrackParams(
                "view_visible",
                optViewCompleteVisible
            )
        }
        itemView.getExposeEventItems(viewCompleteVisible)
    } else null

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val view = adapter.getViewByPosition(position, R.id.featured_item_view)
        //NativeSearchSugFragment特殊处理
        return when {
            // Search-suggestion screens take the extended path above. Other screens just pass the
            // complete-visibility flag, and a missing or non-analytic view gives null.
            iNativeContext is NativeSearchSugFragment -> view?.let { getOptExposeEventItems(it) }
            view is IAnalyticInterface -> view.getExposeEventItems(UIUtils.isViewCompleteVisible(view))
            else -> null
        }
    }

    override fun bindItem(holder: BaseViewHolder, data: AppInfoNative) {
        super.bindItem(holder, data)

        (holder.itemView as? IAdjustSize)?.let {
          // Sizing runs after super.bindItem and only for IAdjustSize views. It is given the
          // adapter's item count and this holder's adapter position.
          it.adjustViewSize(adapter.data.size, holder.adapterPosition, data.nativeItemUiConfig)
        }
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        data: AppInfoNative,
        position: Int
    ) {
        super.onChildClick(holder, view, data, position)
        onClick(holder, view, data, position)
    }

    override fun onClick(holder: BaseViewHolder, view: View, data: AppInfoNative, position: Int) {
        super.onClick(holder, view, data, position)

        JumpUtils.dealWithBannerJumps(iNativeContext,
                JSONObject(JSONParser.get().objectToJSON(data)), data.itemRefInfo)
    }
}
