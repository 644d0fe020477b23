/*
 * Drives the first-run user agreement flow. showCtaDialog shows the agreement dialog; rejecting it
 * or pressing back opens a reject dialog, and back from that dialog reopens the agreement dialog.
 * Agreeing in either dialog goes through onUserAgree. It records consent, applies the auto-update
 * and auto-login choices, rebuilds local app data and reports analytics. For the pop-page ref it
 * only closes the home tab. For any other ref it refreshes home, may show recommendations and
 * forwards a caller-supplied target intent. Final refusal records it, finishes the activity and
 * kills the process shortly after.
 */
@file:JvmName("PrivacyHelperKt")

package com.xiaomi.appuniverse.business_ui.useragreement

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Process
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdate
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.business_ui.main.recommend.RecommendFloatWebActivity
import com.xiaomi.appuniverse.business_ui.useragreement.basicmode.BasicModeAgreementActivity
import com.xiaomi.appuniverse.business_ui.useragreement.privacy_update.PrivacyUpdateHelper
import com.xiaomi.appuniverse.business_ui.useragreement.privacy_update.trackClickEvent
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.data.WebResourceManager
import com.xiaomi.appuniverse.model.RecommendPageController
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.LocalAppController
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.xmsf.account.LoginManager
import java.util.HashMap

private const val SECURITY_MODE_ADVANTAGE_URL = "security://security_mode_advantage?safe_mode_ref=market_CTA"

/**
 * Returns true only for an Activity whose calling package equals its own package and whose
 * "marketTag" extra equals MarketApp.RANDOM_SINGLE_UUID. Any non-Activity context returns false.
 */
fun checkIntentAvailable(context: Context): Boolean {
    if (context is Activity) {
        val samePkg = TextUtils.equals(context.getPackageName(), context.getCallingPackage())
        val markTag = context.intent.getStringExtra("marketTag")
        val sameMarketTag = MarketApp.RANDOM_SINGLE_UUID == markTag
        if (samePkg && sameMarketTag) {
            return true
        }
    }
    return false
}

/**
 * The permission flag is written synchronously on both paths, but only a checked box initializes
 * LoginManager. The choice is reported with pageRef when the context is a BaseActivity.
 */
private fun dealWithAutoLogin(context: Context?, checked: Boolean) {
    if (checked) {
        PrefUtils.setBooleanSync("key_is_permit_login_state", true)
        LoginManager.init()
    } else {
        PrefUtils.setBooleanSync("key_is_permit_login_state", false)
    }
    val params = AnalyticParams.commonParams()
    if (context is BaseActivity) {
        params.add("pageRef", (context as BaseActivity).getPageRef())
    }
    params.addExt("autoLoginAgree", checked)
    AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "autoLoginSetting", params)
}

/**
 * Hands the choice to SelfUpdate and reports it with the fixed level "level2".
 */
private fun dealWithAutoUpdate(context: Context?, checked: Boolean) {
    SelfUpdate.setMergeUpdateSetting(checked)
    val params = AnalyticParams.commonParams()
    if (context is BaseActivity) {
        params.add("pageRef", (context as BaseActivity).getPageRef())
    }
    params.addExt("autoUpdateAgree", checked)
    params.addExt("autoUpdateLevel", "level2")
    AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "autoUpdateSetting", params)
}

/**
 * The "targetIntent" extra is launched only when checkIntentAvailable passes. A copy is started
 * with NEW_TASK and CLEAR_TASK, so it replaces the current task.
 */
private fun dealWithTargetIntent(context: Context?) {
    if (context is Activity) {
        val intent: Intent? = context.intent.getParcelableExtra("targetIntent")
        if (intent != null && checkIntentAvailable(context)) {
            val newIntent = Intent(intent)
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            context.startActivity(newIntent)
            context.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
        }
    }
}

/**
 * The whole row of each option toggles its checkbox. The agree button reads both boxes at click
 * time, so it submits whatever the user last set.
 */
