/*
 * Adds vertical spacing to single-app list rows so that runs of list app items stand apart from
 * neighbouring components. After the base bindItem, setViewMargin reads the neighbours of the
 * holder's adapter position in adapter.data. It then writes top and bottom margins into the item
 * view's MarginLayoutParams. Subclasses can change the margin size and the bottom rule.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.ViewGroup

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedListAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FirstIntensifyAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SugRichMediaComponent
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils

open class FeaturedListAppItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SingleItemListAppsBinder(iNativeContext) {

    override fun bindItem(holder: BaseViewHolder, component: SingleItemListAppsComponent) {
        super.bindItem(holder, component)
        setViewMargin(holder)
    }

    private fun setViewMargin(holder: BaseViewHolder) {
        val itemView = holder.itemView
        try {
            val position = holder.adapterPosition
            val count = adapter.data.size
            // A bound entry of another type, or an adapter position of -1, throws here and is
            // caught below, so the view keeps its previous margins.
            val currentComponent = adapter.data[position] as FeaturedListAppComponent
            val currentData = currentComponent.data
            val marginTop = if (isNeedSetMarginTop(holder, currentData)) getMargin() else 0
            val marginBottom = if (isNeedSetMarginBottom(holder, count, currentData)) getMargin() else 0
            val params = itemView.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = marginBottom
            params.topMargin = marginTop
        } catch (e: Exception) {
            Log.e("BaseNativeBinder", e.message.toString())
        }
    }

    private fun isNeedSetMarginTop(holder: BaseViewHolder, currentData: AppInfoNative?): Boolean {
        if (!TextUtils.isEmpty(currentData?.labelData?.title)) {
            return false
        }
        // A row gets a top margin when the entry before it is another kind of component. Position
        // 0 yields index -1, which isDifferentComponent rejects, so the first row gets a top
        // margin only outside the search suggestion screen.
        return if (isDifferentComponent(holder.adapterPosition - 1)) {
            true
        } else {
            holder.adapterPosition == 0 && iNativeContext.uiContext !is NativeSearchSugFragment
        }
    }

    open fun isNeedSetMarginBottom(
        holder: BaseViewHolder,
        count: Int,
        currentData: AppInfoNative?
    ): Boolean {
        val position = holder.adapterPosition + 1
        // The next entry must exist and must not be a list app item. At position 4 of 5 entries,
        // index 5 fails the range check, so the last row gets no bottom gap.
        return position in 1 until count && (adapter.data[position] !is FeaturedListAppComponent)
    }

    open fun getMargin(): Int {
        return dp2Px(7.2727275f)
    }

    private fun isDifferentComponent(index: Int): Boolean {
        return index >= 0 && index < adapter.data.size && (adapter.data[index] !is FeaturedListAppComponent) && adapter.data[index] !is FirstIntensifyAppComponent && (adapter.data[index] !is SugRichMediaComponent)
    }
}
