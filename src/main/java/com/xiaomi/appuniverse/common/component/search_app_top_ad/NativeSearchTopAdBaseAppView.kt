/*
 * Base class for search top-ad app rows, giving subclasses two helpers. One sets the row's bottom
 * margin from the host fragment and dark mode. The other picks the row background and divider
 * colors from the bean's bgColorStyle, in light or dark variants. Each helper changes nothing when
 * its input is missing. The margin is set only under RecyclerView layout params, and the colors
 * only when the config and its style are present.
 */
package com.xiaomi.appuniverse.common.component.search_app_top_ad

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils

abstract class NativeSearchTopAdBaseAppView : ConstraintLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    protected fun updateMarginBottom(fragment: BaseFragment) {
        val layoutParams = layoutParams
        if (layoutParams is RecyclerView.LayoutParams) {
            // These are raw pixel values, with no dp conversion. The sug fragment check comes
            // first, so it wins over dark mode.
            layoutParams.bottomMargin = when {
                fragment is NativeSearchSugFragment -> 20
                Client.isEnableDarkMode() -> 0
                else -> 10
            }
        }
    }

    /**
     * 设置背景色
     */
    protected fun handleRangeBgColor(appNativeBean:AppInfoNative?, topDivider: View?, bottomDivider: View?) {
        appNativeBean?.nativeItemUiConfig?.also {
            // A null style returns from the whole method, leaving the background and dividers as
            // they were.
            val bgColorStyle = it.bgColorStyle?:return
            var backLightRes = R.drawable.native_search_top_ad_view_bg
            var backDarkRes = R.drawable.native_search_top_ad_view_dark_bg
            var topDividerLightColor = R.color.black_05_transparent
            var topDividerDarkColor = R.color.color_303030
            var bottomDividerLightColor = R.color.black_05_transparent
            var bottomDividerDarkColor = R.color.black
            // Styles 1 and 2 swap in their own set of drawables and colors. Any other value keeps
            // the defaults above.
            when (bgColorStyle) {
                1 ->  {
                    backLightRes = R.drawable.native_search_top_ad_view_bg_blue
                    backDarkRes = R.drawable.native_search_top_ad_view_dark_bg_blue
                    topDividerLightColor = R.color.color_DEE8F2
                    topDividerDarkColor = R.color.color_3E4147
                    bottomDividerLightColor = R.color.color_DEE8F2
                    bottomDividerDarkColor = R.color.color_3E4147
                }
                2 ->  {
                    backLightRes = R.drawable.native_search_top_ad_view_light_blue_bg_light
                    backDarkRes = R.drawable.native_search_top_ad_view_light_blue_bg_dark
                    bottomDividerLightColor = R.color.color_E1EDFA
                    bottomDividerDarkColor = R.color.white_06_transparent
                    topDividerLightColor = R.color.color_E1EDFA
                    topDividerDarkColor = R.color.white_06_transparent
                }
                else -> {
                }
            }
            setBackgroundResource(DarkUtils.adaptDarkRes(backLightRes, backDarkRes))
            // Both colors are resolved to ints first, then DarkUtils picks one, just as it picks
            // between the drawable ids on the line above.
            bottomDivider?.setBackgroundColor(DarkUtils.adaptDarkRes(resources.getColor(bottomDividerLightColor), resources.getColor(bottomDividerDarkColor)))
            topDivider?.setBackgroundColor(DarkUtils.adaptDarkRes(resources.getColor(topDividerLightColor), resources.getColor(topDividerDarkColor)))
            // The top divider is hidden only for style 0. Styles 1 and 2 and any unknown value
            // show it.
            topDivider?.visibility = if (bgColorStyle == 0) View.GONE else View.VISIBLE
        }
    }
}