private fun initCtaListener(thisRef: String, context: Context, rootView: View, dialog: PrivacyDialog) {
    val autoUpdateCheckBox = rootView.findViewById<CheckBox>(R.id.cb_auto_update_checkbox)
    val accountCheckBox = rootView.findViewById<CheckBox>(R.id.cb_account_checkbox)
    rootView.findViewById<LinearLayout>(R.id.auto_update_checkbox).setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            autoUpdateCheckBox.isChecked = !autoUpdateCheckBox.isChecked
        }
    })
    rootView.findViewById<RelativeLayout>(R.id.account_checkbox).setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            accountCheckBox.isChecked = !accountCheckBox.isChecked
        }
    })
    // Dismissing first keeps this dialog from staying on screen behind what onUserAgree opens.
    rootView.findViewById<TextView>(R.id.tv_positive).setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
            onUserAgree(thisRef,
                context, autoUpdateCheckBox.isChecked, accountCheckBox.isChecked)
        }
    })
    rootView.findViewById<TextView>(R.id.tv_negative).setOnClickListener {
        dialog.dismiss()
        showCtaRejectDialog(context)
    }
    // 返回键视为拒绝协议
    dialog.setOnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only ACTION_UP acts, so one back press opens the reject dialog once. ACTION_DOWN
            // returns false, and setCancelable(false) keeps the default back handling from closing
            // the dialog.
            if (event.action == KeyEvent.ACTION_UP) {
                dialog.dismiss()
                showCtaRejectDialog(context)
                return@setOnKeyListener true
            }
        }
        false
    }
}

/**
 * The reject dialog has only the auto-update checkbox, so agreeing here always passes false for
 * auto-login. Its fixed ref is "privacy_first_enter_refuse_dialog".
 */
private fun initCtaRejectDialog(context: Context, rootView: View, dialog: PrivacyDialog) {
    val declareTextView = rootView.findViewById<TextView>(R.id.tv_declare)
    val declare: String = context.getString(R.string.privacy_reject_message_v2)
    // The message is formatted with the user agreement URL, then the privacy URL. It is rendered
    // as HTML, and LinkMovementMethod makes the links tappable.
    val declareUrl = String.format(declare, UserAgreement.getUserAgreementUrl(), UserAgreement.getPrivacyUrl())
    declareTextView.text = (TextUtils.getHtmlStyleText(declareUrl))
    declareTextView.movementMethod = LinkMovementMethod.getInstance()
    declareTextView.setLinkTextColor(declareTextView.resources.getColor(R.color.system_button))
    val autoUpdateCheckBox = rootView.findViewById<CheckBox>(R.id.cb_auto_update_checkbox)
    rootView.findViewById<LinearLayout>(R.id.auto_update_checkbox).setOnClickListener {
        autoUpdateCheckBox.isChecked = !autoUpdateCheckBox.isChecked
    }
    rootView.findViewById<TextView>(R.id.tv_positive).setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
            onUserAgree("privacy_first_enter_refuse_dialog", context, autoUpdateCheckBox.isChecked, false)
        }
    })
    rootView.findViewById<TextView>(R.id.tv_neutral).setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Opens basic mode without dismissing, so the dialog is still there when the user
            // comes back.
            context.startActivity(Intent(context, BasicModeAgreementActivity::class.java))
        }
    })
    rootView.findViewById<TextView>(R.id.tv_negative).setOnClickListener {
        dialog.dismiss()
        onUserRefuse(context)
    }
    dialog.setOnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                dialog.dismiss()
                // Back always reopens the agreement dialog with ref "privacy_first_enter" and the
                // default declare text, whatever ref first opened it.
                showCtaDialog(
                    context, "privacy_first_enter",
                    R.string.privacy_dialog_declare)
                return@setOnKeyListener true
            }
        }
        false
    }
}

