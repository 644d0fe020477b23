/*
 * Decides whether a download button should follow its host page's styling, and applies a fixed
 * download-guide color scheme to button configs. needAdaptThemeOrCustomBtn checks which activity
 * the context is and asks that activity's fragment for a theme or custom container config.
 * getActionContainerConfig rewrites a given config in place with colors from app-global resources,
 * using one palette for VerAppItemWrapperView items and another for every other view. Neither
 * function keeps state between calls.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.view.View

import androidx.fragment.app.Fragment

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.directmail.SourceFileAdsFragment
import com.xiaomi.appuniverse.business_ui.directmail.SourceFileDownloadAdsActivity
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainerConfig
import com.xiaomi.appuniverse.common.component.horizontalapps.view.VerAppItemWrapperView
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.ui.detail.AppDetailCardActivity

class ActionContainerStyleAdaptUtil {
    companion object {
        /**
         * Returns true only when one of three host activities yields a non-null config:
         * AppDetailActivityInner through its fragment's themeConfig, and AppDetailCardActivity or
         * SourceFileDownloadAdsActivity through their fragment's getActionContainerConfig. Any
         * other context, or a missing or non-INativeFragmentContext fragment, gives false.
         */
        fun needAdaptThemeOrCustomBtn(context: Context, containerConfig: ActionContainerConfig?): Boolean {
            var themeConfig: ThemeConfig? = null
            var customContainerConfig: ActionContainerConfig? = null

            if (context is AppDetailActivityInner) {
                val fragment: Fragment? = context.getFragment()
                if (fragment is INativeFragmentContext<*>) {
                    themeConfig = fragment.themeConfig
                }
            } else if (context is AppDetailCardActivity) {
                val fragment: Fragment? = context.getFragment()
                if (fragment is INativeFragmentContext<*>) {
                    // The caller's containerConfig is passed on only in the card and source-file
                    // branches; the inner-detail branch ignores it.
                    customContainerConfig = fragment.getActionContainerConfig(null, containerConfig)
                }
            } else if (context is SourceFileDownloadAdsActivity) {
                val fragment: SourceFileAdsFragment? = context.getFragment()
                customContainerConfig = fragment?.getActionContainerConfig(null, containerConfig)
            }
            return themeConfig != null || customContainerConfig != null
        }

        /**
         * Mutates and returns the same object it receives. A null config comes back as null in
         * either branch without touching resources, and a null itemView takes the non-wrapper
         * branch.
         */
        fun getActionContainerConfig(itemView: View?, actionContainerConfig: ActionContainerConfig?): ActionContainerConfig? {
            if (itemView is VerAppItemWrapperView) {
                if (actionContainerConfig == null) {
                    return actionContainerConfig
                }
                // Colors come from AppGlobals resources, not from the item view's context. This
                // outline-style palette sets border colors and resets normalText to the download
                // label, but leaves btnBgFillColor and internalBackgroundColor as the caller set
                // them.
                val resources = AppGlobals.getResources()
                actionContainerConfig.borderColor = resources.getColor(R.color.download_guide_btn_border_color)
                actionContainerConfig.borderFinishColor = resources.getColor(R.color.download_guide_btn_normal_bg_color)
                actionContainerConfig.normalTextColor = resources.getColor(R.color.download_guide_btn_normal_bg_color)
                actionContainerConfig.textEndColor = resources.getColor(R.color.color_100_transparent)
                actionContainerConfig.progressBackgroundColor = resources.getColor(R.color.download_guide_btn_progress_bg_color)
                actionContainerConfig.installingBgColor = resources.getColor(R.color.download_guide_btn_progress_bg_color)
                actionContainerConfig.normalText = AppGlobals.getContext().getString(R.string.btn_download_text)
            } else {
                if (actionContainerConfig == null) {
                    return actionContainerConfig
                }
                val resources = AppGlobals.getResources()
                // This palette fills the button background and uses white for textEndColor and
                // coverTextColor; borderColor and normalText keep their earlier values.
                actionContainerConfig.btnBgFillColor = resources.getColor(R.color.download_guide_btn_normal_bg_color)
                actionContainerConfig.borderFinishColor = resources.getColor(R.color.download_guide_btn_normal_bg_color)
                actionContainerConfig.normalTextColor = resources.getColor(R.color.download_guide_btn_normal_bg_color)
                actionContainerConfig.internalBackgroundColor = resources.getColor(R.color.download_guide_btn_progress_bg_color)
                actionContainerConfig.progressBackgroundColor = resources.getColor(R.color.download_guide_btn_normal_bg_color)
                actionContainerConfig.installingBgColor = resources.getColor(R.color.download_guide_btn_normal_bg_color)
                actionContainerConfig.textEndColor = resources.getColor(R.color.white)
                actionContainerConfig.progressTextColor = resources.getColor(R.color.download_guide_btn_normal_bg_color)
                actionContainerConfig.textDownloadColor = resources.getColor(R.color.download_guide_btn_normal_bg_color)
                actionContainerConfig.coverTextColor = resources.getColor(R.color.white)
            }
            return actionContainerConfig
        }
    }
}
