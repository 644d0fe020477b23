/*
 * Shows an add-widget button on the app detail page and reports analytics for it. A caller
 * inflates it, then calls bindServerData, which sets the label, installs the click handler and
 * sends an expose event at once. A click opens the widget dialog for the app's widget deeplink and
 * sends a click event. Both events carry the same four fields and differ only in the event name.
 */
package com.xiaomi.appuniverse.ui.detail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment

class DetailWidgetButton(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Both views are looked up once in init from the inflated layout; the safe calls leave a view
     * untouched if its id is not found.
     */
    private var tvDetailButton: TextView? = null
    private var btnContainer: LinearLayout? = null

    private val ITEM_NAME_WIDGET_BUTTON = "add_widget_btn"


    init {
        // Inflating with this as root attaches the layout's views directly under this
        // LinearLayout.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.detail_widget_button_layout, this)

        tvDetailButton = view.findViewById(R.id.tv_detail_widget)
        btnContainer = view.findViewById(R.id.ll_detail_widget_button)
    }

    private fun renderText() {
        tvDetailButton?.text = AppGlobals.getString(R.string.detail_btn_add_widget)
    }

    private fun setListener(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appDetail: AppDetailV3
    ) {
        // Replaces any earlier listener, so binding again with a new AppDetailV3 makes clicks use
        // the latest data.
        btnContainer?.setOnClickListener {
            AppDetailUtils.loadWidgetDialog(
                iNativeContext.uiContext.context,
                appDetail.appWidget?.deeplink
            )
            trackWidgetClick(iNativeContext.pageRefInfo, appDetail)
        }
    }

    private fun trackWidgetClick(refInfo: RefInfo?, appDetail: AppDetailV3) {
        val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
        // If createOneTrackParams returns null, no event is sent.
        params?.apply {
            put("show_type", AppDetailUtils.getWidgetShowType(appDetail))
            put("item_name", ITEM_NAME_WIDGET_BUTTON)
            put("item_type", "button")
            put("package_name", appDetail.appInfo?.packageName)
            OneTrackAnalyticUtils.trackEvent("click", this)
        }
    }

    private fun trackWidgetExpose(refInfo: RefInfo?, appDetail: AppDetailV3) {
        val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
        params?.apply {
            put("show_type", AppDetailUtils.getWidgetShowType(appDetail))
            put("item_name", ITEM_NAME_WIDGET_BUTTON)
            put("item_type", "button")
            put("package_name", appDetail.appInfo?.packageName)
            OneTrackAnalyticUtils.trackEvent("expose", this)
        }
    }

    fun bindServerData(
        iNativeContext: INativeFragmentContext<BaseFragment>, appDetail: AppDetailV3
    ) {
        renderText()
        setListener(iNativeContext, appDetail)
        // The expose event is sent on every bind, so binding the same view twice reports two
        // exposures.
        trackWidgetExpose(iNativeContext.pageRefInfo, appDetail)
    }

}