private fun initCtaView(thisRef: String, context: Context, rootView: View, @StringRes declareRes: Int) {
    // The outer declare text gets the taller px_570 box.
    if (declareRes == R.string.privacy_dialog_declare_outer) {
        val viewGroup = rootView.findViewById<FrameLayout>(R.id.tv_declare_permission)
        val params = viewGroup.layoutParams
        params.height = AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_570)
    }
    // This runs after the check above, so in landscape px_300 wins even for the outer declare
    // text.
    if(!DeviceUtils.isScreenOrientationPortrait()) {
        // 横屏适配
        val viewGroup = rootView.findViewById<FrameLayout>(R.id.tv_declare_permission)
        val params = viewGroup.layoutParams
        params.height = AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_300)
    }

    // Only the pop-page ref swaps in the outer title.
    if (thisRef == "privacy_first_enter_pop_page") {
        rootView.findViewById<TextView>(R.id.tv_title).setText(R.string.privacy_dialog_title_outer)
    }
    val declareTextView = rootView.findViewById<TextView>(R.id.tv_declare)
    val declare: String = context.getString(declareRes)
    // Declare strings take three URLs in order: user agreement, privacy policy and privacy
    // summary.
    val declareUrl = String.format(declare, UserAgreement.getUserAgreementUrl(), UserAgreement.getPrivacyUrl(),
        UserAgreement.getPrivacySummaryUrl())
    declareTextView.text = TextUtils.getHtmlStyleText(declareUrl)
    declareTextView.movementMethod = LinkMovementMethod.getInstance()
    val accountCheckboxTextView = rootView.findViewById<TextView>(R.id.tv_account_checkbox)

    val accountUserAgreement: String = context.getString(R.string.user_agreement_use_mi_account_v2)
    // The account line links the account agreement and account privacy URLs, in that order.
    val accountUserAgreementUrl = String.format(accountUserAgreement, UserAgreement.getAccountAgreementUrl(), UserAgreement.getAccountPrivacyUrl())
    accountCheckboxTextView.text = TextUtils.getHtmlStyleText(accountUserAgreementUrl)
    accountCheckboxTextView.movementMethod = LinkMovementMethod.getInstance()
    accountCheckboxTextView.setLinkTextColor(accountCheckboxTextView.resources.getColor(R.color.main_body_describe))
}

/**
 * 用户同意协议
 */
fun onUserAgree(ref: String, context: Context, updateChecked: Boolean, autoLoginChecked: Boolean) {
    // 可以获取app列表
    SettingsUtils.setCanGetInstalledApp(true)
    // 记录已经同意协议
    UserAgreement.notifyUserAgree()
    // 自动更新
    dealWithAutoUpdate(context, updateChecked)
    // 自动登录小米账号
    dealWithAutoLogin(context, autoLoginChecked)
    // 获取app列表，并构建数据
    LocalAppManager.getManager().initDataAgain()
    // 上报用户同意结果
    trackClickEvent(ref, 0, PrivacyUpdateHelper.getConfirmItemName(updateChecked, autoLoginChecked))
    // 记录协议已经确认
    PrefUtils.setBoolean("pref_privacy_already_confirm", true)

    // The pop-page ref skips every step in the else branch, including the second click report.
    if (ref == "privacy_first_enter_pop_page") { //外链页面处理逻辑
        // 首页若已打开则关闭
        ActivityMonitor.killIfActive(MarketTabActivity::class.java.getSimpleName())

    } else {
        // 通知Activity,进行刷新
        refreshHomePage()
        // 首次推荐页（服务端与推荐页自身的开关决定）
        if (RecommendPageController.get().needShowFirstRecommend()) {
            // Whether the first recommendation page shows is decided inside
            // RecommendPageController.
            RecommendPageController.get().tryShowFirstRecommendV2(context)
        }
        // 检查并更新Web资源
        WebResourceManager.getManager().checkAndUpdateWebResource(false, false)
        // 处理第三方调用携带的额外信息
        dealWithTargetIntent(context)
        // 统计协议跳转
        trackAgreementTargetEvent(context)
        // 检查本地应用更新
        LocalAppController.getInstance().checkUpdate(false)
        // Both boxes checked gives "auto_update|system_account_login". This is reported in
        // addition to the three-argument trackClickEvent call above.
        val submitOption: String = getSubmitOption(updateChecked, autoLoginChecked)
        trackClickEvent(ref, submitOption)
    }
}

/**
 * 用户拒绝协议
 *
 * @param context  上下文
 */
