/*
 * Specialises a vertical app item header. It picks the download action type, sizes the app icon
 * and colours the action container for "nativeRichMediaDownloadBottom" components. It adds an
 * AppSuggestViewHelper that is created at inflate, draws a triangle over the children and filters
 * exposure items. Dark mode also dims the extra-info and brief text.
 */
package com.xiaomi.appuniverse.common.component.business_aladdin

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.ConfigColor
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.app_suggest_view.AppSuggestViewHelper
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.shouldUseSubscribeButton
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ResourceUtils

open class BusinessAladdinHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : BaseVerticalItemView(context, attrs) {

    var appSuggestViewHelper: AppSuggestViewHelper? = null

    override fun getDownloadActionType(): Int {
        // Incompatibility is checked first and wins. A null appInfo makes the "== false" test
        // fail, so that case falls through to 0.
        return when {
            getAppInfoNative().isAppInCompatiable() -> 6
            getAppInfoNative().componentType == "nativeRichMediaDownloadBottom"
                    && getAppInfoNative().appInfo?.isSubscribeApp() == false -> 5
            else -> 0
        }
    }

    override fun getAppIconSize(): Int = resources.getDimensionPixelSize(R.dimen.dp_54_54)

    override fun getAppIconRadius(): Int = ResourceUtils.dp2px(13.09f)

    override fun bindActionContainerData() {
        when (getAppInfoNative().componentType) {
            "nativeRichMediaDownloadBottom" -> {
                val appInfo: AppInfo? = getAppInfoNative().appInfo
                appInfo?.let {
                    // Colours are chosen before super.bindActionContainerData so the base binding
                    // runs with them in place. transparentBg is cleared even when appInfo is null.
                    if (shouldUseSubscribeButton(appInfo, getAppInfoNative().itemRefInfo)) {
                        AppDetailUtils.setSubscribeContainerColor(actionContainer,appInfo,themeConfig)
                    } else {
                        AppDetailUtils.setDownloadContainerColor(actionContainer,themeConfig)
                    }
                }
                actionContainer.baseViewConfig.transparentBg = false

            }
        }
        super.bindActionContainerData()
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        val itemList = super.getExposeEventItems(isCompleteVisible)?.toMutableList()
        // When the helper is null, the base class's items are dropped and null is returned;
        // otherwise the helper gets a mutable copy of them.
        return appSuggestViewHelper?.getExposeEventItems(isCompleteVisible, itemList)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        appSuggestViewHelper = AppSuggestViewHelper(this)
    }

    override fun dispatchDraw(canvas: Canvas?) {
        // Drawing after super puts the triangle on top of the child views.
        super.dispatchDraw(canvas)
        canvas?.let {
            appSuggestViewHelper?.drawTriangle(it)
        }
    }

    override fun handleDarkMode() {
        // Base dark-mode handling runs first; these two text colours then replace whatever it set.
        super.handleDarkMode()
        DarkUtils.adaptDarkTextColorValue(extraInfoTv, resources.getColor(R.color.white_40_transparent))
        DarkUtils.adaptDarkTextColorValue(briefTv, resources.getColor(R.color.white_40_transparent))
    }

    /**
     * Read once on first use, so later changes to ConfigColor.themeConfig are not seen by this
     * view.
     */
    private val themeConfig : ThemeConfig by lazy { ConfigColor.themeConfig }
}
