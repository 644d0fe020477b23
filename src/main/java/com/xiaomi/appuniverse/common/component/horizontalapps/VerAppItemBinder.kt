/*
 * Binds one app item inside a horizontal row and reports its exposure for analytics. Binding runs
 * the parent binder and then sets side margins from the item's UI config, so only the row's outer
 * edges get spacing. On the search suggestion screen it also hooks the item's action container to
 * start a search for that app. For exposure, it checks whether the icon or the whole container is
 * fully visible and asks the container for event items when it implements IAnalyticInterface. The
 * search suggestion path also records an extra visibility flag on the item's reference info.
 */
package com.xiaomi.appuniverse.common.component.horizontalapps

import android.view.View
import android.view.ViewGroup

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.horizontalapps.view.VerAppItemConfigView
import com.xiaomi.appuniverse.common.component.horizontalapps.view.VerAppItemWrapperView
import com.xiaomi.appuniverse.common.component.itembinders.AppInfoNativeBinder
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.SearchActivityPhone
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils

import org.json.JSONObject

/**
 * 横版单个app展示
 */
class VerAppItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    AppInfoNativeBinder(iNativeContext) {

    /**
     * Returns the item view only when a UI config exists; otherwise it returns null and leaves the
     * margins as they were. Big or big-icon items win over the extra-small sizes when several
     * flags are set.
     */
    private fun adjustItemViewSize(holder: BaseViewHolder, appInfo: AppInfoNative): View? {
        var adjustedItemView: View? = null
        val uiConfig = appInfo.nativeItemUiConfig
        if (uiConfig != null) {
            var horizontalMargin = dp2Px(12.72f)
            if (uiConfig.bigIcon == true || uiConfig.isBig) {
                horizontalMargin = dp2Px(14.54f)
            } else if (uiConfig.isXSmall || uiConfig.isXXSmall) {
                horizontalMargin = dp2Px(10.54f)
            }
            val itemView = holder.itemView
            adjustedItemView = itemView
            val layoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams

            //第一个只保留leftMargin, 最后一个只保留rightMargin, 其余清零
            val position = holder.adapterPosition
            // In a five-item list, position 0 keeps only the left margin, position 4 only the
            // right, and positions 1 to 3 get none. A single item is position 0, so it gets only
            // the left margin.
            if (position == 0) {
                layoutParams.leftMargin = horizontalMargin
                layoutParams.rightMargin = 0
            } else if (position == adapter.data.size - 1) {
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = horizontalMargin
            } else {
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = 0
            }
        }
        return adjustedItemView
    }

    /**
     * A missing icon or container view counts as not fully visible. Outside the search suggestion
     * screen, an absent container or one that is not an IAnalyticInterface yields null.
     */
    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val mContainer = adapter.getViewByPosition(
            position,
            R.id.ver_app_item_container
        ) as VerAppItemConfigView?
        val appInfo = adapter.getItemOrNull(position) as AppInfoNative?
        val exposeIcon = appInfo?.exposeIcon ?: false
        val completeVisible: Boolean
        // With exposeIcon set, only the icon needs to be fully visible, so a partly clipped label
        // still counts as exposed.
        completeVisible = if (exposeIcon) {
            val iconView = adapter.getViewByPosition(position, R.id.app_icon)
            iconView != null && UIUtils.isViewCompleteVisible(iconView)
        } else {
            mContainer != null && UIUtils.isViewCompleteVisible(mContainer)
        }

        if (iNativeContext is NativeSearchSugFragment) {
            return getOptExposeEventItems(position, exposeIcon, mContainer, completeVisible)
        }
        return if (mContainer is IAnalyticInterface) {
            (mContainer as IAnalyticInterface).getExposeEventItems(completeVisible)
        } else {
            null
        }
    }

    /**
     * Computes a second visibility flag with the optimized check, passing true for the icon and
     * false for the container. It stores that flag as the view_visible local tracking param. The
     * returned events are still built from the plain completeVisible value passed in.
     */
    private fun getOptExposeEventItems(
        position: Int,
        exposeIcon: Boolean,
        container: VerAppItemConfigView?,
        completeVisible: Boolean
    ): List<AnalyticParams>? {
        val mCompletelyVisibility: Boolean
        if (exposeIcon) {
            val iconView = adapter.getViewByPosition(position, R.id.app_icon)
            mCompletelyVisibility = if (iconView != null) UIUtils.isOptViewCompleteVisible(
                iconView,
                true
            ) else false
        } else {
            mCompletelyVisibility =
                if (container != null) UIUtils.isOptViewCompleteVisible(
                    container,
                    false
                ) else false
        }
        // In debug builds, logs both visibility results side by side so the two checks can be
        // compared for the same item.
        if (MarketUtils.DEBUG) {
            val info = adapter.getItemOrNull(position) as AppInfoNative?
            Log.e(
                "BaseNativeBinder",
                "${info?.displayName ?: ""} $completeVisible  $mCompletelyVisibility $container"
            )
        }
        var result: List<AnalyticParams>?
        if (container is IAnalyticInterface) {
            // The param is attached to the item's ref info before the container collects its
            // events.
            container.getItemRefInfoInterface()?.getItemRefInfo()
                ?.addLocalOneTrackParams("view_visible", mCompletelyVisibility)
            result = (container as IAnalyticInterface).getExposeEventItems(completeVisible)
        } else {
            result = null
        }
        return result
    }

    /**
     * The parent binder runs first; margins are then applied from this item's own UI config.
     */
    override fun bindItem(holder: BaseViewHolder, data: AppInfoNative) {
        super.bindItem(holder, data)
        adjustItemViewSize(holder, data)
        // Only wrapper item views on the search suggestion screen get the listener. The host
        // context must be a SearchActivityPhone, or the cast inside the click handler throws.
        if (iNativeContext is NativeSearchSugFragment) {
            val itemView = holder.itemView
            if (itemView is VerAppItemWrapperView) {
                val verAppItemConfigView =
                    itemView.getContainerView()?.findViewById<ActionContainer>(R.id.verAppItemContainer)
                verAppItemConfigView?.helper
                    ?.beforeArrangeListener = object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val jsonObject =
                                JSONObject().put("packageName", data.packageName)
                            (uiContext.context() as SearchActivityPhone).search(
                                SearchQuery(
                                    data.displayName,
                                    "suggestion_horiz",
                                    jsonObject.toString()
                                )
                            )
                        }

                    }
            }
        }
    }
}