fun onUserRefuse(context: Context) {
    // 记录拒绝用户协议
    UserAgreement.notifyUserRefuse()
    // 关闭当前页面
    if (context is Activity) {
        // A non-Activity context is not finished, but the process is still killed.
        context.finish()
    }
    // 杀掉进程
    ThreadUtils.runInAsyncTaskDelayed(Runnable {
        // The kill runs 300 ms later on a background task, after finish has been requested.
        Process.killProcess(Process.myPid())
    }, 300)
}

fun refreshHomePage() {
    // Posts a RefreshEvent of type "refresh_type_agree_cta" on the event bus, leaving the refresh
    // to whichever subscribers receive it.
    EventBusWrapper.post(BaseActivity.RefreshEvent("refresh_type_agree_cta"))
}

fun showCtaDialog(context: Context, ref: String, @StringRes declareRes: Int) {
    val rootView: View = LayoutInflater.from(context).inflate(R.layout.dialog_privacy_cta, null)
    // The dialog is created before wiring so the listeners can capture it. Creating it dismisses
    // any earlier live dialog with the same ref.
    val dialog = PrivacyDialog.createDialog(context, rootView, ref)
    initCtaView(ref, context, rootView, declareRes)
    initCtaListener(ref, context, rootView, dialog)
    // Not cancelable, so outside touches do nothing and back is handled only by the key listener.
    dialog.setCancelable(false)
    dialog.show()
}

private fun showCtaRejectDialog(context: Context) {
    val rootView: View = LayoutInflater.from(context).inflate(R.layout.dialog_privacy_reject, null)
    // The fixed ref means a new reject dialog replaces any older one still showing.
    val dialog = PrivacyDialog.createDialog(context, rootView, "privacy_first_enter_refuse_dialog")
    initCtaRejectDialog(context, rootView, dialog)
    dialog.setCancelable(false)
    dialog.show()
}

fun showRecommend(context: Context) {
    // Adds the dark-mode state as "system_in_dark" to the recommendation page URL.
    val webTagName = UriUtils.appendParameter(RECOMMEND_SYSTEM, "system_in_dark", Client.isEnableDarkMode())
    val agreementWebIntent = Intent(context, RecommendFloatWebActivity::class.java)
    agreementWebIntent.putExtra("url", webTagName)
    if (context is Activity) {
        val curActivity: Activity? = ActivityMonitor.getCurrentActivity()
        // Starts only when this activity is the one ActivityMonitor reports as current, with the
        // transition animation turned off.
        if(context == curActivity) {
            context.startActivity(agreementWebIntent)
            context.overridePendingTransition(0, 0)
        }
    }
}

private const val RECOMMEND_SYSTEM = "https://app.market.vendor.example/hd/apm-h5-cdn/cdn-essential-firstV6.html?enter=more&loadingViewTimeout=10000&a_hide=true&s_layoutAsHide=true&n_transcluent=true&n_layoutAsHide=true&urlKey=essential-first-v4"

fun trackAgreementTargetEvent(context: Context) {
    val params = AnalyticParams.commonParams()
    if (context is Activity) {
        // Only an Activity contributes the calling package. Other contexts report the event
        // without it.
        params.addExt("callerPackage", context.getCallingPackage())
    }
    AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "UserAgreementJump", params)
}

/**
 * Builds a "|"-joined list of checked options: (true, false) gives "auto_update", and (false,
 * false) gives an empty string.
 */
private fun getSubmitOption(autoUpdateAgree: Boolean, autoLoginAgree: Boolean): String {
    var submitOption = ""
    if (autoUpdateAgree) {
        submitOption += "auto_update|"
    }
    if (autoLoginAgree) {
        submitOption += "system_account_login|"
    }
    // 去掉末尾的分隔符
    if (submitOption.isNotEmpty()) {
        // Drops the trailing "|" left by the last appended option.
        submitOption = submitOption.substring(0, submitOption.length - 1)
    }
    return submitOption
}

/**
 * Sends the same ref as both ref and sub_ref, always naming the agree button.
 */
fun trackClickEvent(ref: String, submitOption: String) {
    val map = HashMap<String, Any>()
    map.put("ref", ref)
    map.put("sub_ref", ref)
    map.put("item_type", "button")
    map.put("item_name", "cta_dialog_agree_btn")
    map.put("submit_option", submitOption)
    OneTrackAnalyticUtils.trackEvent("click", map)
}
