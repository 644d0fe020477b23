/*
 * Shows one of two confirmation dialogs before an install continues, and hands the outcome to a
 * subclass through onContinueInstall. The simple variant calls onContinueInstall(false) straight
 * from its OK button. The other variant is shown first, then its custom layout is filled in
 * (message with a clickable link, app name, icon), and an expose event is tracked. Its OK button
 * tracks a click and uninstalls pkgName on a background task. The delete observer posts back to
 * the main thread to either continue with hasUninstalled=true or show a failure toast.
 */
package com.xiaomi.appuniverse.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat
import com.xiaomi.appuniverse.common.utils.sp2Px
import com.xiaomi.appuniverse.receiver.MyPackageMonitor
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import android.content.pm.IPackageDeleteObserver
import miuix.appcompat.app.AlertDialog

/**
 * Subclasses supply onContinueInstall; pkgName is both the package that may be uninstalled and an
 * analytics field, while ref is only sent with analytics events.
 */
abstract class SignatureInconsistentDialog(
    val context: Context,
    val pkgName: String,
    val ref: String
) {

    companion object {
        /**
         * TAG prefixes log lines; the item names identify the dialog and its confirm button in
         * tracked events, and LINK_TEXT_SIZE is in sp.
         */
        const val TAG = "SignatureInconsistentDialogBuilder"
        const val ITEM_DIALOG_NAME = "signature_inconsistent_dialog"
        const val ITEM_DIALOG_CONFIRM = "signature_inconsistent_dialog_confirm"
        const val LINK_TEXT_SIZE = 13
    }

    /**
     * Nothing is uninstalled or tracked here; OK always continues with hasUninstalled=false, and
     * cancel only dismisses.
     */
    fun showDialogForMarketInstalledApp() {
        AlertDialog.Builder(context)
            .apply {
                // Inside apply the receiver is the builder, so the qualified reference picks this
                // class's context rather than any context property of the builder.
                setTitle(this@SignatureInconsistentDialog.context.getString(R.string.signature_inconsistent_apps))
                setMessage(this@SignatureInconsistentDialog.context.getString(R.string.signature_inconsistent_message))
                setNegativeButton(this@SignatureInconsistentDialog.context.getString(android.R.string.cancel), null)
                setPositiveButton(this@SignatureInconsistentDialog.context.getString(android.R.string.ok)) { _, _ ->
                    onContinueInstall(false)
                }
            }
            .create()
            .show()
    }

    /**
     * show() must come before updateDialogUi, because the custom layout is inflated when the
     * dialog is shown; earlier, the null-safe lookups would find nothing and silently skip every
     * update.
     */
    fun showDialogForOtherInstalledApp(displayName: String?) {
        val dialog = createDialogForOtherInstalledApp()
        dialog.show()
        updateDialogUi(dialog, displayName)
        trackEvent("expose", ITEM_DIALOG_NAME)
    }

    private fun createDialogForOtherInstalledApp(): AlertDialog {
        return AlertDialog.Builder(context)
            .setTitle(R.string.dialog_signature_inconsistent_title)
            .setView(R.layout.dialog_signature_inconsistent)
            .setNegativeButton(context.getString(android.R.string.cancel), null)
            .setPositiveButton(context.getString(android.R.string.ok)) { _, _ ->
                trackEvent("click", ITEM_DIALOG_CONFIRM)
                // The delete call runs off the main thread; the observer callback can arrive on
                // another thread, which is why its UI work is posted back below.
                ThreadUtils.runInAsyncTask(Runnable {
                    PackageManagerCompat.deletePackage(
                        pkgName,
                        object : IPackageDeleteObserver.Stub() {
                            override fun packageDeleted(packageName: String?, returnCode: Int) {
                                Log.i(TAG, "packageDeleted:$packageName:$returnCode")
                                // A callback for a different package is logged and ignored, so
                                // neither onContinueInstall nor onUninstallFailed runs for it.
                                if (pkgName != packageName) {
                                    Log.e(TAG, "package delete not same $pkgName: $packageName")
                                    return
                                }
                                // 1 means the package was deleted successfully
                                val uninstalled = returnCode == 1
                                if (uninstalled) {
                                    // The package monitor is told about the removal before the
                                    // subclass continues the install.
                                    MyPackageMonitor.defaultPackageRemoved(packageName)
                                }
                                // Both outcomes touch UI or subclass code, so they run on the main
                                // thread.
                                ThreadUtils.runOnMainThread(Runnable {
                                    if (uninstalled) {
                                        onContinueInstall(true)
                                    } else {
                                        onUninstallFailed()
                                    }
                                })
                            }
                        },
                        4
                    )
                })
            }
            .create()
    }

    fun onUninstallFailed() {
        MarketApp.showToast(context.getString(R.string.storage_tip_uninstall_fail_toast), Toast.LENGTH_SHORT)
    }

    /**
     * hasUninstalled is true only after the uninstall path succeeds; the simple dialog passes
     * false.
     */
    abstract fun onContinueInstall(hasUninstalled: Boolean)

    /**
     * Each view lookup is null-safe, so a missing window or view leaves that part unchanged
     * without error.
     */
    private fun updateDialogUi(dialog: AlertDialog, appName: String?) {
        dialog.window?.decorView?.run {
            findViewById<View>(R.id.dialog_signature_inconsistent_content)?.run {
                findViewById<TextView>(R.id.dialog_signature_inconsistent_message)?.run {
                    val startMessage = this@SignatureInconsistentDialog.context.getString(R.string.dialog_signature_inconsistent_message_start)
                    // The start string's length is where the appended end text begins; e.g. a
                    // 20-char start and 8-char end give a link span over 20..28.
                    val tipWordStart = startMessage.length
                    // Without LinkMovementMethod the TextView would not deliver taps to the
                    // ClickableSpan.
                    movementMethod = LinkMovementMethod.getInstance()
                    val text = SpannableStringBuilder(startMessage)
                        .append(this@SignatureInconsistentDialog.context.getString(R.string.dialog_signature_inconsistent_message_end))
                        .apply {
                            // If the end string is empty, length equals tipWordStart and no span
                            // is set.
                            if (length > tipWordStart) {
                                // INCLUSIVE_EXCLUSIVE lets text inserted at the span's start join
                                // the link, but not text added at its end.
                                setSpan(
                                    CustomClickSpan(
                                        LINK_TEXT_SIZE,
                                        this@SignatureInconsistentDialog.context.getColor(R.color.color_0D84FF),
                                        "https://appstore.example/hd/apm-h5-cdn/cdn-pname-page.html?a_hide=true"
                                    ),
                                    tipWordStart,
                                    length,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                    setText(text)
                }
                findViewById<TextView>(R.id.app_name)?.text = appName
                findViewById<ImageView>(R.id.app_icon)?.run {
                    // When no icon can be loaded, a placeholder drawable is shown instead.
                    when (val icon: Drawable? = PkgUtils.getApplicationIcon(pkgName)) {
                        null -> this.setImageResource(R.drawable.place_holder_icon)
                        else -> this.setImageDrawable(icon)
                    }
                }
            }
        }
    }

    /**
     * eventName is "expose" or "click" in this class; each event carries the dialog item, ref and
     * pkgName.
     */
    fun trackEvent(eventName: String, itemName: String) {
        val params = hashMapOf(
            "item_name" to itemName,
            "item_type" to "dialog",
            "ref" to ref,
            "package_name" to pkgName
        )
        OneTrackAnalyticUtils.trackEvent(eventName, params)
    }

    /**
     * Draws its text as a colored, underlined link at its own size and opens linkUrl in a web
     * activity, using the tapped view's context.
     */
    class CustomClickSpan(
        private val spSize: Int,
        private val textColor: Int,
        private val linkUrl: String
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            MarketUtils.startCommonWebActivity(widget.context, linkUrl)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = this.textColor
            ds.isUnderlineText = true
            // The sp size is converted to pixels via sp2Px, so the link's size is independent of
            // the surrounding text.
            ds.textSize = spSize.toFloat().sp2Px().toFloat()
        }
    }
}
