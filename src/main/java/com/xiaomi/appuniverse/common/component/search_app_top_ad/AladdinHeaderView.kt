/*
 * Binds the header part of the card: icon size and radius, app tags, action-button colours and the
 * download action type, all chosen by appInfoNative.componentType. onFinishInflate finds the tag
 * view and creates appSuggestViewHelper. That helper then draws a triangle over the children and
 * adds its own exposure items. onBindData runs the base binding before the tags, so the tags read
 * the freshly bound appInfoNative.
 */
package com.xiaomi.appuniverse.common.component.search_app_top_ad

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.ConfigColor
import com.xiaomi.appuniverse.business_ui.detail.SearchAppTagsView
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.app_suggest_view.AppSuggestViewHelper
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.shouldUseSubscribeButton
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ResourceUtils

open class AladdinHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : BaseVerticalItemView(context, attrs) {

    /**
     * Read from ConfigColor on first use and then cached for this view instance.
     */
    private val themeConfig: ThemeConfig by lazy { ConfigColor.themeConfig }
    /**
     * Assigned in onFinishInflate; it is null before inflation.
     */
    var appSuggestViewHelper: AppSuggestViewHelper? = null
    var appTagsView: SearchAppTagsView? = null

    private fun bindTagView() {
        // A missing config or style falls back to 0 for both background and text style.
        val style = appInfoNative.nativeItemUiConfig?.bgColorStyle
        // If the layout has no tag view, tag binding is skipped.
        appTagsView?.let {
            it.setBgColorStyle(style ?: 0)
            it.setTextColorStyle(style ?: 0)
            it.visibility = View.VISIBLE
            it.displayAppTags(appInfoNative.appTags)
        }
    }

    override fun bindActionContainerData() {
        // Only the four bottom-button types recolour the action container; other types keep the
        // base colours.
        when (appInfoNative.componentType) {
            "nativeAladdinBasicDownloadBottom",
            "nativeAladdinMultiPicDownloadBottom",
            "nativeAladdinMultiPicDownloadBottomLow",
            "preciseAppWithHotNews" -> {
                // A null appInfo skips recolouring, but transparentBg is still set to false.
                appInfoNative.appInfo?.let {
                    if (shouldUseSubscribeButton(it, appInfoNative.itemRefInfo)) {
                        AppDetailUtils.setSubscribeContainerColor(
                            actionContainer,
                            it,
                            themeConfig
                        )
                    } else {
                        AppDetailUtils.setDownloadContainerColor(actionContainer, themeConfig)
                    }
                }
                actionContainer.baseViewConfig.transparentBg = false //不启用透明按钮。
            }
        }
        // Runs after the container config has been changed, so the base binding sees these
        // colours.
        super.bindActionContainerData()
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        // Drawn after the children so the triangle lies on top of them.
        canvas?.let { appSuggestViewHelper?.drawTriangle(it) }
    }

    override fun getAppIconRadius(): Int {
        return ResourceUtils.dp2px(13.09f)
    }

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.dp_54_54)
    }

    override fun getDownloadActionType(): Int {
        // Example: an incompatible app gives 6 for any type. A bottom type with a non-subscribe
        // app gives 5. A subscribe app, a null appInfo or any other type gives 0.
        return when {
            appInfoNative.isAppInCompatiable() -> {
                6
            }
            appInfoNative.componentType == "nativeAladdinBasicDownloadBottom" ||
            appInfoNative.componentType == "preciseAppWithHotNews" ||
            appInfoNative.componentType == "nativeAladdinMultiPicDownloadBottomLow" ||
            appInfoNative.componentType == "nativeAladdinMultiPicDownloadBottom" -> {
                appInfoNative.appInfo?.let {
                    if (!it.isSubscribeApp()) {
                        5
                    } else {
                        0
                    }
                } ?: 0
            }
            else -> {
                0
            }
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams>? {
        // Copied to a mutable list and passed to the helper, whose return value replaces it; if
        // the helper is null, null is returned.
        var list = super.getExposeEventItems(isCompleteVisible)?.toMutableList()
        list = appSuggestViewHelper?.getExposeEventItems(isCompleteVisible, list)
        return list
    }

    override fun handleDarkMode() {
        super.handleDarkMode()
        // Both secondary texts get white_40_transparent through DarkUtils after the base dark-mode
        // handling.
        DarkUtils.adaptDarkTextColorValue(extraInfoTv, resources.getColor(R.color.white_40_transparent))
        DarkUtils.adaptDarkTextColorValue(briefTv, resources.getColor(R.color.white_40_transparent))
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int,
    ) {
        super.onBindData(iNativeContext, data, position)
        bindTagView()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        appTagsView = findViewById(R.id.tag_view)
        appSuggestViewHelper = AppSuggestViewHelper(this)
        setCatchTouchEvent(false)
    }
}
