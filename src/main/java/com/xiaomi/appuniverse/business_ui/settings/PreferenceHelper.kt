/*
 * Routes clicks and value changes on settings preference keys to their handlers, and reports
 * settings interactions to the analytics helpers. onPreferenceKeyClick and onPreferenceKeyChange
 * compare the key against fixed strings, then open an activity, a web page or a confirmation
 * dialog, and return true when they handled the key. onCreatePrefList builds the ordered list of
 * keys to show, adding some only when device, config, login or debug checks pass. Each tracking
 * helper fills a params map and passes it to OneTrackAnalyticUtils.trackEvent under an event name
 * such as click, expose or view. The only shared state is PrefUtils values such as
 * privacy_click_time, which the privacy click writes and canShowPrivacyNotice reads.
 */
package com.xiaomi.appuniverse.business_ui.settings

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.feedback.FeedbackActivity
import com.xiaomi.appuniverse.business_ui.main.homeV2.FeedbackManager
import com.xiaomi.appuniverse.business_ui.main.mine.view.checkLoginAction
import com.xiaomi.appuniverse.business_ui.settings.function.FunctionSettingsFragmentActivity
import com.xiaomi.appuniverse.business_ui.settings.permission.GetInstalledAppPermissionFragmentActivity
import com.xiaomi.appuniverse.business_ui.settings.permission.PermissionSettingsFragmentActivity
import com.xiaomi.appuniverse.business_ui.settings.permission.supportInstalledPermission
import com.xiaomi.appuniverse.business_ui.settings.privacy.PrivacySettingsFragmentActivity
import com.xiaomi.appuniverse.business_ui.settings.recommend.RecommendSettingsFragmentActivity
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.db.Db
import com.xiaomi.appuniverse.data.thermal.ThermalLimitSpeedManager
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.UpdateDownloadRecord
import com.xiaomi.appuniverse.ui.AboutPreferenceActivity
import com.xiaomi.appuniverse.ui.BasePreferenceFragment
import com.xiaomi.appuniverse.ui.NotificationSettingsActivity
import com.xiaomi.appuniverse.ui.debug.DebugActivity
import com.xiaomi.appuniverse.ui.flowcontrol.FlowController
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.MultiLinkChecker
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.util.jumpSystemSwitchPage
import com.xiaomi.appuniverse.util.startPermissionDetail
import com.xiaomi.xmsf.account.LoginManager

import miuix.appcompat.app.AlertDialog

/**
 * Returns true when the key matched a branch and was handled, and false for any other key,
 * including null-like or unknown keys, since TextUtils.equals compares by content. Most branches
 * only start navigation; a few first record an analytics click event.
 */
