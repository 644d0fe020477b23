/*
 * Chooses, before a download, between asking the user to sign in and asking an already signed-in
 * user to confirm their credentials, and reports dialog exposures and button clicks to OneTrack
 * analytics. handleAccountCheck picks the path. With no account or no logged-in user, it builds a
 * login dialog whose confirm button stores the login permission in preferences and starts
 * LoginManager.login. Otherwise it opens the credentials dialog for the first account. Both
 * tracking helpers do nothing when refInfo is null.
 */
package com.xiaomi.xmsf.account

import android.app.Activity
import android.content.DialogInterface
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.PrefUtils
import miuix.appcompat.app.AlertDialog

class LoginGuideHelper {

    companion object {

        fun handleAccountCheck(activity: BaseActivity, refInfo: RefInfo?, loginCallback: LoginManager.LoginCallback?,
                               downloadAuthCallback: LoginManager.AccountAuthCallback?) {

            val manager = LoginManager.getManager()
            val accounts = manager.accounts

            // Because of short-circuit evaluation, the else branch (and its accounts[0]) is
            // reached only when the list is non-null and non-empty and a user is logged in.
            if (accounts.isNullOrEmpty() || !manager.isUserLogin()) {
                showDownloadGuideLoginDialog(activity, refInfo, loginCallback)
            } else {
                trackDialogExpose(refInfo, "authenticate_dialog")
                // Only the first account is re-authenticated, even when several exist.
                LoginManager.getManager().showCredentialsDialogWithWeakCallback(activity, accounts[0], downloadAuthCallback)
            }
        }


        /**
         * Show download guide login dialog.
         */
        private fun showDownloadGuideLoginDialog(activity: Activity, refInfo: RefInfo?, callback: LoginManager.LoginCallback?) {
            // The positive button gets a null listener here; its real handler is attached to the
            // button after show(), and that handler dismisses the dialog itself.
            val builder = AlertDialog.Builder(activity)
                    .setTitle(R.string.download_login_title)
                    .setMessage(R.string.download_login_desc)
                    .setPositiveButton(activity.getString(R.string.download_login), null)
                    .setOnCancelListener(DialogInterface.OnCancelListener {
                        trackDialogClick(refInfo, "cancel", "login_dialog")
                    })
                    .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { _, _ ->
                        trackDialogClick(refInfo, "cancel", "login_dialog")
                    })

            val dialog = builder.create()
            dialog.show()
            trackDialogExpose(refInfo, "login_dialog")

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // The permission flag is written synchronously so it is stored before login
                // begins.
                PrefUtils.setBooleanSync("key_is_permit_login_state", true)
                LoginManager.getManager().login(activity, callback)
                trackDialogClick(refInfo, "confirm", "login_dialog")
                dialog.dismiss()
            }
        }

        private fun trackDialogExpose(refInfo: RefInfo?, itemName: String) {
            refInfo?.let {
                // If createOneTrackParams returns null, a fresh map is used, so the event is still
                // sent with only the item fields.
                val analyticsParams = OneTrackAnalyticUtils.createOneTrackParams(it) ?: HashMap()
                analyticsParams.apply {
                    this["item_type"] = "dialog"
                    this["item_name"] = itemName
                }
                OneTrackAnalyticUtils.trackEvent("expose", analyticsParams)
            }
        }

        /**
         * activatedPos names the dialog that owns the button, for example "login_dialog" with
         * itemName "confirm".
         */
        fun trackDialogClick(refInfo: RefInfo?, itemName: String, activatedPos: String) {
            refInfo?.let {
                val analyticsParams = OneTrackAnalyticUtils.createOneTrackParams(it) ?: HashMap()
                analyticsParams.apply {
                    this["item_type"] = "button"
                    this["item_name"] = itemName
                    this["activated_pos"] = activatedPos
                }
                OneTrackAnalyticUtils.trackEvent("click", analyticsParams)
            }
        }
    }
}
