/*
 * A settings row that shows the app's own update status and acts on taps. Binding caches the
 * right-side views and calls updateRightView. That method derives one of four statuses from
 * SelfUpdateManager.selfUpdateAppInfo and the download record for the app's package, then sets the
 * status text. The red dot and arrow appear only for the new-version and pending-install states.
 * handleClick branches on the stored status: a new version opens a confirmation dialog, and a
 * pending install starts the install check. Every click is reported to analytics. Until
 * updateRightView has run, the status is unknown and a click only sends the tracking event.
 */
package com.xiaomi.appuniverse.business_ui.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdateManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.InstallChecker
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ViewUtils
import miuix.appcompat.app.AlertDialog

class CheckUpdatePreference(
    context: Context,
    attrs: AttributeSet
) : Preference(context, attrs) {
    /**
     * The item view from the latest bind, used to find a UI context when starting the install.
     */
    private var mView: View? = null
    /**
     * These stay null until the row is bound; the setters use safe calls, so updating before
     * binding only records the status.
     */
    private var rightTextView: TextView? = null
    private var rightArrowView: AppCompatImageView? = null
    private var redDotView: ImageView? = null

    /**
     * Read by handleClick and by trackPreference for button_word; stays STATUS_UNKNOWN until
     * updateRightView first runs.
     */
    private var updateStatus = STATUS_UNKNOWN

    init {
        layoutResource = R.layout.miuix_preference_text
        widgetLayoutResource = R.layout.miuix_preference_widget_text_with_red_dot
    }

    public override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val itemView = holder.itemView
        mView = itemView
        rightTextView = itemView.findViewById(R.id.text_right)
        rightArrowView = itemView.findViewById(R.id.arrow_right)
        redDotView = itemView.findViewById(R.id.red_dot)
        updateRightView()
    }

    /**
     * 判断当前的选项是否有红点，控制是否显示该红点
     */
    fun updateRightView() {
        // No update info means already latest; info without a download record means a new version
        // is available; a record that can install means pending install; any other record counts
        // as downloading.
        val selfUpdateAppInfo = SelfUpdateManager.selfUpdateAppInfo
        if (selfUpdateAppInfo == null) {
            // 已是最新版本
            val statusText = context.getString(R.string.check_update_already_latest)
            setRightView(STATUS_ALREADY_LATEST, statusText, false)
        } else {
            // Looked up by the app's own package name, so it reflects the self-update download.
            val downloadInstallInfo = DownloadInstallInfo.get(AppGlobals.getPkgName())

            if (downloadInstallInfo == null) {
                // 有新版本，准备下载并更新
                val statusText = context.getString(R.string.check_update_has_new_version, selfUpdateAppInfo.versionName)
                setRightView(STATUS_NEW_VERSION_AVAILABLE, statusText, true)
            } else if (downloadInstallInfo.canInstall()) {
                // 已有新版本安装包，待安装
                val statusText = context.getString(R.string.check_update_pending_install)
                setRightView(STATUS_PENDING_INSTALL, statusText, true)
            } else {
                // 已有新版本，更新中
                val statusText = context.getString(R.string.check_update_updating)
                setRightView(STATUS_DOWNLOADING, statusText, false)
            }
        }
    }

    private fun setRightView(status: Int, text: String, redDot: Boolean) {
        updateStatus = status
        rightTextView?.text = text
        rightTextView?.isSelected = true
        setShowDotAndArrow(redDot)
    }

    private fun setShowDotAndArrow(shouldShow: Boolean) {
        if (rightArrowView != null) {
            // arrow_right must sit in a LinearLayout, or this cast throws; the arrow is hidden by
            // zero width and zero start margin rather than by visibility.
            val layoutParams = rightArrowView!!.layoutParams as LinearLayout.LayoutParams
            layoutParams.width = if (shouldShow) ViewGroup.LayoutParams.WRAP_CONTENT else 0
            layoutParams.marginStart = if (shouldShow) context.resources
                .getDimension(R.dimen.miuix_preference_item_padding_inner).toInt() else 0
            rightArrowView!!.layoutParams = layoutParams
        }
        redDotView?.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    /**
     * 上报检查软件更新弹窗（有新版本时点击检查更新）
     */
    private fun showDownloadUpdateDialog(context: Context) {
        // Returns without a dialog if the update info has become null since the status was
        // computed.
        val selfUpdateAppInfo = SelfUpdateManager.selfUpdateAppInfo ?: return
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.check_update_update_to_version, selfUpdateAppInfo.versionName))
        builder.setMessage(context.getString(R.string.check_update_changelog, selfUpdateAppInfo.changeLog))
        builder.setPositiveButton(R.string.btn_update) { _, _ ->
            SelfUpdateManager.instance.onPositiveClick(selfUpdateAppInfo)
            trackDownloadUpdateDialog("click", "button", DOWNLOAD_UPDATE_POSITIVE_BTN_NAME, selfUpdateAppInfo.versionCode)
        }
        builder.setNegativeButton(R.string.cancel) { _, _ -> trackDownloadUpdateDialog("click", "button", DOWNLOAD_UPDATE_NEGATIVE_BTN_NAME, selfUpdateAppInfo.versionCode) }
        // The dialog and its expose event happen only while the activity is active; click events
        // are sent later from the button callbacks.
        if (ActivityMonitor.isActive(context)) {
            val dialog = builder.show()
            // Adds 12 pixels to the message view's existing extra line spacing and keeps its
            // multiplier.
            dialog.getMessageView()?.let { it.setLineSpacing(12f + it.lineSpacingExtra, it.lineSpacingMultiplier) }
            trackDownloadUpdateDialog("expose", "dialog", DOWNLOAD_UPDATE_DIALOG_NAME, selfUpdateAppInfo.versionCode)
        }
    }

    /**
     * 待安装状态下点击检查并拉起安装
     */
    private fun showInstallDialog() {
        val appInfo = AppInfo.getByPackageName(AppGlobals.getPkgName())
        InstallChecker.checkAndInstall(appInfo, RefInfo("mine_setting", -1), ViewUtils.findUIContext(mView))
    }

    fun trackPreference(eventName: String) {
        // Null when no update is known, and sent as null in update_ver_code.
        val versionCode = SelfUpdateManager.selfUpdateAppInfo?.versionCode
        var buttonWord: String? = null
        // STATUS_UNKNOWN matches no branch, leaving button_word null.
        when (updateStatus) {
            STATUS_ALREADY_LATEST -> buttonWord = VALUE_BUTTON_WORD_ALREADY_LATEST
            STATUS_NEW_VERSION_AVAILABLE -> buttonWord = VALUE_BUTTON_WORD_NEW_VERSION_AVAILABLE
            STATUS_DOWNLOADING -> buttonWord = VALUE_BUTTON_WORD_DOWNLOADING
            STATUS_PENDING_INSTALL -> buttonWord = VALUE_BUTTON_WORD_PENDING_INSTALL
        }
        val params: MutableMap<String, Any?> = hashMapOf(
            "ref" to "mine_setting",
            "item_name" to "检查更新",
            "item_type" to "function",
            "cur_ver_code" to Client.getMarketVersion(),
            "update_ver_code" to versionCode,
            PARAM_BUTTON_WORD to buttonWord
        )
        OneTrackAnalyticUtils.trackEvent(eventName, params)
    }

    /**
     * for one track：弹窗曝光及点击按钮
     *
     * @param eventName         事件名，如曝光：expose；点击：click
     * @param itemType          内容类型：button、dialog
     * @param itemName          内容名：update_btn cancel_btn update_confirmation_dialog
     * @param updateVersionCode 需要更新的版本号
     */
    private fun trackDownloadUpdateDialog(
        eventName: String,
        itemType: String,
        itemName: String,
        updateVersionCode: Int
    ) {
        // Unlike trackPreference, this event carries no current version or button_word.
        val params: MutableMap<String, Any?> = hashMapOf(
            "ref" to "mine_setting",
            "item_name" to itemName,
            "item_type" to itemType,
            "update_ver_code" to updateVersionCode
        )
        OneTrackAnalyticUtils.trackEvent(eventName, params)
    }

    fun handleClick(context: Context) {
        // Already-latest, downloading and unknown states do nothing here but are still tracked
        // below.
        when (updateStatus) {
            STATUS_NEW_VERSION_AVAILABLE -> showDownloadUpdateDialog(context)
            STATUS_PENDING_INSTALL -> showInstallDialog()
        }

        // Runs after the action with the status unchanged, since neither dialog path updates
        // updateStatus.
        trackPreference("click")
    }

    companion object {
        /**
         * Status codes are only compared for equality, never ordered.
         */
        private const val STATUS_UNKNOWN = -1
        private const val STATUS_ALREADY_LATEST = 0
        private const val STATUS_NEW_VERSION_AVAILABLE = 1
        private const val STATUS_DOWNLOADING = 2
        private const val STATUS_PENDING_INSTALL = 3
        private const val PARAM_BUTTON_WORD = "button_word"
        private const val VALUE_BUTTON_WORD_ALREADY_LATEST = "already_latest"
        private const val VALUE_BUTTON_WORD_NEW_VERSION_AVAILABLE = "to_be_updated"
        private const val VALUE_BUTTON_WORD_PENDING_INSTALL = "to_be_installed"
        private const val VALUE_BUTTON_WORD_DOWNLOADING = "downloading"
        private const val DOWNLOAD_UPDATE_DIALOG_NAME = "update_confirmation_dialog"
        private const val DOWNLOAD_UPDATE_POSITIVE_BTN_NAME = "update_btn"
        private const val DOWNLOAD_UPDATE_NEGATIVE_BTN_NAME = "cancel_btn"
    }
}
