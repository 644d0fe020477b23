/*
 * Decides, from ClientConfig install-control modes, whether an elderly-mode install prompt should
 * be shown and whether auto-download should be held back, and reports these decisions and the
 * dialog's clicks to analytics. Callers are split into inner (no calling package, or one listed in
 * the config) and outer, and each group has its own mode value. isElderMode gates both decision
 * methods, which return false before any logging when it returns false. Two of the modes are
 * throttled to once per 24 hours through timestamps kept in PrefUtils.
 */
package com.xiaomi.appuniverse.util

import android.content.Context
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import miuix.appcompat.app.AlertDialog
import java.util.HashMap
import java.util.regex.Pattern

object ElderChecker {
    const val TAG = "ElderChecker"
    /**
     * A null or empty calling package counts as inner, so requests without a known caller follow
     * the inner mode.
     */
    private fun isInnerMode(callPackage: String?): Boolean {
        if (callPackage == null || callPackage.isEmpty()) {
            return true
        }
        return ClientConfig.get().elderInnerModePackages.contains(callPackage)
    }

    /**
     * Pattern.matches needs the whole ref to match the pattern, not just a part of it; an empty
     * ref or an empty pattern never matches.
     */
    private fun inElderlyWhiteList(ref: String): Boolean {
        if (!TextUtils.isEmpty(ref) && !TextUtils.isEmpty(ClientConfig.get().installControlWhiteListPattern)){
            return Pattern.matches(ClientConfig.get().installControlWhiteListPattern, ref)
        }
        return false
    }

    /**
     * Unlike controlAutoDownloadByElderlyMode, this neither checks the whitelist nor reads the
     * daily timestamps, so it can return true where that method returns false.
     */
    fun isShowElderlyModeDialog(context: Context?, refInfo: RefInfo?, allowAutoDownload: Boolean): Boolean {
        if (refInfo == null) {
            return false
        }
        if (!isElderMode()) {
            return false
        }
        val callPackage = refInfo.callingPackage
        val tag = refInfo.getExtraParam("pageTag")
        if (isInnerMode(callPackage)) {
            when (ClientConfig.get().innerInstallControlMode) {
                // Inner modes 1, 2 and 3 all show the prompt; MAINTAIN or any other value falls
                // through to false.
                ElderInstallMode.SHOW_DIALOG, 2, 3 -> {
                    recordElderView(context, refInfo, tag, "elderControlStateShow")
                    return true
                }
            }
        } else {
            when (ClientConfig.get().outerInstallControlMode) {
                ElderInstallMode.SHOW_DIALOG -> {
                    recordElderView(context, refInfo, tag, "elderControlStateShow")
                    return true
                }
                // Outer mode 2 prompts only when the caller did not allow auto-download; outer
                // mode 3, MAINTAIN and unknown values return false.
                2 -> {
                    val result = !allowAutoDownload
                    if (result) {
                        recordElderView(context, refInfo, tag, "elderControlStateShow")
                    }
                    return result
                }
                ElderInstallMode.MAINTAIN -> {
                }
            }
        }
        return false
    }

