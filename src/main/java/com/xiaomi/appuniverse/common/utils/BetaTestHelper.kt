/*
 * Subscribes a beta-test app and shows the matching dialog, steered by a remote experiment.
 * showBetaTestSubscribeDialog is the public entry point. It returns at once unless the closed-test
 * experiment reads "true". Otherwise it either asks the user through a confirm dialog (manual
 * type) or subscribes straight away and then shows a notice (auto type). Both paths mark the
 * AppInfo as subscribed through setSubscribeStateWithBetaTest and cache it before the follow-up
 * success handling runs. A dialog is shown only while the context is still active, and its
 * exposure and button clicks are sent as tracking events carrying the app's package name.
 */
package com.xiaomi.appuniverse.common.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.ActivityMonitor

import miuix.appcompat.app.AlertDialog

class BetaTestHelper {
    companion object {
        const val DEFAULT = 0

        /**
         * These are compared with RefInfo.betaTestButtonState by the top-level helpers to decide
         * which button leads.
         */
        const val PREFER_SUBSCRIBE_BUTTON = 1
        const val PREFER_INSTALL_BUTTON = 2

        /**
         * These are the experiment's subscribe types; any other value makes
         * showBetaTestSubscribeDialog do nothing.
         */
        private const val DOWNLOAD_MANUAL_SUBSCRIBE = 1
        private const val DOWNLOAD_AUTO_SUBSCRIBE = 2

        /**
         * getCurrentNodeState returns these strings for the two preferred-button states.
         */
        const val NODE_STATE_SUBSCRIBE_PRIORITY_STATE = "subscribe_priority_state"
        const val NODE_STATE_INSTALL_PRIORITY_STATE = "install_priority_state"

        fun showBetaTestSubscribeDialog(context: Context, appInfo: AppInfo, refInfo: RefInfo) {
            val closedTestExperiment = ExperimentManager.getCloseTestSubscribe()
            // The experiment value is compared with the exact string "true"; any other value ends
            // the call with no dialog and no request.
            if (closedTestExperiment != "true") {
                return
            }

            val betaTestDownloadType = ExperimentManager.getGameBetaTestSubscribeType()
            when (betaTestDownloadType) {
                DOWNLOAD_MANUAL_SUBSCRIBE -> {
                    showRequestSubscribeDialog(context, appInfo, refInfo)
                }
                DOWNLOAD_AUTO_SUBSCRIBE -> {
                    // Subscribes without asking, passing true where the manual path passes false;
                    // the notice dialog appears only after the request succeeds.
                    SubscribeAppManager.getManager()
                        .subscribe(null,
                            appInfo,
                            refInfo,
                            true,
                            object : RequestSubscribeCallback() {
                                override fun onSuccess() {
                                    appInfo.setSubscribeStateWithBetaTest(AppInfo.AppSubscribeState.SUBSCRIBED)
                                    AppInfo.cacheOrUpdate(appInfo)
                                    showAutoSubscribeDialog(context, appInfo, refInfo)
                                }

                                // On failure nothing is shown or tracked, so the auto path gives
                                // the user no feedback.
                                override fun onError(code: Int) {}
                            })
                }
                else -> {
                }
            }


        }

        /**
         * The subscribe button starts the request and tracks the click right away, before the
         * request's result arrives.
         */
        private fun showRequestSubscribeDialog(context: Context, appInfo: AppInfo, refInfo: RefInfo) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.closed_test_download_hint_subscribe_title)
            builder.setMessage(R.string.closed_test_download_hint_subscribe_message)
                .setPositiveButton(R.string.subscribe_btn_text,
                    { _, _ ->
                        SubscribeAppManager.getManager()
                            .subscribe(null,
                                appInfo,
                                refInfo,
                                false,
                                object : RequestSubscribeCallback() {
                                    override fun onSuccess() {
                                        appInfo.setSubscribeStateWithBetaTest(AppInfo.AppSubscribeState.SUBSCRIBED)
                                        AppInfo.cacheOrUpdate(appInfo)
                                        // handleSubScribeSuccess takes an Activity; with any other
                                        // Context the state is still saved, but no follow-up runs.
                                        if (context is Activity) {
                                            SubscribeAppManager.getManager()
                                                .handleSubScribeSuccess(context,
                                                    appInfo.isFollowTextType)
                                        }
                                    }

                                    override fun onError(code: Int) {
                                        // The failure message is built from both the follow-text
                                        // flag and the error code returned by the request.
                                        MarketApp.showToast(subscribeFailText(
                                            appInfo.isFollowTextType, code), Toast.LENGTH_SHORT)
                                    }
                                })
                        trackBetaTestSubscribeDialog("click",
                            "request_subscribe_dialog_subscribe_btn",
                            "button",
                            appInfo,
                            refInfo)
                    })
                .setNegativeButton(R.string.not_now, { _, _ ->
                    trackBetaTestSubscribeDialog("click",
                        "request_subscribe_dialog_cancel_btn",
                        "button",
                        appInfo,
                        refInfo)
                })
            // The builder is always prepared, but the dialog is shown and the expose event sent
            // only while the context is active, so unseen dialogs log no exposure.
            if (ActivityMonitor.isActive(context)) {
                builder.show()
                trackBetaTestSubscribeDialog("expose",
                    "request_subscribe_dialog",
                    "dialog",
                    appInfo,
                    refInfo)
            }
        }

        /**
         * Tells the user the subscription has already happened; unlike the manual path, refInfo
         * may be null here.
         */
        private fun showAutoSubscribeDialog(context: Context, appInfo: AppInfo, refInfo: RefInfo?) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.closed_test_download_auto_subscribe_title)
            builder.setMessage(R.string.closed_test_download_auto_subscribe_message)
                .setPositiveButton(R.string.known, { _, _ ->
                    trackBetaTestSubscribeDialog("click",
                        "have_subscribed_dialog_have_know_btn",
                        "button",
                        appInfo,
                        refInfo)
                })
                .setOnDismissListener(DialogInterface.OnDismissListener {
                    // This runs on any dismissal, whether by the button or otherwise, so the
                    // success handling fires once the notice closes.
                    if (context is Activity) {
                        SubscribeAppManager.getManager()
                            .handleSubScribeSuccess(context, appInfo.isFollowTextType,
                                null, false)
                    }
                })
            if (ActivityMonitor.isActive(context)) {
                builder.show()
                trackBetaTestSubscribeDialog("expose",
                    "have_subscribed_dialog",
                    "dialog",
                    appInfo,
                    refInfo)
            }
        }

        /**
         * Sends one event whose params hold the item name, item type and package name; refInfo is
         * passed along unchanged, null included.
         */
        private fun trackBetaTestSubscribeDialog(event: String,
                                                 itemName: String,
                                                 itemType: String,
                                                 appInfo: AppInfo,
                                                 refInfo: RefInfo?) {
            val params = hashMapOf(
                    "item_name" to itemName,
                    "item_type" to itemType,
                    "package_name" to appInfo.packageName
            )
            OneTrackAnalyticUtils.trackEvent(event, params, refInfo)
        }
    }
}
