/*
 * A download progress button that restyles itself for forced small-APK entries. rebind delegates
 * to the parent's rebind first. Then, only when both infos are non-null and
 * refInfo.isForceShowSmallApk is set, it writes border, text, progress background and installing
 * colors into the shared config. These writes come after anything the parent's rebind does.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.BaseAppDataBean
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.DarkUtils

class SmallApkButton : CommonDownloadProgressButton {

    constructor(context: Context, config: ActionContainerConfig) : super(context, config)

    private fun bindSmallApk() {
        baseViewConfig.apply {
            borderColor = context.resources.getColor(DarkUtils.adaptDarkRes(R.color.small_apk_theme_bolder_color, R.color.small_apk_theme_bolder_color_dark))
            normalTextColor = context.resources.getColor(DarkUtils.adaptDarkRes(R.color.small_apk_theme_color, R.color.small_apk_theme_color_dark))
            // The progress background and the installing background use the same color resource
            // pair.
            progressBackgroundColor = context.resources.getColor(DarkUtils.adaptDarkRes(R.color.small_apk_theme_installing_color, R.color.small_apk_theme_installing_color_dark))
            installingBgColor = context.resources.getColor(DarkUtils.adaptDarkRes(R.color.small_apk_theme_installing_color, R.color.small_apk_theme_installing_color_dark))
        }
    }

    override fun rebind(appInfo: AppInfo?, refInfo: RefInfo?) {
        super.rebind(appInfo, refInfo)
        appInfo?.let {
            refInfo?.let {
                if(refInfo.isForceShowSmallApk) {
                    //  Binder of small application buttons
                    bindSmallApk()
                }
            }
        }
    }

    fun rebindForNative(baseAppDataBean: BaseAppDataBean, refInfo: RefInfo?) {
        // Sets the inherited appInfo from the bean, then reuses rebind.
        appInfo = baseAppDataBean.appInfo
        rebind(appInfo, refInfo)
    }

    /**
     * Always reports true, whatever the app or ref info.
     */
    override fun canJumpDetailAfterClick(): Boolean {
        return true
    }
}
