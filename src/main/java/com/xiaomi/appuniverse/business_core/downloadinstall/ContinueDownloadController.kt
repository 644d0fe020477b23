/*
 * Offers to resume unfinished downloads through two dialogs. One is shown by
 * tryShowContinueDownloadDialog on a ProxyActivity and reports back through a close callback. The
 * other is raised when a network change finds a download paused for network. init must run first
 * to register the network listener, and isShowExitDialog keeps the first dialog to a single
 * showing until release clears it. Each dialog logs an expose event when shown and a click event
 * per button, with message USE_CLICK or WIFE_CHANGE telling the two apart.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall

import android.content.DialogInterface

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.receiver.NetworkMonitor
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils

import java.util.HashMap

import kotlin.LazyThreadSafetyMode

import miuix.appcompat.app.AlertDialog

class ContinueDownloadController private constructor() {

    /**
     * Last dialog from showNetChangeRemindDialog, checked so repeated network callbacks do not
     * stack a second dialog while it is still showing.
     */
    private var netChangeDialog: AlertDialog? = null
    private val mNetworkChangeListener: NetworkMonitor.NetworkChangeListener =
        object : NetworkMonitor.NetworkChangeListener {
            override fun onNetworkChanged(state: Int) {
                val downloadInstallInfos = DownloadInstallInfo.getVisibleList()
                Log.d(
                    TAG, "onNetworkChanged state=" + state +
                            ",DownloadInstallInfo.getVisibleList().size=" + downloadInstallInfos.size
                )
                // Acts only on state 1, with the experiment on and at least one visible task. The
                // first task paused for network posts one dialog request to the main thread and
                // the loop stops, so three paused tasks still give a single request.
                if (state == 1 && ExperimentManager.isShowContinueDownloadDialog() && downloadInstallInfos.size > 0) {
                    for (downloadInstallInfo: DownloadInstallInfo in downloadInstallInfos) {
                        if (downloadInstallInfo.isPausedForNetwork()) {
                            ThreadUtils.runOnMainThread(object : Runnable {
                                override fun run() {
                                    showNetChangeRemindDialog()
                                }
                            })
                            return
                        }
                    }
                }
            }
        }

    companion object {
        private const val TAG = "ContinueDownloadManager"

        const val USE_CLICK = "use_click"
        const val RESUME_DL_REMIND = "resume_dl_remind"
        const val RESUME_DL_REMIND_CONFIRM = "resume_dl_remind_confirm"
        const val RESUME_DL_REMIND_CANCEL = "resume_dl_remind_cancel"
        const val WIFE_CHANGE = "wife_change"

        /**
         * Shared flag set once the continue dialog is shown; shouldShowContinueDownloadDialog
         * refuses while it is true.
         */
        var isShowExitDialog = false

        /**
         * The constructor is private, so this lazily created, lock-guarded instance is the only
         * one.
         */
        @JvmStatic
        val controller: ContinueDownloadController by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ContinueDownloadController() }
    }

    interface ContinueDownloadDialogListener {
        fun onDialogClosed(needBackPress: Boolean)
    }

    private fun showContinueDialog(
        activity: ProxyActivity,
        dialogListener: ContinueDownloadDialogListener
    ) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.continue_download_remind_dialog_title)
        builder.setMessage(R.string.continue_download_dialog_message)
        // Closing the dialog reports needBackPress false, while each button reports true.
        builder.setOnDismissListener(DialogInterface.OnDismissListener {
            dialogListener.onDialogClosed(false)
        })
        builder.setPositiveButton(
            R.string.continue_download_dialog_button,
            object : DialogInterface.OnClickListener {

                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Resumes every download through DownloadInstallManager before telling the
                    // listener and logging the confirm click.
                    DownloadInstallManager.getManager().resumeAll(activity)
                    dialogListener.onDialogClosed(true)
                    trackClickEvent(USE_CLICK, RESUME_DL_REMIND_CONFIRM)
                }
            })
        builder.setNegativeButton(
            R.string.native_self_update_cancel,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    dialogListener.onDialogClosed(true)
                    trackClickEvent(USE_CLICK, RESUME_DL_REMIND_CANCEL)
                }
            })
        builder.show()
        trackExposeEvent(USE_CLICK)
    }

    internal fun showNetChangeRemindDialog() {
        // Nothing happens without a foreground activity, or when that activity is not a
        // BaseActivity.
        val currentActivity = ActivityMonitor.getForegroundActivity() ?: return
        if (netChangeDialog?.isShowing == true) {
            return
        }
        if (currentActivity is BaseActivity) {
            val builder = AlertDialog.Builder(currentActivity)
            builder.setTitle(R.string.continue_download_remind_dialog_title)
            builder.setMessage(R.string.continue_download_flow_dialog_message)
            builder.setPositiveButton(
                R.string.continue_download_dialog_button,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Resumes downloads with the foreground activity captured when the dialog
                        // was built, not whichever activity is in front at click time.
                        currentActivity.let { DownloadInstallManager.getManager().resumeAll(it as UIContext<*>) }
                        dialog!!.dismiss()
                        trackClickEvent(WIFE_CHANGE, RESUME_DL_REMIND_CONFIRM)
                    }
                })
            builder.setNegativeButton(
                R.string.native_self_update_cancel,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog!!.dismiss()
                        trackClickEvent(WIFE_CHANGE, RESUME_DL_REMIND_CANCEL)
                    }
                })
            // show returns the dialog, which is kept so that the isShowing check above sees it.
            netChangeDialog = builder.show()
            trackExposeEvent(WIFE_CHANGE)
        }
    }

    /**
     * Click events carry item_name from the button, confirm or cancel, and a message naming the
     * dialog.
     */
    private fun trackClickEvent(message: String, itemName: String) {
        val params = HashMap<String, Any>()
        params["item_type"] = "dialog"
        params["item_name"] = itemName
        params["message"] = message
        OneTrackAnalyticUtils.trackEvent("click", params)
    }

    private fun trackExposeEvent(message: String) {
        val params = HashMap<String, Any>()
        params["item_type"] = "dialog"
        // Expose events always use RESUME_DL_REMIND as item_name; only the message differs between
        // the two dialogs.
        params["item_name"] = RESUME_DL_REMIND
        params["message"] = message
        OneTrackAnalyticUtils.trackEvent("expose", params)
    }

    fun init() {
        Log.d(TAG, "init")
        // Must be called before network changes can trigger the remind dialog.
        NetworkMonitor.registerNetworkListener(mNetworkChangeListener)
    }

    fun release() {
        isShowExitDialog = false
    }

    fun shouldShowContinueDownloadDialog(): Boolean {
        val manager = DownloadInstallManager.getManager()
        // Example: two unfinished tasks, the experiment on and the flag false give true. With the
        // flag already set, the answer is false whatever the task count.
        return (manager.getUnfinishedTaskNum() > 0 && ExperimentManager.isShowContinueDownloadDialog()) && !isShowExitDialog
    }

    fun tryShowContinueDownloadDialog(
        activity: ProxyActivity,
        dialogListener: ContinueDownloadDialogListener
    ): Boolean {
        return if (shouldShowContinueDownloadDialog()) {
            showContinueDialog(activity, dialogListener)
            // Set after showing, so later calls return false until release resets it.
            isShowExitDialog = true
            true
        } else {
            false
        }
    }
}
