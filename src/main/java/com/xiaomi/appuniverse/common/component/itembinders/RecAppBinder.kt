/*
 * Binds recommended-app components. A click on the banner adds rId and sid extras to the item's
 * ref info, then sends the serialized data through the shared banner jump logic. The ref info is
 * read from the adapter entry at the clicked position, so the extras land on the object held in
 * the list. Binding also sets vertical padding, which depends on the hosting fragment.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchGuideFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.RecAppComponent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

class RecAppBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeComponentBinder<RecAppComponent>(iNativeContext) {

    init {
        addChildClickViewIds(R.id.component_recapp_banner)
    }
    /**
     * Returns null when the entry at the position is not a RecAppComponent or has no data.
     */
    private fun getRefInfo(position: Int): RefInfo? {
        var refInfo: RefInfo? = null
        val item = data[position]
        if (item is RecAppComponent) {
            val data = item.data
            if (data != null) {
                refInfo = data.itemRefInfo
            }
        }
        return refInfo
    }

    override fun onChildClick(holder: BaseViewHolder, view: View, component: RecAppComponent, position: Int) {
        super.onChildClick(holder, view, component, position)  // 调用父类方法

        val recAppData = component.data
        if (recAppData != null) {
            val refInfo = getRefInfo(position)
            if (refInfo != null) {
                // rId falls back to 0 when missing; sid comes from the context's analytics params,
                // or an empty string.
                refInfo.addExtraParam("rId", recAppData.rId ?: 0L)
            }
            if (refInfo != null) {
                refInfo.addExtraParam("sid", iNativeContext.getAnalyticsParams().get("sid")?.toString() ?: "")
            }

            // The jump still happens when refInfo is null; only the extras are skipped.
            JumpUtils.dealWithBannerJumps(
                iNativeContext,
                JSONObject(JSONParser.get().objectToJSON(recAppData)),
                refInfo,
                recAppData.getDownloadRefInfo(iNativeContext).getDownloadRef(),
                SharedElementAnimatorHelper.generateSharedElementIfSupport(view)
            )
        }
    }

    /**
     * Inside NativeSearchGuideFragment, adapter position 0 gets a top padding of dp_15_63 and
     * other rows get dp_10_54; elsewhere every row gets dp_10_54. The bottom padding is always
     * dp_10_54, and left and right keep their current values.
     */
    override fun bindItem(holder: BaseViewHolder, component: RecAppComponent) {
        super.bindItem(holder, component)
        val itemView = holder.itemView
        if (uiContext is NativeSearchGuideFragment) {
            var padding = AppGlobals.getResources()!!.getDimensionPixelSize(R.dimen.dp_10_54)
            // Padding is reset on every bind, so a recycled view does not keep the first row's top
            // padding.
            if (holder.adapterPosition == 0) {
                padding = AppGlobals.getResources()!!.getDimensionPixelSize(R.dimen.dp_15_63)
            }
            itemView.setPadding(
                itemView.paddingLeft,
                padding, itemView.paddingRight,
                AppGlobals.getResources()!!.getDimensionPixelSize(R.dimen.dp_10_54)
            )
        } else {
            itemView.setPadding(
                itemView.paddingLeft,
                AppGlobals.getResources()!!.getDimensionPixelSize(R.dimen.dp_10_54), itemView.paddingRight,
                AppGlobals.getResources()!!.getDimensionPixelSize(R.dimen.dp_10_54)
            )
        }
    }
}
