/*
 * Shows a row of header cards in a RecyclerView with vertical dividers and a custom layout
 * manager, and reports their exposure events when fully visible. The configuration setters and the
 * isMatchParent and isDarkBackground flags must be set before the first bindData with a non-null
 * list, because bindData copies them into the adapter only when it creates it. bindData then sets
 * horizontal padding from the item count, passes the list to the adapter and may swap the divider
 * drawable for a theme one.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.subpage.SubpageCardActivity
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.BaseNativeRecyclerView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.HeaderCardInfo
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.DeviceUtils

open class DecideBarView constructor(context: Context, attrs: AttributeSet) :
    BaseNativeRecyclerView(context, attrs), INestedAnalyticInterface {

    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    var decideBarAdapter: DecideBarAdapter? = null
    private var itemLayoutId: Int? = null
    var isDarkBackground = false
    var isMatchParent = false
    /**
     * Defaults to the usable screen width and is read only when the adapter is created.
     */
    private var decideBarViewWidth: Int = DeviceUtils.getUsableScreenWidth(context)
    private var divider: DecideBarItemDecoration = DecideBarItemDecoration()
    /**
     * Side padding used when four or fewer items are shown; a nonzero paddingStart from the layout
     * attributes replaces it in init.
     */
    private var paddingWidth: Int = dp2Px(29.09f)

    init {
        //item纵向分割线
        val lightDividerRes = R.drawable.bg_decide_bar_divider
        val darkDividerRes = R.drawable.bg_decide_bar_divider_dark
        // In a SubpageCardActivity both arguments are the light drawable, so the divider stays
        // light there whatever the dark setting.
        val dividerResource = DarkUtils.adaptDarkRes(
            lightDividerRes,
            if (context is SubpageCardActivity) lightDividerRes else darkDividerRes
        )
        val divide = AppGlobals.getResources().getDrawable(dividerResource)
        // The same decoration instance is kept in a field so bindData can later swap its drawable
        // without adding it again.
        divider.setDrawable(divide)
        addItemDecoration(divider)
        val layoutManager = DecideBarLayoutManager(context)
        setLayoutManager(layoutManager)
        
        if (getPaddingStart() != 0) {
            paddingWidth = getPaddingStart()
        }
    }

    open fun bindData(iNativeContext: INativeFragmentContext<BaseFragment>, headerCardInfoList: List<HeaderCardInfo>?, fromCache: Boolean) {
        this.iNativeContext = iNativeContext
        headerCardInfoList?.forEach {
            it.initComponentType("detailHeaderCard")
        }

        if (headerCardInfoList != null) {
            // Example: five cards give 21.82dp on each side; three cards keep the current
            // paddingWidth, or 0 when isMatchParent is set. The chosen value is also passed to the
            // adapter when it is created.
            paddingWidth = if (headerCardInfoList.size <= 4) {
                if (isMatchParent) {
                    0
                } else {
                    paddingWidth
                }
            } else {
                dp2Px(21.82f)
            }

            setPadding(paddingWidth, 0, paddingWidth, 0)

            // The adapter is created once; later calls only replace its data, so item layout,
            // width and flags set afterwards do not reach it.
            if (decideBarAdapter == null) {
                decideBarAdapter = DecideBarAdapter(iNativeContext, decideBarViewWidth, paddingWidth)
                itemLayoutId?.let { decideBarAdapter?.setItemLayout(it) }
                decideBarAdapter?.isMatchParent = isMatchParent
                decideBarAdapter?.isDarkBackground = isDarkBackground
                adapter = decideBarAdapter
            }
            decideBarAdapter?.setData(headerCardInfoList, fromCache)
            // A theme config replaces the drawable on the existing divider decoration.
            if (iNativeContext.themeConfig != null) {
                val drawableResource = R.drawable.bg_adapt_theme_decide_bar_divider
                val divide = AppGlobals.getResources().getDrawable(drawableResource)
                divider.setDrawable(divide)
            }
        }
    }

    /**
     * Returns null when the bar is not fully visible or before any adapter exists.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? = if (isCompleteVisible) decideBarAdapter?.getExposeEventItems() else null

    fun setItemLayout(layoutId: Int) {
        itemLayoutId = layoutId
    }

    /**
     * Takes effect only after bindData has created the adapter; before that the listener is not
     * stored anywhere.
     */
    fun setOnItemClickListener(listener: DecideBarAdapter.OnItemClickListener) {
        decideBarAdapter?.setOnItemClickListener(listener)
    }

    fun setViewWidth(viewWidth: Int) {
        decideBarViewWidth = viewWidth
    }
}
