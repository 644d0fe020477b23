/*
 * Base binder for app items laid out horizontally. It works out exposure analytics and lets
 * subclasses size each item view after binding. getExposeEventItems finds the item view and
 * measures its visibility. When the item data asks to expose its icon, it measures the icon view
 * instead. In a NativeSearchGuideFragment context it goes through getOptExposeEventItems, which
 * also stores a second visibility check as a local tracking parameter. Elsewhere it asks the item
 * view directly for its events.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchGuideFragment
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.BaseHorizontalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils

abstract class HorizontalAppItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    AppInfoNativeBinder(iNativeContext) {
    /**
     * Called from bindItem after the base binding, with the holder's adapter position. That
     * position can be -1 when the holder is not tied to an adapter position.
     */
    abstract fun adjustItemViewSize(itemView: BaseHorizontalItemView, position: Int)

    private fun getOptExposeEventItems(
        position: Int,
        exposeIcon: Boolean,
        itemView: BaseHorizontalItemView?,
        isCompleteVisible: Boolean
    ): List<AnalyticParams>? {
        // Uses isOptViewCompleteVisible rather than the isCompleteVisible value passed in. A
        // missing view counts as not visible.
        val isCompleteVisibleAllView = if (exposeIcon) {
            adapter.getViewByPosition(position, R.id.app_icon)
                ?.let { UIUtils.isOptViewCompleteVisible(it, true) }
                ?: false
        } else {
            itemView?.let { UIUtils.isOptViewCompleteVisible(it, false) }
                ?: false
        }

        if (MarketUtils.DEBUG) {
            var message = ""
            if (adapter.getItemOrNull(position) != null) {
                // Assumes the item is an AppInfoNative; any other item type throws
                // ClassCastException here.
                message = (adapter.getItemOrNull(position) as AppInfoNative).displayName ?: ""
            }
            message += " $isCompleteVisible  $isCompleteVisibleAllView $itemView"
            Log.e("BaseNativeBinder", message)
        }
        return when (itemView) {
            is IAnalyticInterface -> {
                itemView.run {
                    // The value recorded as view_visible comes from the second check, while the
                    // returned events still use isCompleteVisible. A view that is not an
                    // IAnalyticInterface gets neither.
                    getItemRefInfoInterface()?.itemRefInfo?.addLocalOneTrackParams(
                        "view_visible",
                        isCompleteVisibleAllView
                    )
                    getExposeEventItems(isCompleteVisible)
                }
            }
            else -> null
        }
    }

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val itemView = adapter.getViewByPosition(
            position,
            R.id.native_app_item_view
        ) as BaseHorizontalItemView?
        //若app使用card_icon进行展示，则将其曝光也放入该view
        val exposeIcon = if (adapter.getItemOrNull(position) != null) {
            (adapter.getItemOrNull(position) as AppInfoNative).exposeIcon ?: false
        } else {
            false
        }
        // With exposeIcon true, only the app_icon view has to be fully visible. For example, an
        // item partly scrolled off with its icon still whole counts as visible.
        val isCompleteVisible = if (exposeIcon) {
            adapter.getViewByPosition(position, R.id.app_icon)
                ?.let { UIUtils.isViewCompleteVisible(it) } ?: false
        } else {
            itemView?.let { UIUtils.isViewCompleteVisible(it) } ?: false
        }
        // A null item view, or one that is not an IAnalyticInterface, yields null on either path.
        return if (iNativeContext is NativeSearchGuideFragment) {
            getOptExposeEventItems(position, exposeIcon, itemView, isCompleteVisible)
        } else when (itemView) {
            is IAnalyticInterface -> itemView.getExposeEventItems(isCompleteVisible)
            else -> null
        }
    }

    override fun bindItem(holder: BaseViewHolder, data: AppInfoNative) {
        super.bindItem(holder, data)
        // Casts the root item view to BaseHorizontalItemView, so every subclass layout needs a
        // root of that type.
        adjustItemViewSize(holder.itemView as BaseHorizontalItemView, holder.adapterPosition)
    }
}