    fun controlAutoDownloadByElderlyMode(context: Context?, refInfo: RefInfo?, allowAutoDownload: Boolean): Boolean {
        if (refInfo == null) {
            return false
        }
        if (!isElderMode()) {
            return false
        }
        val callPackage = refInfo.callingPackage
        val ref = refInfo.ref
        val tag = refInfo.getExtraParam("pageTag")
        Log.w(TAG, "elder mode innerInstallControlMode=" + ClientConfig.get().innerInstallControlMode
                + ", outerInstallControlMode=" + ClientConfig.get().outerInstallControlMode
                + ", callPackage=" + callPackage
                + ", tag=" + tag
                + ", ref=" + ref
        )
        // Recorded before the whitelist test, so whitelisted refs still produce a request event.
        recordElderView(context, refInfo, tag, "elderControlStateRequest")
        if (inElderlyWhiteList(ref)) {
            return false
        }
        if (isInnerMode(callPackage)) {
            val mode = ClientConfig.get().innerInstallControlMode
            when (mode) {
                ElderInstallMode.SHOW_DIALOG -> {
                    return true
                }
                2 -> {
                    // A null tag counts as non-detail; for example, tag "app_detail" gives false
                    // and "home" gives true.
                    return tag == null || !tag.contains("detail")
                }
                3 -> {
                    // -1 means the mode has never fired. If it fired at time T, a call at T+1h
                    // returns false, and a call at T+25h returns true and moves the stored time to
                    // T+25h. Because the time is written before returning, only the first call in
                    // each window returns true.
                    val lastTime: Long = PrefUtils.getLong("elderlyModeInnerControl", -1)
                    // at most once per day (86400000 ms)
                    if (lastTime != -1L && System.currentTimeMillis() - lastTime <= 86400000L) {
                        return false
                    }
                    PrefUtils.setLong("elderlyModeInnerControl", System.currentTimeMillis())
                    return true
                }
            }
        } else {
            // Outer throttling uses its own preference key, so the inner and outer 24-hour windows
            // run independently.
            when (ClientConfig.get().outerInstallControlMode) {
                ElderInstallMode.SHOW_DIALOG -> {
                    return true
                }
                2 -> {
                    // When auto-download is allowed, the timestamp is neither read nor written and
                    // the result is true.
                    if (!allowAutoDownload) {
                        val lastTime: Long = PrefUtils.getLong("elderlyModeOuterControl", -1)
                        // at most once per day (86400000 ms)
                        if (lastTime == -1L || System.currentTimeMillis() - lastTime > 86400000L) {
                            PrefUtils.setLong("elderlyModeOuterControl", System.currentTimeMillis())
                        } else {
                            return false
                        }
                    }
                    return true
                }
                3 -> {
                    // Outer mode 3 passes the caller's flag straight through.
                    return allowAutoDownload
                }
            }
        }
        return false
    }

    fun isElderMode(): Boolean {
        return false
    }

    /**
     * pageRef and sourcePackage are added only when the context is a BaseActivity, and
     * callerPackage may be null; both config modes are attached so the event shows which policy
     * was active.
     */
    fun recordElderClick(context: Context?, refInfo: RefInfo?, action: String?) {
        val params = AnalyticParams.commonParams()
        if (context is BaseActivity) {
            params.add("pageRef", context.pageRef)
            params.add("sourcePackage", context.sourcePackage)
        }
        params.add("callerPackage", refInfo?.callingPackage)
        params.addExt("elderControlClickAction", action)
        params.addExt("elderControlInner", ClientConfig.get().innerInstallControlMode)
        params.addExt("elderControlOuter", ClientConfig.get().outerInstallControlMode)
        AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "elderControlAction", params)
    }

    fun recordElderView(context: Context?, refInfo: RefInfo?, tag: String?, state: String?) {
        val params = AnalyticParams.commonParams()
        if (context is BaseActivity) {
            params.add("pageRef", context.pageRef)
            params.add("sourcePackage", context.sourcePackage)
        }
        params.add("callerPackage", refInfo?.callingPackage)
        // Null or empty tags are left out rather than sent blank.
        if (!TextUtils.isEmpty(tag)) {
            params.addExt("elderControlTag", tag)
        }
        params.addExt("elderControlState", state)
        params.addExt("elderControlInner", ClientConfig.get().innerInstallControlMode)
        params.addExt("elderControlOuter", ClientConfig.get().outerInstallControlMode)
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "elderControlAction", params)
    }

    /**
     * Both buttons send the same click event with an empty item name. Cancelling the dialog calls
     * onNegative without any click event, and the exposure event is sent after show().
     */
    fun showElderlyModeDialog(context: Context, callback: ElderlyModeCallback?) {
        MarketApp.runOnMainThread {
            val builder = AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight)
            builder.setTitle(context.getString(R.string.controller_title))
            builder.setMessage(context.getString(R.string.controller_message))
            builder.setPositiveButton(R.string.install) { dialog, which ->
                callback?.onPositive()
                trackElderEvent("click", "", "button")
            }
            builder.setNegativeButton(R.string.cancelInstall) { dialog, which ->
                callback?.onNegative()
                trackElderEvent("click", "", "button")
            }
            builder.setOnCancelListener {
                callback?.onNegative()
            }
            (builder.create() as AlertDialog).show()
            trackElderEvent("expose", "应用安装确认", "dialog");
        }
    }

    /**
     * Sends a OneTrack event whose properties carry only item_name and item_type.
     */
    fun trackElderEvent(eventName: String, itemName: String, itemType: String) {
        val properties: HashMap<String, Any?> = HashMap();
        properties["item_name"] = itemName;
        properties["item_type"] = itemType
        OneTrackAnalyticUtils.trackEvent(eventName, properties)
    }
}
