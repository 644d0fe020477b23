/*
 * Base binder for FeaturedData items. Exposure events come from featured_item_view, and
 * IAdjustSize item views are resized before the common binding. Item and child taps both save the
 * item's local tracking params to H5_STORAGE preferences, then open its jump target.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.IAdjustSize
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedData
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.PrefUtils
import org.json.JSONObject

abstract class BaseFeaturedItemBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : BaseNativeBeanBinder<FeaturedData>(iNativeContext) {

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val view = adapter.getViewByPosition(position, R.id.featured_item_view)
        return if (view is IAnalyticInterface) {
            view.getExposeEventItems(UIUtils.isViewCompleteVisible(view))
        } else null
    }

    override fun bindItem(holder: BaseViewHolder, data: FeaturedData) {
        (holder.itemView as? IAdjustSize)?.let {
            // This sizing runs before super.bindItem, the opposite order to BaseCardItemBinder.
            it.adjustViewSize(adapter.data.size, holder.adapterPosition, data.nativeItemUiConfig)
        }
        super.bindItem(holder, data)
    }

    override fun onChildClick(holder: BaseViewHolder, view: View, data: FeaturedData, position: Int) {
        super.onChildClick(holder, view, data, position)
        // A child tap is handled exactly like a tap on the whole item.
        onClick(holder, view, data, position)
    }

    override fun onClick(holder: BaseViewHolder, view: View, data: FeaturedData, position: Int) {
        super.onClick(holder, view, data, position)

        val refInfo = data.itemRefInfo
        // When local tracking params exist, they are written under the _VIEW_STORAGE key as a JSON
        // object holding one oneTrackParams string, replacing any earlier value. When they are
        // null, the earlier value stays.
        refInfo.localOneTrackParams?.let {
            PrefUtils.setString(
                    "_VIEW_STORAGE",
                    JSONObject().put("oneTrackParams", it.toString()).toString(),
                    PrefUtils.PrefFile.H5_STORAGE
            )
        }
        JumpUtils.dealWithBannerJumps(iNativeContext,
                JSONObject(JSONParser.get().objectToJSON(data)), refInfo)
    }
}
