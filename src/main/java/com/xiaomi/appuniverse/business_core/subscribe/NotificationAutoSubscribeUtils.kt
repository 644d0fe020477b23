/*
 * Holds short-lived auto-subscribe markers for the app detail page and consumes them. The object's
 * own field holds a package name that is cleared after a delay or when read.
 * handleDetailAutoSubscribe instead uses a separate marker kept on AppDetailActivityInner and
 * clears it whether or not it matched, so each marker can trigger at most one subscribe.
 */
package com.xiaomi.appuniverse.business_core.subscribe

import android.content.Context

import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.util.ThreadUtils

object NotificationAutoSubscribeUtils {

    private var canAutoSubscribePackageAfterDetail: String = ""

    fun setAutoSubscribePackageAfterDetail(packageName: String) {
        canAutoSubscribePackageAfterDetail = packageName

        // The value is cleared after the delay of 3000 given to runInAsyncTaskDelayed, even if
        // nothing read it.
        ThreadUtils.runInAsyncTaskDelayed({
            canAutoSubscribePackageAfterDetail = ""
        }, 3000)

    }

    fun getAutoSubscribePackageAfterDetail(needClear: Boolean = true) : String {
        // also returns the value held before clearing, so the caller still gets the package name;
        // passing false for needClear only reads it.
        return canAutoSubscribePackageAfterDetail.also {
            if (needClear) {
                canAutoSubscribePackageAfterDetail = ""
            }
        }
    }

    /**
     * 详情页记录的待自动订阅包名与当前应用一致时触发自动订阅，并清除该记录
     */
    fun handleDetailAutoSubscribe(
        context: Context?,
        actionContainer: ActionContainer?,
        isSubscribeApp: Boolean,
        appPackageName: String
    ): Boolean {
        if (context == null || actionContainer == null){
            return false
        }
        if (!isSubscribeApp) {
            return false
        }
        // Any other Context, such as an application context, returns false and leaves every marker
        // unchanged.
        val activity = context as? AppDetailActivityInner ?: return false
        if (appPackageName == activity.canAutoSubscribePackage) {
            actionContainer.getHelper().handleAutoSubscribe()
            activity.canAutoSubscribePackage = ""
            return true
        } else {
            // Because the marker is also cleared on a mismatch, a later call for the matching
            // package can no longer subscribe.
            activity.canAutoSubscribePackage = ""
            return false
        }
    }

    fun handleDetailAutoSubscribe(
        context: Context?,
        actionContainer: ActionContainer?,
        appInfo: AppInfo?
    ) : Boolean {
        // A null appInfo returns false and leaves the activity marker unchanged.
        if (appInfo != null) {
            return handleDetailAutoSubscribe(
                context,
                actionContainer,
                appInfo.isSubscribeApp(),
                appInfo.packageName
            )
        }
        return false
    }
}