fun onPreferenceKeyClick(key: String, context: Context): Boolean {
    if (TextUtils.equals(key, "pref_key_clear_update_record")) {
        handleClearUpdateRecord(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_control")) {
        handleControl(context)
        return  true
    } else if (TextUtils.equals(key, "pref_key_clear_cache")) {
        handleClearCache(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_reset_user_service")) {
        resetUserService(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_about")) {
        trackFunctionClickEvent("mine_setting", "关于", context)
        gotoAboutActivity(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_privacy")) {
        // Stamping the click time here is what stops canShowPrivacyNotice from showing the notice
        // again: once this value is later than the notice start time, its last condition fails.
        PrefUtils.setLong("privacy_click_time", System.currentTimeMillis())
        startPrivacyDescActivity(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_privacy_reset")) {
        trackFunctionClickEvent("privacy_manage", "回撤同意隐私政策", context)
        resetUserPrivacy(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_privacy_share")) {
        startPrivacyShareDescActivity(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_debug_options")) {
        gotoDebugActivity(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_notification_settings")) {
        gotoNotificationSettings(context)
        return true
    }else if (TextUtils.equals(key, "pref_key_update_sub_script_settings")){
        jumpSystemSwitchPage(context)
        return true
    }else if (TextUtils.equals(key, "pref_key_recommend")){
        gotoRecommendSettings(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_privacy_setting")) {
        trackFunctionClickEvent("mine_setting", "隐私设置", context)
        gotoPrivacySettings(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_permission_setting")) {
        gotoPermissionSettings(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_function_setting")) {
        gotoFunctionSettings(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_write_calendar") ||
            TextUtils.equals(key, "pref_key_write_storage")) {
        gotoSystemPermissionSettings(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_get_installed_app")) {
        // The system settings page is chosen only when supportInstalledPermission() is true and
        // the permission is not granted. In every other case, including devices where the
        // permission is unsupported, the in-app installed-app permission screen opens. The check
        // uses the application context from AppGlobals rather than the passed context.
        if (supportInstalledPermission() && ContextCompat.checkSelfPermission(AppGlobals.getContext(), "com.android.permission.GET_INSTALLED_APPS") != PackageManager.PERMISSION_GRANTED) { // not grant system permission
            gotoSystemPermissionSettings(context)
        } else {
            gotoGetInstalledAppPermissionSettings(context)
        }
        return true
    }else if (TextUtils.equals(key, "pref_key_logout")) {
        LoginManager.getManager().showLogoutDialog(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_personal_info_checklist")) { //个人信息收集与使用清单
        trackFunctionClickEvent("mine_setting", "个人信息收集与使用清单", context)
        gotoPersonalInfoCollectChecklist(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_third_party_info_share")) { //个人信息第三方共享清单
        trackFunctionClickEvent("mine_setting", "个人信息第三方共享清单", context)
        startPrivacyShareDescActivity(context)
        return true
    } else if (TextUtils.equals(key, "pref_key_privacy_summary")) { //隐私摘要
        trackFunctionClickEvent("privacy_manage", "隐私政策摘要", context)
        openPrivacyPolicySummary(context)
        return true
    }else if (TextUtils.equals(key, "pref_key_dual_wlan")) {
        if (MultiLinkChecker.instance.hasConnectedDualWlan()) {
            trackMultiLinkClick(
                DUAL_WLAN_TRACK_ITEM_NAME,
                OneTrackParams.MultiLinkDualWlanState.DUAL_WLAN_OPENED.state
            )
        } else if (MultiLinkChecker.instance.isDualWlanOpened()) {
            trackMultiLinkClick(
                DUAL_WLAN_TRACK_ITEM_NAME,
                OneTrackParams.MultiLinkDualWlanState.DUAL_WLAN_NEED_DEPLOY.state
            )
        } else {
            trackMultiLinkClick(
                DUAL_WLAN_TRACK_ITEM_NAME,
                OneTrackParams.MultiLinkDualWlanState.DUAL_WLAN_CLOSED.state
            )
        }
        MultiLinkChecker.instance.jumpToSystemSetting(context);
    }
    return false
}

fun gotoPersonalInfoCollectChecklist(context: Context) {
    val manager = LoginManager.getManager()
    // The cast requires an Activity context; any other Context type throws ClassCastException. The
    // web page is opened only from the lambda given to checkLoginAction, so opening it depends on
    // that login check.
    manager.checkLoginAction(context as Activity) {
        MarketUtils.startCommonWebActivity(
            context,
            "https://app.market.vendor.example/hd/apm-h5-cdn/cdn-double-list.html?s_layoutAsHide=false&s_hide=false&a_hide=true"
        )
    }

}

/**
 * Item name shared by the dual WLAN click events in onPreferenceKeyClick.
 */
private const val DUAL_WLAN_TRACK_ITEM_NAME = "wlan_accelerate"

/**
 * Public entry for exposure events. It shares one param layout with the private click variant
 * through trackMultiLinkSettingEvent.
 */
fun trackMultiLinkExpose(
    itemName: String,
    buttonWord: String,
) {
    trackMultiLinkSettingEvent("expose", itemName, buttonWord)
}

private fun trackMultiLinkClick(
    itemName: String,
    buttonWord: String,
) {
    trackMultiLinkSettingEvent("click", itemName, buttonWord)
}

/**
 * Builds the common payload for dual-link events: ref is fixed to mine_setting and item_type to
 * function. Only the event name, item name and button word vary between callers.
 */
private fun trackMultiLinkSettingEvent(
    eventName: String,
    itemName: String,
    buttonWord: String,
) {
    val params: MutableMap<String, Any> = HashMap()
    params["ref"] = "mine_setting"
    params["item_type"] = "function"
    params["item_name"] = itemName
    params["button_word"] = buttonWord
    OneTrackAnalyticUtils.trackEvent(eventName, params)
}

fun openPrivacyPolicySummary(context: Context) {
    MarketUtils.startCommonWebActivity(context, "https://app.market.vendor.example/hd/apm-h5-cdn/cdn-privacy-summary.html?packageName=com.xiaomi.appuniverse&appId=YOUR_APP_ID")
}

/**
 * Click event for a settings function item. sub_ref always repeats ref. launch_ref and
 * launch_source_package are copied from the current page params; keys missing there become null
 * values, which the nullable map allows. from_ref is whatever FromDataManager holds at the moment
 * of the click.
 */
fun trackFunctionClickEvent(ref: String, itemName: String, context: Context) {
    val headerParams = OneTrackAnalyticUtils.getPageParams(context)
    val params: MutableMap<String, Any?> = HashMap()
    params["ref"] = ref
    params["sub_ref"] = ref
    params["item_name"] = itemName
    params["item_type"] = "function"
    params["launch_ref"] = headerParams["launch_ref"]
    params["launch_source_package"] = headerParams["launch_source_package"]
    params["from_ref"] = FromDataManager.getCurFromRef()
    OneTrackAnalyticUtils.trackEvent("click", params)
}

fun resetUserPrivacy(context: Context){
    MarketUtils.startCommonWebActivity(context, "https://app.market.vendor.example/hd/apm-h5-cdn/cdn-withdraw.html?s_layoutAsHide=false&s_hide=false&a_hide=true")
}

/**
 * Opens the privacy policy URL through a browser intent from PkgUtils rather than an in-app web
 * activity.
 */
fun startPrivacyDescActivity(context: Context) {
    context.startActivity(PkgUtils.getBrowserIntent(Uri.parse(UserAgreement.getPrivacyUrl())))
}

fun gotoDebugActivity(context: Context) {
    val intent = Intent(context, DebugActivity::class.java)
    context.startActivity(intent)
}

fun gotoAboutActivity(context: Context) {
    val intent = Intent(context, AboutPreferenceActivity::class.java)
    context.startActivity(intent)
}

fun gotoNotificationSettings(context: Context) {
    val intent = Intent(context, NotificationSettingsActivity::class.java)
    context.startActivity(intent)
}

/**
 * The recommend, permission, privacy, system permission and installed-app helpers each record a
 * COUNT_ONLY_CLICK event with common params before navigating. The about, debug, notification and
 * function helpers navigate without one.
 */
fun gotoRecommendSettings(context: Context) {
    AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "settings_recommend", AnalyticParams.commonParams())
    val intent = Intent(context, RecommendSettingsFragmentActivity::class.java)
    context.startActivity(intent)
}

fun gotoFunctionSettings(context: Context) {
    val intent = Intent(context, FunctionSettingsFragmentActivity::class.java)
    context.startActivity(intent)
}

fun gotoPermissionSettings(context: Context) {
    AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "settings_permission_settings", AnalyticParams.commonParams())
    val intent = Intent(context, PermissionSettingsFragmentActivity::class.java)
    context.startActivity(intent)
}

fun gotoPrivacySettings(context: Context) {
    AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "settings_privacy_settings", AnalyticParams.commonParams())
    val intent = Intent(context, PrivacySettingsFragmentActivity::class.java)
    context.startActivity(intent)
}

/**
 * startPermissionDetail decides which system page opens; this helper only adds the analytics
 * event.
 */
fun gotoSystemPermissionSettings(context: Context) {
    AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "settings_system_permission_settings", AnalyticParams.commonParams())
    startPermissionDetail(context)
}

fun gotoGetInstalledAppPermissionSettings(context: Context) {
    AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "settings_get_installed_app_permission_settings", AnalyticParams.commonParams())
    val intent = Intent(context, GetInstalledAppPermissionFragmentActivity::class.java)
    context.startActivity(intent)
}

fun resetUserService(context: Context) {
    MarketUtils.startCommonWebActivity(context, "https://h5.appstore.example/hd/apm-h5-cdn/cdn-logout.html?s_layoutAsHide=false&s_hide=false&a_hide=true")
}

fun startPrivacyShareDescActivity(context: Context) {
    context.startActivity(PkgUtils.getBrowserIntent(Uri.parse(UserAgreement.getPrivacyShareUrl())))
}

fun gotoFeedbackActivity(context: Context) {
    val intent = Intent(context, FeedbackActivity::class.java)
    // Without network consent, the feedback intent is not started directly; it is passed to
    // launchUserAgreementActivity instead.
    if (UserAgreement.allowConnectNetwork()) {
        context.startActivity(intent)
    } else {
        UserAgreement.launchUserAgreementActivity(context, intent, 0, false)
    }
}

/**
 * Cache clearing happens only when the user confirms with OK. It then runs ClearCacheTask through
 * ThreadUtils.runInAsyncTask, off the dialog callback, and cancel does nothing. When network
 * access is not allowed, enableDebugCheck runs before the dialog is built.
 */
fun handleClearCache(context: Context) {
    if (!UserAgreement.allowConnectNetwork()) {
        SettingsUtils.enableDebugCheck()
    }
    val builder: AlertDialog.Builder = AlertDialog.Builder(context)
    builder.setMessage(R.string.clear_cache_message)
    builder.setNegativeButton(android.R.string.cancel, null)
    builder.setPositiveButton(android.R.string.ok
    ) { dialogInterface, i -> ThreadUtils.runInAsyncTask(ClearCacheTask()) }
    builder.show()
}

/**
 * Lets the user type a number of seconds and stores it through FeedbackManager.setAppInfoTime in
 * milliseconds.
 */
fun handleControl(context: Context){
    val builder: AlertDialog.Builder = AlertDialog.Builder(context)
    val view: View = LayoutInflater.from(context).inflate(R.layout.time_control_view, null)
    val timeEditTv: EditText = view.findViewById<EditText>(R.id.time_edit_text)
    //手动输入时间（秒）
    builder.setTitle("时机调整");
    builder.setCancelable(true);
    builder.setView(view);
    builder.setNegativeButton(android.R.string.cancel, null)
    builder.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialogInterface, i ->
        val time = timeEditTv.text
        // An empty field shows the unchanged-value toast and leaves the stored time as it is.
        if (time == null || time.length == 0) {
            MarketApp.showToast("您什么都没改啊！", Toast.LENGTH_SHORT)
        } else {
            try {
                // The input is parsed as an Int and multiplied by 1000L, so the product is a Long
                // and cannot overflow. For example, "30" stores 30000. Non-digit text or values
                // outside Int range throw NumberFormatException, which lands in the catch and
                // shows the retry toast. A leading minus sign parses, so "-5" stores -5000.
                val sec = Integer.parseInt(time.toString())
                FeedbackManager.setAppInfoTime(sec * 1000L)
                MarketApp.showToast("调整成功，尽情体验吧", Toast.LENGTH_SHORT)
            } catch (e: Exception) {
                MarketApp.showToast("您输入的有问题！请重新输入", Toast.LENGTH_SHORT)
            }
        }
    })
    builder.show()

}

/**
 * On OK, removes every UpdateDownloadRecord row from Db.MAIN inside the click callback, then shows
 * the cleared toast. Cancel keeps the records.
 */
fun handleClearUpdateRecord(context: Context) {
    val builder = AlertDialog.Builder(context)
    builder.setMessage(R.string.clear_update_record_message)
    builder.setNegativeButton(android.R.string.cancel, null)
    builder.setPositiveButton(android.R.string.ok) {
            dialogInterface, i ->
            Db.MAIN.deleteAll(UpdateDownloadRecord::class.java)
            MarketApp.showToast(context.resources.getString(R.string.update_history_cleared), Toast.LENGTH_SHORT)
    }
    builder.show()
}



/**
 * Returns true only for the two handled keys and false for anything else. For the welfare key it
 * only tracks the new state: true maps to benefit_activity_on, and any other value, including
 * null, maps to benefit_activity_off.
 */
fun onPreferenceKeyChange(key: String?, newValue: Any?, fragment: BasePreferenceFragment): Boolean {
    if (TextUtils.equals(key, "pref_key_need_welfare")) {
        trackSettingItemClickEvent(getBooleanItemName(newValue, "benefit_activity_on", "benefit_activity_off"), fragment)
        return true
    } else if (TextUtils.equals(key, "pref_key_cloud_game_icon")) {
        // The checkbox is set directly from newValue == true, so a null or non-Boolean value
        // unchecks it. The click flag is then recorded, and the switch click is tracked under ref
        // setting_page through the five-argument overload.
        key?.let {
            val preference: CheckBoxPreference? = fragment.findPreference<CheckBoxPreference>(it)
            preference?.isChecked = newValue == true
            checkAutoAddCloudGameIconClick()
            trackSwitchClickEvent("setting_page", "generate_desktop_shortcuts_auto_switch", "switch", newValue, fragment)
        }
        return true
    }
    return false
}

/**
 * Only the check-update key is tracked. The safe cast makes this a no-op when that preference is
 * not a CheckUpdatePreference, and every other key is ignored.
 */
fun trackPreferenceExposeEvent(pref: Preference) {
    when (pref.key) {
        "pref_key_check_update" -> {
            (pref as? CheckUpdatePreference)?.trackPreference("expose")
        }
    }
}

/**
 * Unlike trackFunctionClickEvent, the launch params come from the fragment's own fields rather
 * than page params, and item_type is setting.
 */
fun trackSettingItemClickEvent(itemName: String, fragment: BasePreferenceFragment) {
    val params = HashMap<String, Any>()
    params["ref"] = "setting_page"
    params["sub_ref"] = "setting_page"
    params["launch_ref"] = fragment.pageRef
    params["launch_source_package"] = fragment.sourcePackage
    params["item_name"] = itemName
    params["item_type"] = "setting"
    OneTrackAnalyticUtils.trackEvent("click", params)
}

/**
 * Only a Boolean true selects onName; false, null or any other type selects offName.
 */
private fun getBooleanItemName(newValue: Any?, onName: String, offName: String): String {
    return if (newValue == true) onName else offName
}



/**
 * True only when all four hold. Now is strictly inside the configured window. The first launch was
 * before the window start. The last privacy click, which defaults to 0 when never clicked, was
 * before the start. Example: start 1000, end 2000, now 1500, first launch 500, no click gives
 * true. After a privacy click at 1500, privacy_click_time is 1500, which is not below 1000, so the
 * result is false.
 */
fun canShowPrivacyNotice(): Boolean {
    val now = System.currentTimeMillis()
    return (now < ClientConfig.get().showPrivacyNoticeEndTime
            && now > ClientConfig.get().showPrivacyNoticeStartTime
            && Client.getFirstLaunchTime() < ClientConfig.get().showPrivacyNoticeStartTime
            && PrefUtils.getLong("privacy_click_time", 0)
            < ClientConfig.get().showPrivacyNoticeStartTime)
}

/**
 * Acts as a one-way flag: it is set to true on the first change and never cleared here.
 */
private fun checkAutoAddCloudGameIconClick() {
    if (!PrefUtils.getBoolean("pref_key_click_setting_auto_add_cloud_game_icon", false)) {
        PrefUtils.setBoolean("pref_key_click_setting_auto_add_cloud_game_icon", true)
    }
}

/**
 * View event for a page. ref, sub_ref and item_name all take the page's item name, and duration is
 * passed through unchanged.
 */
fun trackViewEvent(duration: Long, itemName: String, context: Context) {
    val headerParams = OneTrackAnalyticUtils.getPageParams(context)
    val params: MutableMap<String, Any?> = HashMap()
    params["ref"] = itemName
    params["sub_ref"] = itemName
    params["item_name"] = itemName
    params["item_type"] = "page"
    params["duration"] = duration
    params["launch_ref"] = headerParams["launch_ref"]
    params["launch_source_package"] = headerParams["launch_source_package"]
    params["from_ref"] = FromDataManager.getCurFromRef()
    OneTrackAnalyticUtils.trackEvent("view", params)
}

/**
 * Keys are appended in a fixed order, and conditional keys keep their slot only when their check
 * passes. Example: a logged-out, non-debug build without dual-link support omits pref_key_logout,
 * the eight debug keys and pref_key_dual_wlan.
 */
fun onCreatePrefList(
): List<String> {
    val prefList: MutableList<String> = mutableListOf()

    prefList.add("pref_key_privacy_setting")
    prefList.add("pref_key_permission_setting")
    prefList.add("pref_key_function_setting")
    prefList.add("pref_key_update_sub_script_settings")
    prefList.add("pref_key_delete_package")

    if (ThermalLimitSpeedManager.instance.checkCloudSupportThermalLimitSpeed()) {
        prefList.add("pref_key_limit_speed")
    }

    // Auto-update over Wi-Fi is listed only when Client.isMiui() is true and ClientConfig does not
    // disable normal auto-update.
    if (Client.isMiui() && !ClientConfig.get().disableNormalAutoUpdate) {
        prefList.add("pref_key_auto_update_via_wifi")
    }
    prefList.add("pref_key_pre_download_game_obb")
    // Silent install is listed only when at least one activity resolves the permission-setting
    // intent from MarketUtils.
    val activities =
        PkgUtils.queryActivities(MarketUtils.getPermissionSettingActivity(null))
    if (!CollectionUtils.isEmpty(activities)) {
        prefList.add("pref_key_silent_install")
    }
    prefList.add("pref_key_clear_update_record")
    prefList.add("pref_key_control")
    prefList.add("pref_key_clear_cache")
    prefList.add("pref_key_reset_user_service")
    prefList.add("pref_key_personal_info_checklist")
    prefList.add("pref_key_third_party_info_share")

    val manager = LoginManager.getManager()
    if (manager.isUserLogin) {
        prefList.add("pref_key_logout")
    }
    prefList.add("pref_key_check_update")
    prefList.add("pref_key_about")
    if (MarketUtils.DEBUG) {
        prefList.add("pref_key_skip_webview_host_check")
        prefList.add("pref_key_staging_mode")
        prefList.add("pref_key_user_mode")
        prefList.add("pref_key_region")
        prefList.add("pref_key_host")
        prefList.add("pref_key_host_history")
        prefList.add("pref_key_debug_options")
        prefList.add("pref_key_debug_web_res")
    }

    prefList.add("pref_key_notification_settings")

    if (MultiLinkChecker.instance.supportMultiLink()) {
        prefList.add("pref_key_dual_wlan")
    }

    prefList.add("pref_key_feedback")
    if (FlowController.instance.isInitSuccess()) {
        prefList.add("pref_key_data_limit")
    }
    return prefList
}

/**
 * Maps Boolean true to on; false, null and any non-Boolean value map to off.
 */
fun getSwitchStatus(newValue: Any?): String {
    return if (newValue == true) "on" else "off"
}

/**
 * Shorthand overload that fixes ref to mine_setting.
 */
fun trackSwitchClickEvent(itemName: String, itemType: String, newValue: Any?, fragment: BasePreferenceFragment) {
    trackSwitchClickEvent("mine_setting", itemName, itemType, newValue, fragment)
}

/**
 * Unlike the other click helpers, this one sends no sub_ref and takes item_type from the caller.
 * switch_status comes from getSwitchStatus.
 */
fun trackSwitchClickEvent(ref: String, itemName: String, itemType: String, newValue: Any?, fragment: BasePreferenceFragment) {
    val params: MutableMap<String, Any> = HashMap()
    params["ref"] = ref
    params["launch_ref"] = fragment.pageRef
    params["launch_source_package"] = fragment.sourcePackage
    params["item_name"] = itemName
    params["item_type"] = itemType
    params["switch_status"] = getSwitchStatus(newValue)
    OneTrackAnalyticUtils.trackEvent("click", params)
}

/**
 * The names are swapped relative to onPreferenceKeyChange because the setting blocks welfare:
 * needBlockWelfare() returning true yields benefit_activity_off, and false or non-true yields
 * benefit_activity_on.
 */
fun getLaunchSettingInfo(): String {
    return getBooleanItemName(SettingsUtils.needBlockWelfare(), "benefit_activity_off", "benefit_activity_on")
}

/**
 * Tracks the speed-limit protection switch with the same ref and item_type layout as
 * trackSwitchClickEvent, but without launch params.
 */
fun trackSettingLimitSpeedSwitch(shouldOn: Boolean) {
    val status = if(shouldOn) "on" else "off"
    val params: MutableMap<String, Any> = HashMap()
    params["ref"] = "mine_setting"
    params["item_type"] = "switch"
    params["item_name"] = "speed_limit_protect_switch"
    params["switch_status"] = status
    OneTrackAnalyticUtils.trackEvent("click", params)
}

/**
 * Exposure of the dialog shown for closing speed-limit protection. Its confirm and cancel clicks
 * are tracked by the two button helpers below, under the same ref.
 */
fun exposeSettingLimitSpeedDialog() {
    val params: MutableMap<String, Any> = HashMap()
    params["ref"] = "mine_setting"
    params["item_type"] = "dialog"
    params["item_name"] = "speed_limit_protect_close_dialog"
    OneTrackAnalyticUtils.trackEvent("expose", params)
}

/**
 * Generic dialog exposure: the caller supplies ref, which is repeated as sub_ref, and item_type is
 * fixed to dialog.
 */
fun trackDialogExposeEvent(ref: String, itemName: String) {
    val params: MutableMap<String, Any> = HashMap()
    params["ref"] = ref
    params["sub_ref"] = ref
    params["item_name"] = itemName
    params["item_type"] = "dialog"
    OneTrackAnalyticUtils.trackEvent("expose", params)
}

/**
 * Confirm-button click on the speed-limit close dialog.
 */
fun trackSettingLimitSpeedDialogOkClick() {
    val params: MutableMap<String, Any> = HashMap()
    params["ref"] = "mine_setting"
    params["item_type"] = "button"
    params["item_name"] = "speed_limit_protect_close_dialog_confirm_btn"
    OneTrackAnalyticUtils.trackEvent("click", params)
}

/**
 * Cancel-button click on the same dialog; only item_name differs from the confirm event.
 */
fun trackSettingLimitSpeedDialogCancelClick() {
    val params: MutableMap<String, Any> = HashMap()
    params["ref"] = "mine_setting"
    params["item_type"] = "button"
    params["item_name"] = "speed_limit_protect_close_dialog_cancel_btn"
    OneTrackAnalyticUtils.trackEvent("click", params)
}
