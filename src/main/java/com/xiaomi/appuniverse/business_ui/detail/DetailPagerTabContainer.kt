/*
 * A LinearLayout that inflates a pager tab strip and a divider line, colors them from an optional
 * theme and may fade itself in. initCommentsCountView shows a formatted rating count on the native
 * comment tab, but only when the tabs contain one. initPagerTabContainer works out its colors
 * first and then applies most of them in a runnable posted to the tab container. Those colors
 * therefore take effect on a later pass of the UI message queue rather than immediately.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.pager.PagerTabContainer
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.PagerTabsInfo
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.TextUtils

class DetailPagerTabContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {
    private val pagerTabContainer: PagerTabContainer
    private val tabLine: View

    init {
        LayoutInflater.from(context).inflate(R.layout.view_detail_pager_tab_container, this)
        pagerTabContainer = findViewById(R.id.pager_tab_container)
        tabLine = findViewById(R.id.app_detail_tab_line)
    }

    fun initCommentsCountView(pagerTabsInfo: PagerTabsInfo, ratingTotalCount: Long) {
        // An index of -1 means the tabs have no native comment tab, and then nothing is set.
        pagerTabsInfo.findTagIndex(DetailTabType.NATIVE_COMMENT_TAB.tag).takeIf {
            it != -1
        }?.let {
            // 10.18 dp is converted to pixels and passed as the spacing, together with the fixed
            // value 178.
            val ctmSpaceLitter = 10.18F.dp2Px()
            pagerTabContainer.initCommentsCount(
                it, TextUtils.getNumberString(ratingTotalCount, 1),
                ctmSpaceLitter, 178
            )
        }
    }

    fun initPagerTabContainer(themeConfig: ThemeConfig?, isPopupStyle: Boolean, fromExternal: Boolean) {
        var defaultTextUnFocusColor =
            AppGlobals.getResources().getColor(R.color.pager_tab_text_color_unselected)
        var defaultTextFocusColor = ColorUtils.stringToColorInt("#FF6231")
        var defaultTabBgColor = ColorUtils.stringToColorInt("#000000", "00")
        // A non-null theme always replaces the unfocused color. It replaces the focus and
        // background colors only when the matching field is non-blank, so blank fields keep the
        // defaults.
        if (themeConfig != null) {
            defaultTextUnFocusColor = ColorUtils.stringToColorInt("#FFFFFF", "80")
            if (!themeConfig.stickOutColor.isNullOrBlank()) {
                defaultTextFocusColor = ColorUtils.stringToColorInt(themeConfig.stickOutColor)
            }
            if (!themeConfig.backgroundColor.isNullOrBlank()) {
                defaultTabBgColor = ColorUtils.stringToColorInt(themeConfig.backgroundColor, "FF")
            }
        }
        val tabTextColor =
            ColorUtils.createColorStateList(defaultTextUnFocusColor, defaultTextFocusColor)
        // The background is applied at once. In popup style the posted block later overrides it
        // with the direct-mail color; otherwise the same color is passed again through
        // setTabColor.
        pagerTabContainer.setBackgroundColor(defaultTabBgColor)
        pagerTabContainer.post {
            if (isPopupStyle) {
                pagerTabContainer.setBackgroundColor(
                    AppGlobals.getResources()
                        .getColor(R.color.direct_mail_view_bg_color)
                )
            } else {
                pagerTabContainer.setTabColor(defaultTabBgColor)
            }
            pagerTabContainer.setTitleColor(tabTextColor)
            pagerTabContainer.setIndicatorColor(defaultTextFocusColor)
            // Under any theme the divider gets a fixed translucent color; without a theme it uses
            // the divider resource.
            tabLine.setBackgroundColor(
                if (themeConfig != null) {
                    Color.parseColor("#14FFFFFF")
                } else {
                    AppGlobals.getResources()
                        .getColor(R.color.divider_color)
                }
            )
            // Fades the whole view from alpha 0 to 1 over 300 ms, but only when the screen was not
            // opened from outside; in the external case alpha is left unchanged.
            if (!fromExternal) {
                val animator = ObjectAnimator.ofFloat(this, ALPHA, 0f, 1f).apply {
                    duration = 300
                }
                animator.start()
            }
        }
    }
}
