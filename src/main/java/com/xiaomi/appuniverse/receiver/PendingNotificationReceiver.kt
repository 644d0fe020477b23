/*
 * Handles broadcasts sent when the user taps one of the app's notifications, and turns each into
 * an activity launch plus analytics events. The companion builders create intents with one of four
 * action strings, limited to the app's own package and carrying the package name, app id and
 * referral extras. onReceive matches the action and passes the intent to one handler. Every
 * handler drops the broadcast when the package name is empty, then tracks, resolves an intent and
 * calls startActivity inside ThreadUtils.runInAsyncTask, so onReceive returns before that work is
 * done.
 */
package com.xiaomi.appuniverse.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_core.push.mi_push.PushActiveNotificationProcessor
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.service.AppActiveStatService
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DirectMailStatus
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.NotificationUtils
import com.xiaomi.appuniverse.util.PromoteActivationUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils

/**
 * @desc BroadcastReceiver for pending intent
 */
class PendingNotificationReceiver : BroadcastReceiver() {

    /**
     * Dispatches on the action string set by the companion builders; an intent with any other
     * action, or none, falls through the when and is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_CLICK_INSTALLED_NOTIFICATION -> startInstalledActivity(context, intent)
            ACTION_CLICK_ACTIVATION_NOTIFICATION -> startActivationActivity(context, intent)
            ACTION_INSTALL_ACTIVE_NOTIFICATION -> startDetailActivity(context, intent)
            ACTION_CLICK_DETAIL_COMMENT_NOTIFICATION -> startDetailCommentActivity(
                context,
                intent
            )
        }
    }

    /**
     * Opens the app detail page with the comment tab extra. The click is tracked only when a page
     * ref extra is present. The detail intent is built from appId alone, so packageName serves
     * only as the entry check and as a tracking argument.
     */
    private fun startDetailCommentActivity(context: Context, intent: Intent) {
        val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME)
        val appId = intent.getStringExtra(EXTRA_APP_ID)
        val pageRef = intent.getStringExtra(EXTRA_PAGEREF)
        if (TextUtils.isEmpty(packageName)) {
            return
        }
        ThreadUtils.runInAsyncTask {
            if (pageRef != null) {
                PushActiveNotificationProcessor.trackClickEvent(
                    pageRef,
                    packageName,
                    appId,
                    false
                )
            }
            val appIntent = MarketUtils.getIntentForAppDetailActivity(
                AppGlobals.getContext(), appId, null, Intent.FLAG_ACTIVITY_NEW_TASK
            )
            appIntent.putExtra("ext_tabIndex", "native_market_comment")
            try {
                context.startActivity(appIntent)
            } catch (e: ClassNotFoundException) {
                ExceptionUtils.throwExceptionIfDebug(e)
                Log.e(TAG, e.message, e)
            }
        }
    }

    /**
     * Serves the install-active notification. When isOpenApp is true it launches the installed app
     * itself; otherwise it opens the app's detail screen. For example, getDetailIntent(pkg, id,
     * ref, true) leads to LocalAppManager's launch intent for pkg, while false builds an
     * AppDetailActivityInner intent carrying id, pkg and ref.
     */
    private fun startDetailActivity(context: Context, intent: Intent) {
        val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME)
        val appId = intent.getStringExtra(EXTRA_APP_ID)
        val pageRef = intent.getStringExtra(EXTRA_PAGEREF)
        val isOpenApp = intent.getBooleanExtra(EXTRA_IS_OPEN_APP, false)
        if (TextUtils.isEmpty(packageName)) {
            return
        }
        ThreadUtils.runInAsyncTask {
            if (pageRef != null) {
                PushActiveNotificationProcessor.trackClickEvent(
                    pageRef,
                    packageName,
                    appId,
                    false
                )
            }
            var appIntent: Intent? = null
            if (isOpenApp) {
                appIntent = LocalAppManager.getManager().getLaunchIntent(packageName)
            } else {
                // pageRef is put under both the ref and pageRef keys, so the detail screen gets
                // the same value whichever key it reads.
                appIntent = AppDetailActivityInner.getAppDetailIntent(AppGlobals.getContext())
                    .putExtra(EXTRA_APP_ID, appId).putExtra("packageName", packageName)
                    .putExtra("ref", pageRef).putExtra("pageRef", pageRef)
            }
            // A null launch intent skips the launch without logging, unlike the activation and
            // installed handlers, which log it.
            if (appIntent != null) {
                try {
                    // Starting an activity from a receiver context, which is not an activity,
                    // needs FLAG_ACTIVITY_NEW_TASK, so the flag is added before every start.
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(appIntent)
                } catch (e: Exception) {
                    ExceptionUtils.throwExceptionIfDebug(e)
                    Log.e(TAG, e.message, e)
                }
            }
        }
    }

    /**
     * Serves activation notification clicks: launches the target app, through a deeplink when one
     * is supplied, and reports the attempt to several trackers. The deeplink, RefInfo and
     * activation ref are read from the intent inside the background task.
     */
    private fun startActivationActivity(context: Context, intent: Intent) {
        val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME)
        if (TextUtils.isEmpty(packageName)) return
        ThreadUtils.runInAsyncTask(Runnable {
            val isDeeplink: Boolean
            val ext_deeplink = intent.getStringExtra("ext_deeplink")
            val refInfo = intent.getParcelableExtra<RefInfo>(EXTRA_REFINFO)
            var startIntent: Intent?
            if (!TextUtils.isEmpty(ext_deeplink)) {
                val linkLaunchIntent = LocalAppManager.getManager().getDeeplinkLaunchIntent(
                    ext_deeplink,
                    packageName,
                    refInfo?.isSupportDelayDeeplink ?: true
                )
                isDeeplink = linkLaunchIntent.first
                startIntent = linkLaunchIntent.second
            } else {
                isDeeplink = false
                startIntent = LocalAppManager.getManager().getLaunchIntent(packageName)
            }
            if (startIntent != null) {
                val targetApp = AppInfo.getByPackageName(packageName)
                // Falls back to cooperation_push when the sender set no activation ref;
                // recordAppLaunch and both PromoteActivationUtils events receive this value.
                val activationRef =
                    intent.getStringExtra(EXTRA_ACTIVATION_REF) ?: "cooperation_push"
                // onAdClickOpenAnalyticTrack is called with 0 before the launch, with 1 right
                // after startActivity returns, and with 2 when anything in the try block throws.
                DownloadButtonTrackUtils.DownloadTrack.onAdClickOpenAnalyticTrack(
                    0,
                    refInfo, targetApp, isDeeplink
                )
                // Set to true only after every step in the try block has finished. A throw in the
                // status broadcast or the notification cancel after a successful start therefore
                // still reports false.
                var activateSuccess = false
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    // The launch is recorded before startActivity, so it stays recorded even when
                    // the start then throws.
                    AppActiveStatService.recordAppLaunch(
                        packageName,
                        RefInfo(
                            activationRef,
                            -1
                        )
                    )
                    context.startActivity(startIntent)
                    DownloadButtonTrackUtils.DownloadTrack.onAdClickOpenAnalyticTrack(
                        1,
                        refInfo,
                        targetApp,
                        isDeeplink
                    )
                    // Sent only after a start that did not throw; the calling package comes from
                    // RefInfo and is null when no RefInfo was supplied.
                    DirectMailStatus.sendStatusBroadcast(
                        5002,
                        refInfo?.callingPackage, packageName, DirectMailStatus.canPostBack(refInfo)
                    )
                    // When the tap came from a notification button, the notification is cancelled
                    // by the id in the intent, or -1 if that extra is absent, and the status bar
                    // is collapsed.
                    if (intent.getBooleanExtra("notification_button_click", false)) {
                        NotificationUtils.cancelNotification(
                            intent.getIntExtra(
                                "notification_id", -1
                            )
                        )
                        Client.collapseStatusBar(context)
                    }
                    activateSuccess = true
                } catch (ex: Exception) {
                    DownloadButtonTrackUtils.DownloadTrack.onAdClickOpenAnalyticTrack(
                        2, refInfo, targetApp,
                        isDeeplink
                    )
                    ExceptionUtils.throwExceptionIfDebug(ex)
                }
                // Activation and download events need both the app record and RefInfo; without
                // either, only the onAdClickOpenAnalyticTrack calls are made.
                if (targetApp != null && refInfo != null) {
                    PromoteActivationUtils.instance.trackActivationEvent(
                        refInfo,
                        "click",
                        activationRef,
                        isDeeplink,
                        activateSuccess,
                        targetApp
                    )
                    PromoteActivationUtils.instance.trackDownloadEvent(
                        refInfo, targetApp, activationRef, isDeeplink, activateSuccess
                    )
                }
            } else {
                // Reached when neither a deeplink intent nor a package launch intent could be
                // resolved; no tracking is done in this case.
                Log.e(TAG, "No launch intent found for $packageName")
            }
        })
    }

    /**
     * Serves the installed notification: records a click event, then launches the app under an
     * installNotification ref.
     */
    private fun startInstalledActivity(context: Context, intent: Intent) {
        val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME)
        val appId = intent.getStringExtra(EXTRA_APP_ID)
        val pageTag = intent.getStringExtra("pageTag")
        if (TextUtils.isEmpty(packageName)) {
            return
        }

        ThreadUtils.runInAsyncTask {
            val appInfo = AppInfo.getByPackageName(packageName)
            // True only when an AppInfo record exists and its level1CategoryId equals 15; a
            // package with no record gives false.
            val isGameNotification = appInfo != null && appInfo.level1CategoryId == 15
            // The click is tracked before the launch intent is resolved, so it is counted even
            // when the app cannot be opened.
            trackClickEvent(packageName, appId, pageTag, isGameNotification)
            val openInentent = LocalAppManager.getManager().getLaunchIntent(packageName)
            if (openInentent != null) {
                openInentent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    // Recorded before the start, as in the activation path, so a failed start
                    // still leaves a recorded launch.
                    AppActiveStatService.recordAppLaunch(
                        packageName,
                        RefInfo("installNotification", -1)
                    )
                    context.startActivity(openInentent)
                } catch (e: Exception) {
                    ExceptionUtils.throwExceptionIfDebug(e)
                }
            } else {
                Log.e(TAG, "No launch intent found for $packageName")
            }
        }
    }

    /**
     * Action strings and extra keys shared by the intent builders below and the handlers above; a
     * key changed on one side must change on the other.
     */
    companion object {
        const val TAG = "PendingNotification"

        const val ACTION_CLICK_INSTALLED_NOTIFICATION =
            "com.xiaomi.appuniverse.action.CLICK_INSTALLED_NOTIFICATION"
        const val ACTION_CLICK_ACTIVATION_NOTIFICATION =
            "com.xiaomi.appuniverse.action.CLICK_ACTIVATION_NOTIFICATION"
        const val ACTION_INSTALL_ACTIVE_NOTIFICATION =
            "com.xiaomi.appuniverse.action.INSTALL_ACTIVE_NOTIFICATION"
        const val ACTION_CLICK_DETAIL_COMMENT_NOTIFICATION =
            "com.xiaomi.appuniverse.action.CLICK_DETAIL_COMMENT_NOTIFICATION"
        /**
         * The pageTag, ext_deeplink, notification_button_click and notification_id extras are read
         * through literal keys outside this list.
         */
        const val EXTRA_PACKAGE_NAME = "packageName"
        const val EXTRA_APP_ID = "appId"
        const val EXTRA_PAGEREF = "pageRef"
        const val EXTRA_IS_OPEN_APP = "isOpenApp"
        const val EXTRA_ACTIVATION_REF = "activationRef"
        const val EXTRA_REFINFO = "refInfo"

        /**
         * Builds the installed-notification broadcast; setPackage restricts delivery to receivers
         * in the app's own package.
         */
        fun getIntent(
            packageName: String, appId: String,
            pageTag: String?
        ): Intent {
            val openApp =
                Intent(ACTION_CLICK_INSTALLED_NOTIFICATION)
            openApp.setPackage(AppGlobals.getPkgName())
            openApp.putExtra(EXTRA_PACKAGE_NAME, packageName)
            openApp.putExtra(EXTRA_APP_ID, appId)
            openApp.putExtra("pageTag", pageTag)
            return openApp
        }

        /**
         * Builds the install-active broadcast; isOpenApp chooses, in startDetailActivity, between
         * launching the app and showing its detail screen.
         */
        fun getDetailIntent(
            packageName: String, appId: String,
            pageRef: String, isOpenApp: Boolean
        ): Intent {
            val openApp =
                Intent(ACTION_INSTALL_ACTIVE_NOTIFICATION)
            openApp.setPackage(AppGlobals.getPkgName())
            openApp.putExtra(EXTRA_PACKAGE_NAME, packageName)
            openApp.putExtra(EXTRA_APP_ID, appId)
            openApp.putExtra(EXTRA_PAGEREF, pageRef)
            openApp.putExtra(EXTRA_IS_OPEN_APP, isOpenApp)
            return openApp
        }

        @JvmStatic
        fun getDetailCommentIntent(
            packageName: String,
            appId: String,
            pageRef: String
        ): Intent {
            val openApp =
                Intent(ACTION_CLICK_DETAIL_COMMENT_NOTIFICATION)
            openApp.setPackage(AppGlobals.getPkgName())
            openApp.putExtra(EXTRA_PACKAGE_NAME, packageName)
            openApp.putExtra(EXTRA_APP_ID, appId)
            openApp.putExtra(EXTRA_PAGEREF, pageRef)
            return openApp
        }

        /**
         * Counts an installed-notification click. pageRef is fixed to installNotification, while
         * pageTag and the game flag go into the ext params.
         */
        fun trackClickEvent(
            packageName: String?, appId: String?, pageTag: String?,
            isGameNotification: Boolean
        ) {
            AnalyticsUtils.trackEvent(
                "COUNT_ONLY_CLICK", "clickInstalledNotification",
                AnalyticParams.commonParams()
                    .add(
                        "pageRef",
                        "installNotification"
                    )
                    .add("packageName", packageName)
                    .add("appId", appId)
                    .addExt(
                        "pageTag",
                        pageTag
                    )
                    .addExt("isGameNotification", isGameNotification)
            )
        }

        /**
         * View counterpart of trackClickEvent for an installed notification; unlike the click
         * event it sets no pageRef. The caller supplies isGameNotification, since this method does
         * no AppInfo lookup.
         */
        fun trackShowEvent(
            packageName: String, appId: String, pageTag: String?,
            isGameNotification: Boolean
        ) {
            AnalyticsUtils.trackEvent(
                "COUNT_ONLY_VIEW", "showInstalledNotification",
                AnalyticParams.commonParams()
                    .add("packageName", packageName)
                    .add("appId", appId)
                    .addExt(
                        "pageTag",
                        pageTag
                    )
                    .addExt("isGameNotification", isGameNotification)
            )
        }
    }
}
