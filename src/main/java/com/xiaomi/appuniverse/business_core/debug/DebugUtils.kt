/*
 * Attaches a long-press debug popup to views when every debug flag is on, and packs the bean's
 * fields into a Bundle for a dialog fragment. handleDebugInfo only installs the listener.
 * showDebugDialog builds the arguments according to the bean type and then shows the fragment.
 */
package com.xiaomi.appuniverse.business_core.debug

import android.content.Context
import android.os.Bundle
import android.view.View

import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BannerPicBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedData
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.SettingsUtils

/**
 * Argument keys under which showDebugDialog stores bean data in the Bundle handed to the dialog
 * fragment.
 */
const val APP_INFO_NATIVE = "appInfoNative"
const val IS_BANNER = "isBanner"
const val BANNER_ID = "bannerId"
const val BANNER_MAIN_TITLE = "bannerMainTitle"
const val BANNER_SECOND_TITLE = "bannerSecondTitle"
const val BANNER_AD_DEBUG_INFO = "bannerAdDebugInfo"

fun enableAndOpenDebugMode(): Boolean {
    // All four flags must be true. Evaluation stops at the first false one, so debugCheckEnable
    // runs only when DEBUG_VIDEO_AUTO_PLAY is set.
    return MarketUtils.DEBUG_VIDEO_AUTO_PLAY && SettingsUtils.debugCheckEnable() && MarketUtils.DEBUG
            && MarketUtils.DEBUG_ENABLE_DEBUG_DIALOG
}

/**
 * 处理调试信息
 */
fun View.handleDebugInfo(appInfoNative: BaseNativeBean?) {
    if (!enableAndOpenDebugMode()) {
        return
    }

    val context = this.context ?: return
    // With a null bean, any existing long-click listener is left as it is. Returning true from the
    // listener consumes the long press.
    appInfoNative?.let { bean ->
        setOnLongClickListener {
            showDebugDialog(context, bean)
            true
        }
    }
}

/**
 * 弹出调试信息
 */
fun showDebugDialog(context: Context?, appInfoNative: BaseNativeBean?) {
    // Contexts that are not a BaseActivity, null included, show nothing. A bean of another type,
    // or a null bean, still opens the dialog, but with an empty Bundle.
    if (context is BaseActivity) {
        val debugInfoDialogFragment = DebugInfoDialogFragment()
        val bundle = Bundle()
        when (appInfoNative) {
            is AppInfoNative -> {
                bundle.putParcelable(APP_INFO_NATIVE, appInfoNative)
            }
            is FeaturedData -> {
                bundle.putBoolean(IS_BANNER, true)
                bundle.putString(BANNER_ID, appInfoNative.bannerId)
                bundle.putString(BANNER_MAIN_TITLE, appInfoNative.mainTitle)
                bundle.putString(BANNER_SECOND_TITLE, appInfoNative.secondTitle)
                bundle.putString(BANNER_AD_DEBUG_INFO, appInfoNative.adDebugInfo)
            }
            is BannerPicBean -> {
                bundle.putBoolean(IS_BANNER, true)
                bundle.putString(BANNER_ID, appInfoNative.assetId)
                bundle.putString(BANNER_MAIN_TITLE, appInfoNative.appDisplayName)
                bundle.putString(BANNER_AD_DEBUG_INFO, appInfoNative.adDebugInfo)
            }
        }
        debugInfoDialogFragment.arguments = bundle
        debugInfoDialogFragment.show(context.fragmentManager, "DebugInfoDialog")
    }
}
