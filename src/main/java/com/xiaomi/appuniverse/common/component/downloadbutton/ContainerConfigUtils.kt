/*
 * Static helpers for the download button. One decides from a RefInfo's tracking parameters whether
 * to open an app's detail page after a download, and one tests whether a package has a launch
 * intent. The rest write fixed colour, size and flag presets into an ActionContainerConfig that
 * the caller owns. The preset methods change the passed config in place and return nothing, so
 * they take effect only if they run before the config is applied to a button. Each one overwrites
 * only the fields it names and leaves the rest alone. Colours come either from arguments or from
 * app resources through AppGlobals.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.ResourceUtils

/**
 * Holds no state; every member lives in the companion, so callers use them as
 * ContainerConfigUtils.method(...) without an instance.
 */
class ContainerConfigUtils {
    companion object {
        private fun jumpDetailPage(context: Context, refInfo: RefInfo?, appInfo: AppInfo) {
            // 下载完成后跳转详情页
            MarketUtils.startAppDetailActivity(context, appInfo.appId, refInfo)
        }

        /**
         * Opens the detail page only when refInfo has local tracking params, appInfo is non-null,
         * and the resolved ref/subRef pair matches an entry in supportJumpDetailPageList;
         * otherwise it returns without doing anything.
         */
        fun checkJumpDetailPageAfterDownload(
            context: Context, refInfo: RefInfo?, appInfo: AppInfo?,
        ) {
            // A null refInfo or null params ends the check here, before any list lookup.
            val localOneTrackParams = refInfo?.getLocalOneTrackParams() ?: return
            // Prefers the oneTrack-specific key and falls back to the generic key when that yields
            // null or empty; subRef below follows the same rule.
            var ref = localOneTrackParams.optString("oneTrackRef")
            if (ref.isNullOrEmpty()) {
                ref = localOneTrackParams.optString("ref")
            }
            var subRef = localOneTrackParams.optString("oneTrackSubRef")
            if (subRef.isNullOrEmpty()) {
                subRef = localOneTrackParams.optString("sub_ref")
            }
            // The first matching entry wins. A match needs both fields to hold, each either equal
            // or contained as a substring, so a ref of "home_top" matches an entry whose ref is
            // "home". Only whether a match exists is used, not the entry itself.
            val refsInfo = OneTrackParams.Companion.AppCommonParams.supportJumpDetailPageList
                .firstOrNull { item ->
                    (item.ref == ref || ref.contains(item.ref))
                            && (item.subRef == subRef || subRef.contains(item.subRef))
                }
            // appInfo is checked last, so a null appInfo still runs the list search but never
            // navigates.
            if (refsInfo != null && appInfo != null) {
                jumpDetailPage(context, refInfo, appInfo)
            }
        }

        /**
         * Reports installed only when LocalAppManager returns a launch intent for the package; a
         * null intent yields false.
         */
        fun isBindInstalled(packageName: String): Boolean {
            var intent = LocalAppManager.getManager().getLaunchIntent(packageName)
            return intent != null
        }

        /**
         * Writes the caller's colours into the config, pins fontScale to 1.0 and sets the border
         * to white.
         */
        fun setDetailV2ThemeColor(
            config: ActionContainerConfig,
            backgroundColor: Int, backgroundProgressColor: Int, textColor: Int, coverTextColor: Int,
            btnBgFillColor: Int,
        ) {
            config.fontScale = 1.0f

            config.internalBackgroundColor = backgroundColor
            config.progressBackgroundColor = backgroundProgressColor
            config.normalTextColor = textColor
            config.borderColor = Color.WHITE

            config.coverTextColor = coverTextColor

            config.btnBgFillColor = btnBgFillColor
            // installingBgColor reuses btnBgFillColor, so the installing state shows the same fill
            // as the normal state.
            config.installingBgColor = btnBgFillColor
        }

        /**
         * Sets the same fields to the same values as setDetailV2ThemeColor; a change to one method
         * does not carry over to the other.
         */
        fun setDetailV3ThemeColor(
            config: ActionContainerConfig,
            backgroundColor: Int, backgroundProgressColor: Int, textColor: Int, coverTextColor: Int,
            btnBgFillColor: Int,
        ) {
            config.fontScale = 1.0f

            config.internalBackgroundColor = backgroundColor
            config.progressBackgroundColor = backgroundProgressColor
            config.normalTextColor = textColor
            config.borderColor = Color.WHITE

            config.coverTextColor = coverTextColor

            config.btnBgFillColor = btnBgFillColor
            config.installingBgColor = btnBgFillColor
        }

        /**
         * Applies a fixed disabled look read from resources: bold text, the unclickable background
         * colour for the internal, fill and subscribe backgrounds, and the translucent colour for
         * cover and subscribe text.
         */
        fun setDetailV3ChildDisableThemeColor(config: ActionContainerConfig) {
            config.fontScale = 1.0f

            config.normalTextStyle = Typeface.BOLD

            // Colours resolve through the application context from AppGlobals, so this method
            // needs no Context argument.
            val coverTextColor = ContextCompat.getColor(AppGlobals.getContext(), R.color.color_30_transparent)
            val btnBgFillColor = ContextCompat.getColor(AppGlobals.getContext(), R.color.btn_unclickable_bg_color)

            config.internalBackgroundColor = btnBgFillColor
            config.btnBgFillColor = btnBgFillColor
            config.coverTextColor = coverTextColor

            config.subscribeNormalTextColor = coverTextColor
            config.subscribeBorderTextColor = btnBgFillColor

            config.subscribeBackgroundColor = btnBgFillColor
        }

        /**
         * White-on-translucent preset. Unlike the two white presets below, it also sets a fixed
         * text size and the subscribe and subscribed backgrounds, and it leaves transparentBg
         * false.
         */
        fun setVideoInstallButtonUI(config: ActionContainerConfig) {
            val whiteColor = AppGlobals.getResources().getColor(R.color.white)
            config.borderColor = AppGlobals.getResources().getColor(R.color.white_80_transparent)
            config.borderFinishColor = AppGlobals.getResources().getColor(R.color.white_80_transparent)
            config.disableTextColor = AppGlobals.getResources().getColor(R.color.white_80_transparent)
            config.normalTextColor = whiteColor
            config.textEndColor = whiteColor
            config.updateTextColor = whiteColor
            // dp2px converts 14.5 dp to pixels at the device density, and the result is converted
            // to Float for normalTextSize.
            config.normalTextSize = ResourceUtils.dp2px(14.5F).toFloat()
            config.progressBackgroundColor = AppGlobals.getResources().getColor(R.color.white_80_transparent)
            config.internalBackgroundColor = AppGlobals.getResources().getColor(R.color.white_30_transparent)
            config.subscribeBackgroundColor = AppGlobals.getResources().getColor(R.color.white_30_transparent)
            config.subscribedBackgroundColor = AppGlobals.getResources().getColor(R.color.white_30_transparent)
            config.ignoreInstallingState = false
            config.transparentBg = false
        }

        /**
         * Same fields as setWhiteInstallButtonUI, but the text colour comes from textColorRes,
         * which must be a colour resource id rather than a colour value. Lighter border, disabled
         * and progress shades are used.
         */
        fun setWhiteInstallButtonForCardUI(config: ActionContainerConfig, textColorRes: Int) {
            config.borderColor = AppGlobals.getResources().getColor(R.color.white_50_transparent)
            config.borderFinishColor = AppGlobals.getResources().getColor(R.color.white_50_transparent)
            config.disableTextColor = AppGlobals.getResources().getColor(R.color.white_70_transparent)
            config.normalTextColor = AppGlobals.getResources().getColor(textColorRes)
            config.textEndColor = AppGlobals.getResources().getColor(textColorRes)
            config.updateTextColor = AppGlobals.getResources().getColor(textColorRes)
            config.progressBackgroundColor = AppGlobals.getResources().getColor(R.color.white_70_transparent)
            config.internalBackgroundColor = AppGlobals.getResources().getColor(R.color.white_30_transparent)
            config.ignoreInstallingState = false
            // transparentBg is true here and in setWhiteInstallButtonUI, but false in
            // setVideoInstallButtonUI.
            config.transparentBg = true
        }

        /**
         * Fixed preset with white text and translucent border, progress and background colours; it
         * leaves size and subscribe fields untouched.
         */
        fun setWhiteInstallButtonUI(config: ActionContainerConfig) {
            val whiteColor = AppGlobals.getResources().getColor(R.color.white)
            config.borderColor = AppGlobals.getResources().getColor(R.color.white_80_transparent)
            config.borderFinishColor = AppGlobals.getResources().getColor(R.color.white_80_transparent)
            config.disableTextColor = AppGlobals.getResources().getColor(R.color.white_80_transparent)
            config.normalTextColor = whiteColor
            config.textEndColor = whiteColor
            config.updateTextColor = whiteColor
            config.progressBackgroundColor = AppGlobals.getResources().getColor(R.color.white_80_transparent)
            config.internalBackgroundColor = AppGlobals.getResources().getColor(R.color.white_30_transparent)
            config.ignoreInstallingState = false
            config.transparentBg = true
        }
    }
}
