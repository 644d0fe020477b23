/*
 * Checks for a changed privacy policy and, when the returned message is not empty, shows a dialog
 * over the current activity that the user must confirm or refuse. checkUpdate creates a
 * PrivacyUpdateViewModel, observes its data and starts the check. The observer passes the data to
 * showPrivacyUpdateDialog, which inflates the layout, wraps it in a PrivacyDialog, wires the
 * buttons through initView and records an exposure event. Confirming stores the version and
 * reports the click. Refusing, or pressing back, finishes the activity and kills the process after
 * 300 ms. The tracking helpers send OneTrack events and report consent through PrivacyManager on a
 * background task.
 */
@file:JvmName("PrivacyUpdateHelperKt")

package com.xiaomi.appuniverse.business_ui.useragreement.privacy_update

import android.app.Activity
import android.content.DialogInterface
import android.os.Process
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.miui.privacypolicy.PrivacyManager
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.settings.startPrivacyDescActivity
import com.xiaomi.appuniverse.business_ui.useragreement.PrivacyDialog
import com.xiaomi.appuniverse.business_ui.useragreement.privacy_update.PrivacyUpdateHelper.Companion.CANCEL
import com.xiaomi.appuniverse.business_ui.useragreement.privacy_update.PrivacyUpdateHelper.Companion.CONFIRM
import com.xiaomi.appuniverse.business_ui.useragreement.privacy_update.PrivacyUpdateHelper.Companion.KEY_PRIVACY
import com.xiaomi.appuniverse.business_ui.useragreement.privacy_update.PrivacyUpdateHelper.Companion.PREF_VERSION
import com.xiaomi.appuniverse.business_ui.useragreement.privacy_update.PrivacyUpdateHelper.Companion.REF_UPDATE
import com.xiaomi.appuniverse.business_ui.useragreement.privacy_update.PrivacyUpdateHelper.Companion.TAG
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.ThreadUtils

fun checkUpdate() {
    if (!PrivacyUpdateHelper.needCheck) {
        return
    }
    // The flag is cleared before the check runs, so a failed or empty check is still not repeated
    // by later calls.
    PrivacyUpdateHelper.needCheck = false
    Log.i(TAG, "start check")
    val viewModel: PrivacyUpdateViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(
        AppGlobals.getContext()
    ).create(PrivacyUpdateViewModel::class.java)
    // observeForever needs no lifecycle owner and stays registered until it is removed. An empty
    // message means no dialog, and dialog errors are logged rather than thrown.
    viewModel.privacyUpdateData.observeForever { privacyUpdateData ->
        if (privacyUpdateData.message.isNotEmpty()) {
            try {
                showPrivacyUpdateDialog(privacyUpdateData)
            } catch (e: java.lang.Exception) {
                Log.e(TAG, e)
            }
        }
    }
    viewModel.checkPrivacyUpdate()
}

/**
 * Only the first occurrence of the title is linked, because indexOf is used. For "Read 《隐私政策》
 * now", pos is 5 and the span covers 5 to 11.
 */
private fun getClickableMessage(activity: Activity, message: String): CharSequence {
    if (!message.contains(KEY_PRIVACY)) {
        return message
    }
    // The contains check above ensures pos is not -1.
    val pos: Int = message.indexOf(KEY_PRIVACY)
    val sp = SpannableStringBuilder(message)
    sp.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            startPrivacyDescActivity(activity)
        }
    }, pos, pos + KEY_PRIVACY.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    sp.setSpan(
        ForegroundColorSpan(AppGlobals.getResources().getColor(R.color.system_button)),
        pos,
        pos + KEY_PRIVACY.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return sp
}

