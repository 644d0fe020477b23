/*
 * Gates an install behind a privacy-risk check. checkPrivacy lets tryAddDebugInfo adjust the
 * AppInfo, then either runs continueAction or, for a flagged app in a BaseActivity that asks for
 * the check, shows a dialog and returns false. The dialog is built on the main thread from
 * getPrivacyCheckView, and its buttons hand the decision to the caller's callbacks. All tracking
 * events are tagged with RISK_INSTALL_CHECK.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.install

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.image.Image
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UserAgreement

import miuix.appcompat.app.AlertDialog

// 风险安装检测的打点位置标识
const val RISK_INSTALL_CHECK = "risk_install_check"

// 弹出隐私风险弹窗或参数为空时返回 false，否则返回 continueAction 的结果
fun checkPrivacy(info: AppInfo?, refInfo: RefInfo?, clickConfirmAction: () -> Boolean, clickCancelAction: () -> Boolean, continueAction: () -> Boolean): Boolean {
    // The block runs only when both info and refInfo are non-null; otherwise the function returns
    // false without calling any callback.
    info?.takeIf { refInfo != null }?.let {
        // Must run before hasPrivacyRisk is read, since with the debug flag on it sets that field.
        tryAddDebugInfo(it)
        if(it.hasPrivacyRisk) {
            val currentActivity = ActivityMonitor.getCurrentActivity()
            // A flagged app skips the dialog and continues when the current activity is not a
            // BaseActivity or its needCheckAppPrivacy is false.
            if (currentActivity is BaseActivity && currentActivity.needCheckAppPrivacy()) {
                // The dialog is only posted here, so false returns before the user answers. The
                // outcome arrives later through clickConfirmAction or clickCancelAction, whose
                // Boolean results are ignored.
                showPrivacyRiskDialog(it, currentActivity, refInfo!!, clickConfirmAction, clickCancelAction)
                return false
            }
        }
        return continueAction()
    }
    return false
}

/**
 * Inflates the layout without a parent and fills it with the icon, name, developer and risk
 * message.
 */
private fun getPrivacyCheckView(app: AppInfo, context: Context): View {
    val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_privacy_check, null)
    val iconView: ImageView = view.findViewById(R.id.app_icon)
    val displayNameTv: TextView = view.findViewById(R.id.display_name)
    val briefTv: TextView = view.findViewById(R.id.brief)
    val messageTv: TextView = view.findViewById(R.id.message_check)
    val size = AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_140)
    val icon = Image.get(app.iconUrl)
    ImageUtils.loadNativeAppIcon(
        iconView, size, size, icon.getUrl(),
        AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_30),
        if (Client.isEnableDarkMode()) Color.parseColor("#33FFFFFF") else Color.parseColor("#1A000000")
    )
    displayNameTv.text = app.displayName
    briefTv.text = app.developer
    // 有隐私链接时追加链接说明，否则补全句号
    val builder = SpannableStringBuilder(app.privacyRiskMessage)
    if(!TextUtils.isEmpty(app.privacyRiskUrl)) {
        // The suffix is a format template filled with privacyRiskUrl and then parsed as HTML, so
        // the link inside can be tapped.
        val suffix = String.format(AppGlobals.getString(R.string.privacy_check_dialog_message_suffix), app.privacyRiskUrl)
        builder.append(TextUtils.getHtmlStyleText(suffix))
    } else {
        builder.append("。")
    }
    messageTv.text = builder
    // LinkMovementMethod makes the link spans respond to taps.
    messageTv.movementMethod = LinkMovementMethod.getInstance()
    messageTv.setLinkTextColor(Color.parseColor("#FF0000"))

    return view
}

private fun showPrivacyRiskDialog(app: AppInfo, context: Context, refInfo: RefInfo, clickConfirmAction: () -> Boolean, clickCancelAction: () -> Boolean) {
    ThreadUtils.runOnMainThread(Runnable {
        AlertDialog.Builder(context).apply {
            setView(getPrivacyCheckView(app, context))
            // The negative button carries the continue label and runs clickConfirmAction. The
            // positive button carries the cancel label and runs clickCancelAction. Each click is
            // tracked after its callback.
            setNegativeButton(AppGlobals.getString(R.string.privacy_check_dialog_continue)) {
                _, _ ->
                // 点击回调
                clickConfirmAction.invoke()
                trackClickEvent(refInfo, app, "confirm")
            }
            setPositiveButton(R.string.privacy_check_dialog_cancel) {
                _, _ ->
                // 点击回调
                clickCancelAction.invoke()
                trackClickEvent(refInfo, app, "cancel")
            }
        }.show()
        // Two exposure events follow the show: one for the dialog and one naming the flagged app.
        trackDialogExpose(refInfo)
        trackRiskAppExpose(refInfo, app)
    })
}

fun trackClickEvent(refInfo: RefInfo, app: AppInfo, itemName: String) {
    val param = HashMap<String, Any>()
    param["ref"] = refInfo.getRef()
    param["sub_ref"] = refInfo.getRef()
    param["item_id"] = app.appId
    param["item_name"] = itemName
    param["item_type"] = "button"
    param["activated_pos"] = RISK_INSTALL_CHECK
    OneTrackAnalyticUtils.trackEvent("click", param)
}

fun trackDialogExpose(refInfo: RefInfo) {
    val param = HashMap<String, Any>()
    param["ref"] = refInfo.getRef()
    param["sub_ref"] = refInfo.getRef()
    param["item_name"] = RISK_INSTALL_CHECK
    param["item_type"] = "dialog"
    OneTrackAnalyticUtils.trackEvent("expose", param)
}

fun trackRiskAppExpose(refInfo: RefInfo, app: AppInfo) {
    val param = HashMap<String, Any>()
    param["ref"] = refInfo.getRef()
    param["sub_ref"] = refInfo.getRef()
    param["item_id"] = app.appId
    param["item_name"] = app.displayName
    param["activated_pos"] = RISK_INSTALL_CHECK
    OneTrackAnalyticUtils.trackEvent("expose", param)
}

/**
 * With DEBUG_FORCE_CHECK_PRIVACY on, this marks any app as risky with a fixed message and the
 * privacy URL, which sends it down the dialog path.
 */
private fun tryAddDebugInfo(app: AppInfo) {
    if(MarketUtils.DEBUG_FORCE_CHECK_PRIVACY) {
        app.hasPrivacyRisk = true
        app.privacyRiskMessage = "该应用存在超范围收集用户信息的行为，继续安装存在风险"
        app.privacyRiskUrl = UserAgreement.getPrivacyUrl()
    }
}
