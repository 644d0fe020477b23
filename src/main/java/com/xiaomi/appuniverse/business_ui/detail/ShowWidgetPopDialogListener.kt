/*
 * Handles a tap on the widget bubble's dialog action: it hides the pop window and its mask, opens
 * the widget dialog for the widget's deeplink, and then records a bubble click with code 1. It
 * only reads state that was passed to the constructor.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.view.View
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppWidget
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.widget.CommonPopWindow

internal class ShowWidgetPopDialogListener(
    private val rootView: View,
    private val widgetBgMaskView: View,
    private val commonPopWindow: CommonPopWindow?,
    private val originThemeConfig: ThemeConfig?,
    private val detailBottomButtonLayout: DetailBottomButtonLayout,
    private val iNativeContext: INativeFragmentContext<BaseFragment>,
    private val appWidget: AppWidget?,
    private val appDetail: AppDetailV3
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Hides the pop before the dialog opens. A null commonPopWindow or originThemeConfig is
        // passed on to hidePop unchecked.
        AppDetailUtils.hidePop(
            rootView,
            widgetBgMaskView,
            commonPopWindow, originThemeConfig, detailBottomButtonLayout
        )
        // If appWidget is null, the safe call passes a null deeplink.
        AppDetailUtils.loadWidgetDialog(
            iNativeContext.uiContext.context, appWidget?.deeplink
        )
        // Code 1 marks this dialog path. ShowWidgetPopHideListener reports code 2.
        AppDetailUtils.trackWidgetBubbleClick(
            iNativeContext.pageRefInfo, appDetail, 1
        )
    }

}
