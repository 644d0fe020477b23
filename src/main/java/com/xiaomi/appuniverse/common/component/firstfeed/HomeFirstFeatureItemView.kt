/*
 * A vertical app item for the home first-level feature slot that reuses the base item binding,
 * then recolors its download button, gives itself a transparent background in dark mode and
 * supplies its own icon size and corner radius.
 */
package com.xiaomi.appuniverse.common.component.firstfeed

import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainerConfig
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client

/**
 * 首页一级页功能位中的应用条目
 */
class HomeFirstFeatureItemView(context: Context, attrs: AttributeSet?) :
    BaseVerticalItemView(context, attrs) {

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        super.onBindData(iNativeContext, data, position)
        // Called on every bind, after the base binding, so the first-feature colors are written
        // again each time the view is reused for new data.
        adaptFirstFeatureActionContainer()

    }

    /**
     * 将下载按钮的边框、文字和进度颜色调整为一级页功能位的配色
     */
    private fun adaptFirstFeatureActionContainer() {
        // The border, the idle text and the finished border share one color resource, while the
        // progress background and the installing background share another.
        val baseViewConfig = actionContainer.baseViewConfig
        baseViewConfig.borderColor = AppGlobals.getResources().getColor(R.color.color_159CFF)
        baseViewConfig.normalTextColor = AppGlobals.getResources().getColor(R.color.color_159CFF)
        baseViewConfig.progressBackgroundColor =
            AppGlobals.getResources().getColor(R.color.home_first_feed_download_button_progress_bg_color)
        baseViewConfig.installingBgColor =
            AppGlobals.getResources().getColor(R.color.home_first_feed_download_button_progress_bg_color);
        baseViewConfig.borderFinishColor = AppGlobals.getResources().getColor(R.color.color_159CFF);
    }

    /**
     * Changes the background only when dark mode is enabled, setting it to a transparent black;
     * otherwise nothing is changed here.
     */
    override fun handleDarkMode() {
        if (Client.isEnableDarkMode()) {
            setBackgroundColor(resources.getColor(R.color.black_0_transparent))
        }
    }

    /**
     * Returns true unconditionally, so this item always reports that dark mode should be ignored.
     */
    override fun needIgnoreDarkMode(): Boolean {
        return true
    }

    override fun getAppIconRadius(): Int {
        // The radius is converted from dp to pixels on each call, so it follows the screen
        // density.
        return dp2Px(14.545455f)
    }

    /**
     * The icon size is read in pixels from a dimension resource on each call.
     */
    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.px_180)
    }
}
