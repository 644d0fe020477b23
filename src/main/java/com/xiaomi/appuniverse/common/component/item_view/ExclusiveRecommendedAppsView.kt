/*
 * Fills a block of three ExclusiveRecommendedAppItemView cards and its title from a ListAppsData,
 * and keeps track of which apps were bound so exposure analytics can report them. onBindData
 * depends on onFinishInflate having looked up the title and the three cards.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.youth.banner.R

/**
 * “独家强推应用”容器(包裹固定3个ExclusiveRecommendedAppItemView)
 */
class ExclusiveRecommendedAppsView constructor(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), IBindable, INestedAnalyticInterface {
    private lateinit var mTitleView: CommonLabelView
    private lateinit var mAppItemViewList: List<ExclusiveRecommendedAppItemView>
    private val mAppInfoNativeList = mutableListOf<AppInfoNative>()

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Other bean types are ignored, and the previous binding stays on screen.
        if (data !is ListAppsData) return

        mTitleView.onBindItem(iNativeContext, data.commonLabelData)

        // The list is cleared on every bind so that exposure events name only the apps of the
        // current data.
        mAppInfoNativeList.clear()
        //设置app
        for (i in mAppItemViewList.indices) {
            // The filtered list is assumed to be non-null. With two filtered apps, cards 0 and 1
            // are bound and card 2 becomes INVISIBLE, which keeps its space so the other cards
            // stay in their slots.
            if (i < data.getFilteredApps()!!.size) {
                val appInfoNative = (data.getFilteredApps()!![i] as AppInfoNative).apply {
                    // The slot index becomes the app's position and goes into its analytics ref
                    // info, which the card's transition name and getExposeEventItems read later.
                    initPos(i)
                    initRefInfo(iNativeContext, i)
                }
                mAppInfoNativeList.add(appInfoNative)
                mAppItemViewList[i].onBindItem(iNativeContext, appInfoNative, i)
                mAppItemViewList[i].visibility = View.VISIBLE
            } else {
                mAppItemViewList[i].visibility = View.INVISIBLE
            }
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? =
        if (isCompleteVisible)
            /**
             * Only a fully visible block reports exposure, with one entry per bound app; apps
             * whose ref info yields no params are skipped, and a partly visible block returns
             * null.
             */
            mAppInfoNativeList.mapNotNull { NativeAnalyticUtils.createItemParams(it.itemRefInfo) }
        else null

    override fun onFinishInflate() {
        super.onFinishInflate()
        mTitleView = findViewById(R.id.title)

        mAppItemViewList = listOf<ExclusiveRecommendedAppItemView>(
                findViewById(com.xiaomi.appuniverse.R.id.app_view1),
                findViewById(com.xiaomi.appuniverse.R.id.app_view2),
                findViewById(com.xiaomi.appuniverse.R.id.app_view3)
        )
    }
}
