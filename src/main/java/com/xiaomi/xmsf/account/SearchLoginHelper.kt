/*
 * Offers a login prompt when a user who is not logged in searches for one of two keywords taken
 * from string resources. needShowDialog performs that check. showSearchLoginDialog inflates a
 * layout with an agreement checkbox and linked agreement text, and starts login only once the box
 * is ticked. Cancelling through the back key or the cancel button reports ERROR_LOGIN_CANCEL to
 * the optional callback.
 */
package com.xiaomi.xmsf.account

import android.app.Activity
import android.content.DialogInterface
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.PrefUtils
import miuix.appcompat.app.AlertDialog

class SearchLoginHelper {

    companion object {
        const val RESPONSE_CODE_ERROR = 70001;

        private val RESID_MIWORK = R.string.search_keyword_miwork
        private val RESID_MIER = R.string.search_keyword_mier

        @JvmStatic
        fun needShowDialog(keyWord: String?): Boolean {
            val manager = LoginManager.getManager()
            // The login state is checked first, so the keyword lookup is skipped for logged-in
            // users.
            return !manager.isUserLogin() && checkKeyWorkIsMiWorkOrMiEr(keyWord)
        }

        @JvmStatic
        fun showSearchLoginDialog(activity: Activity, loginCallback: LoginManager.LoginCallback?) {

            val contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_search_login, null)
            val agreeCheckBox = contentView.findViewById<CheckBox>(R.id.login_user_agreement_checkbox)
            val agreement = contentView.findViewById<TextView>(R.id.login_user_agreement_tv)
            val agreementText: CharSequence
            // Dark mode selects a separate agreement string resource; the result is a
            // CharSequence, so any link spans it carries survive into the TextView.
            if (Client.isEnableDarkMode()) {
                agreementText = LoginManager.getManager().getArgument(activity, R.string.login_user_agreement_dark)
            } else {
                agreementText = LoginManager.getManager().getArgument(activity, R.string.login_user_agreement)
            }
            // Without LinkMovementMethod, links inside the agreement text would not respond to
            // taps.
            agreement.movementMethod = LinkMovementMethod.getInstance()
            agreement.text = agreementText
            agreement.setLinkTextColor(activity.resources.getColor(R.color.privacy_text_color))

            val builder = AlertDialog.Builder(activity)
                .setTitle(R.string.search_login_dialog_title)
                .setView(contentView)
                .setPositiveButton(activity.getString(R.string.login), null)
                .setOnCancelListener(DialogInterface.OnCancelListener {
                    loginCallback?.onLoginFailed(LoginManager.ERROR_LOGIN_CANCEL)
                })
                .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { _, _ ->
                    loginCallback?.onLoginFailed(LoginManager.ERROR_LOGIN_CANCEL)
                })

            val dialog = builder.create()
            dialog.show()

            // If the box is unticked, a toast is shown and the dialog stays open without calling
            // the callback, so the user can tick it and press again.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                if (agreeCheckBox.isChecked) {
                    PrefUtils.setBooleanSync("key_is_permit_login_state", true)
                    LoginManager.getManager().login(activity, loginCallback)
                    dialog.dismiss()
                } else {
                    MarketApp.showToast(activity.getString(R.string.login_hint_click_agree), Toast.LENGTH_SHORT)
                }
            }
        }

        private fun checkKeyWorkIsMiWorkOrMiEr(keyWord: String?): Boolean {
            // Matching is exact and case-sensitive against the localized strings, so a keyword
            // with extra spaces or different case returns false, as does null.
            return keyWord != null && (keyWord == AppGlobals.getString(RESID_MIWORK) ||
                keyWord == AppGlobals.getString(RESID_MIER))
        }
    }
}
