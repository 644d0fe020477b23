/*
 * List-apps view that creates an AppListSuggestViewHelper after inflation, uses it to draw a
 * triangle over its children and passes its exposure analytics items through it. onBindData picks
 * the triangle's horizontal centre from the bean's componentType, and dispatchDraw reads that
 * field. A draw before any bind therefore uses the initial value. Before onFinishInflate the
 * helper is null, so nothing is drawn and no exposure items are returned.
 */
package com.xiaomi.appuniverse.common.component.search_information

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.app_suggest_view.AppListSuggestViewHelper
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.view.ListAppsView
import com.xiaomi.appuniverse.ui.BaseFragment

class SupportSuggestListAppsView constructor(context: Context, attrs: AttributeSet?) :
        ListAppsView(context, attrs) {
    var suggestListHelper: AppListSuggestViewHelper? = null
    /**
     * Starts equal to the value used for the search-information and default cases, so a draw
     * before any bind uses that offset.
     */
    private var triangleCenterX = dp2Px(32.727272f).toFloat()

    override fun onFinishInflate() {
        super.onFinishInflate()
        suggestListHelper = AppListSuggestViewHelper(this)
    }

    override fun onBindData(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            data: BaseNativeBean, position: Int
    ) {
        super.onBindData(iNativeContext, data, position)
        // Only "nativeEyeSuctionType" gets the larger offset. Every other type, unknown ones
        // included, gets the same value as "nativeSearchInformationType".
        triangleCenterX = when(data.componentType) {
            "nativeSearchInformationType" -> {
                dp2Px(32.727272f)
            }
            "nativeEyeSuctionType" -> {
                dp2Px(47.272728f)
            }
            else -> {
                dp2Px(32.727272f)
            }
        }.toFloat()
    }

    override fun dispatchDraw(canvas: Canvas?) {
        // Children are drawn first, so the triangle lands on top of them.
        super.dispatchDraw(canvas)
        if (canvas == null) return
        suggestListHelper?.drawTriangle(canvas, triangleCenterX)
    }


    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams>? {
        val exposeEventItems = super.getExposeEventItems(isCompleteVisible)
        // The helper gets a mutable copy of the base list, or null if the base returned none. Its
        // result is returned as is.
        return suggestListHelper?.getExposeEventItems(isCompleteVisible, exposeEventItems?.toMutableList())
    }
}