private fun initView(
    privacyUpdateData: PrivacyUpdateData,
    activity: Activity,
    rootView: View,
    dialog: PrivacyDialog
) {
    val tvDeclare = rootView.findViewById<TextView>(R.id.tv_declare)
    tvDeclare.text = getClickableMessage(activity, privacyUpdateData.message)
    // Without a LinkMovementMethod, taps on the ClickableSpan do not reach onClick.
    tvDeclare.movementMethod = LinkMovementMethod.getInstance() // 使可以点击

    tvDeclare.setLinkTextColor(tvDeclare.resources.getColor(R.color.system_button))

    val positiveBtn = rootView.findViewById<TextView>(R.id.tv_positive)
    positiveBtn.setOnClickListener {
        dialog.dismiss()
        // Storing the version records which policy version was accepted. The click report that
        // follows also triggers trackPrivacyAgree, because CONFIRM starts with "confirm".
        PrefUtils.setInt(PREF_VERSION, privacyUpdateData.version)
        trackClickEvent(REF_UPDATE, privacyUpdateData.version, CONFIRM)
    }
    val negativeBtn = rootView.findViewById<TextView>(R.id.tv_negative)
    negativeBtn.setOnClickListener {
        dialog.dismiss()
        trackClickEvent(REF_UPDATE, privacyUpdateData.version, CANCEL)
        activity.finish()
        // Killing the whole process makes refusal end the app, not just close this screen.
        ThreadUtils.runInAsyncTaskDelayed({
            // 退出程序
            Process.killProcess(Process.myPid())
        }, 300)
    }
    // Only the ACTION_UP of the back key is consumed, running the same exit path as the cancel
    // button. Every other key event returns false.
    dialog.setOnKeyListener(DialogInterface.OnKeyListener { dialog1, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                dialog.dismiss()
                activity.finish()
                // 退出程序
                ThreadUtils.runInAsyncTaskDelayed({
                    // 退出程序
                    Process.killProcess(Process.myPid())
                }, 300)
                return@OnKeyListener true
            }
        }
        false
    })
}

internal fun showPrivacyUpdateDialog(privacyUpdateData: PrivacyUpdateData) {
    Log.i(TAG, "show dialog, msg = ${privacyUpdateData.message}")
    val activity: Activity? = ActivityMonitor.getCurrentActivity()
    // With no current activity, or one that is finishing, the dialog is skipped silently.
    if (activity == null || activity.isFinishing) {
        return
    }
    val dialogView = LayoutInflater.from(activity)
        .inflate(R.layout.dialog_privacy_update, null)
    val dialog = PrivacyDialog.createDialog(
        activity,
        dialogView,
        PrivacyUpdateHelper.REF_UPDATE
    )
    initView(privacyUpdateData, activity, dialogView, dialog)

    // Because the dialog is not cancelable, the two buttons and the key listener are its only
    // exits.
    dialog.setCancelable(false)
    dialog.show()
    trackExposeEvent(REF_UPDATE, privacyUpdateData.version)
}

fun trackClickEvent(ref: String, privacyCode: Int, itemName: String) {
    // Any item name with this prefix, including each combined confirm name, also reports
    // agreement. "cancel" sends only the click event.
    if (itemName.startsWith("confirm")) {
        trackPrivacyAgree()
    }
    val params: HashMap<String, Any> = HashMap()
    params["ref"] = ref
    params["sub_ref"] = ref
    params["item_name"] = itemName
    params["item_type"] = "button"
    // privacy_code carries the policy version being shown or answered.
    params["privacy_code"] = privacyCode
    OneTrackAnalyticUtils.trackEvent("click", params)
}

/**
 * Uses the same ref for ref and sub_ref as click events, marks the item as a page and sends no
 * item_name.
 */
fun trackExposeEvent(ref: String, privacyCode: Int) {
    val params: HashMap<String, Any> = HashMap()
    params["ref"] = ref
    params["sub_ref"] = ref
    params["item_type"] = "page"
    params["privacy_code"] = privacyCode
    OneTrackAnalyticUtils.trackEvent("expose", params)
}

fun trackPrivacyAgree() {
    // The PrivacyManager call runs off the calling thread, and its result is only logged.
    ThreadUtils.runInAsyncTask {
        Log.i(
            TAG,
            "trackPrivacyAgree result : ${
                PrivacyManager.privacyAgree(AppGlobals.getContext(), "xiaomi-market", Client.getOaId())
            }"
        )
    }
}

fun trackPrivacyRevoke() {
    // This is the revoke counterpart of trackPrivacyAgree, with the same arguments and logging.
    ThreadUtils.runInAsyncTask {
        Log.i(
            TAG,
            "trackPrivacyRevoke result : ${
                PrivacyManager.privacyRevoke(AppGlobals.getContext(), "xiaomi-market", Client.getOaId())
            }"
        )
    }
}
