/*
 * Handles a tap that only dismisses the widget bubble and then logs the click with code 2. It does
 * not open the widget dialog that ShowWidgetPopDialogListener loads.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.view.View
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.widget.CommonPopWindow

internal class ShowWidgetPopHideListener(
    private val rootView: View,
    private val widgetBgMaskView: View,
    private val commonPopWindow: CommonPopWindow?,
    private val originThemeConfig: ThemeConfig?,
    private val detailBottomButtonLayout: DetailBottomButtonLayout,
    private val iNativeContext: INativeFragmentContext<BaseFragment>,
    private val appDetail: AppDetailV3
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Uses the same five hidePop arguments as the dialog listener.
        AppDetailUtils.hidePop(
            rootView,
            widgetBgMaskView,
            commonPopWindow,
            originThemeConfig,
            detailBottomButtonLayout
        )
        // Code 2 separates this dismiss path from the dialog path's code 1 in click tracking.
        AppDetailUtils.trackWidgetBubbleClick(
            iNativeContext.pageRefInfo, appDetail, 2
        )
    }

}
