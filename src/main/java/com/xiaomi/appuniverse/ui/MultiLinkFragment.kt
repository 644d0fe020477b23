/*
 * Shows a dialog inviting the user to turn on dual WLAN, then finishes its host activity when
 * dismissed. onCreateDialog loads the stored display count, wires up the checkboxes and buttons,
 * and records one more exposure. Confirm, allowed only while the dual WLAN box is checked, enables
 * dual WLAN and opens system settings. On return, onResume reports result 1001 and dismisses the
 * dialog. The close icon and the back key report 1000 instead. Every dismissal saves the shown and
 * never-show flags to preferences and finishes the activity, which is also where the result code
 * is stored.
 */
package com.xiaomi.appuniverse.ui

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.MultiLinkChecker
import com.xiaomi.appuniverse.util.MultiLinkTracker
import com.xiaomi.appuniverse.util.PrefUtils

import miuix.appcompat.app.AlertDialog
import miuix.appcompat.internal.widget.DialogParentPanel2

class MultiLinkFragment : DialogFragment(), DialogInterface.OnKeyListener {
    private lateinit var dialog: AlertDialog

    /**
     * Returns null while the "don't show again" row is hidden, so tracking omits is_no_prompt for
     * dialogs that did not offer that choice.
     */
    private val ignoreCheckBoxState: Boolean?
        get() = if (ignoreView?.visibility == View.VISIBLE) ignoreCheckBox?.isChecked else null

    var hostActivity: TranslucentActivity? = null
    var jumpToSystemSetting = false
    var ignoreView: View? = null
    var ignoreCheckBox: CheckBox? = null // 不再提示
    var useDualWlanCheckBox: CheckBox? = null // 同意开启双 wlan
    var confirmButton: Button? = null// 确认同意 双 wlan
    /**
     * Loaded from preferences and raised by one per dialog creation. For example, a stored 2 is
     * saved and reported as 3.
     */
    var curDialogDisplayCount = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        curDialogDisplayCount =
            PrefUtils.getInt("multiLinkDialogCounts", 0)
        hostActivity = activity as? TranslucentActivity
        val builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialog_Theme_DayNight)
        isCancelable = true
        val rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_multi_link, null)
        confirmButton = rootView.findViewById<Button>(R.id.confirm_button)
        // Starts with the disabled tint, and onDualWlanCheckedChangeListener repaints the button
        // whenever the box changes.
        confirmButton?.background?.setColorFilter(
            resources.getColor(R.color.multi_link_dialog_button_disable_bg),
            PorterDuff.Mode.SRC_OVER
        )
        // 加粗标题
        val paint = rootView.findViewById<TextView>(R.id.title).paint
        paint.isFakeBoldText = true
        val dualWlanTitlePaint = rootView.findViewById<TextView>(R.id.dual_wlan_title).paint
        dualWlanTitlePaint.isFakeBoldText = true
        initCancelButton(rootView)

        ignoreCheckBox = rootView.findViewById(R.id.ignore_checkbox)
        // Tapping anywhere in the row toggles the box. The row only appears once
        // hasShowMultiLinkDialog has been set by an earlier dismissal, so the first showing never
        // offers "don't show again".
        ignoreView = rootView.findViewById<ConstraintLayout>(R.id.ignore_view).apply {
            setOnClickListener {
                ignoreCheckBox?.isChecked = !(ignoreCheckBox?.isChecked ?: false)
            }
            val hasShowMultiLinkDialog =
                PrefUtils.getBoolean("hasShowMultiLinkDialog", false)
            visibility = if (hasShowMultiLinkDialog) View.VISIBLE else View.GONE
        }

        useDualWlanCheckBox = rootView.findViewById(R.id.dual_wlan_checkbox)
        useDualWlanCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            onDualWlanCheckedChangeListener(isChecked)
        }

        // With the box unchecked, confirm only shows a toast explaining that the box must be
        // checked.
        confirmButton?.setOnClickListener {
            if (useDualWlanCheckBox?.isChecked == true) {
                onConfirmClick()
            } else {
                MarketApp.showToast(
                    AppGlobals.getString(R.string.dialog_multilink_guide_toast),
                    Toast.LENGTH_SHORT
                )
            }
        }

        rootView.findViewById<ConstraintLayout>(R.id.dual_wlan_view).setOnClickListener {
            useDualWlanCheckBox?.isChecked = !(useDualWlanCheckBox?.isChecked ?: true)
        }

        // The box is checked after the listener is attached, so the listener can switch the button
        // to the enabled colors.
        useDualWlanCheckBox?.isChecked = true

        builder.setView(rootView)
        builder.setCancelable(true)
        dialog = builder.create()
        // The key listener handles back; outside touches cannot dismiss, leaving only the close
        // icon, back, confirm or rotation.
        dialog.setOnKeyListener(this)
        dialog.setCanceledOnTouchOutside(false)
        // Runs on every onCreateDialog, so each creation of the dialog saves the timestamp,
        // increments the count and sends an expose event.
        recordDialogExpose()
        return dialog
    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Any dismissal marks the dialog as shown. The never-show flag follows the checkbox and is
        // false when there is none.
        PrefUtils.setBoolean(
            "hasShowMultiLinkDialog",
            true
        )
        PrefUtils.setBoolean(
            "neverShowMultiLinkDialog",
            ignoreCheckBox?.isChecked ?: false
        )
        // Ending the host activity here means every way out of the dialog also closes the
        // activity.
        activity?.finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rotating to landscape dismisses the dialog, and through onDismiss this also finishes the
        // activity.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dismiss()
        }
    }

    /**
     * Acts on the back key's release only, treating it like the close icon. Returning true there
     * stops the dialog's own back handling from running as well.
     */
    override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, keyEvent: KeyEvent?) =
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent?.action == KeyEvent.ACTION_UP) {
            onCancelClick()
            true
        } else {
            false
        }

    private fun initCancelButton(contentView: View) {
        val cancelButton = contentView.findViewById<ImageView>(R.id.cancel)
        cancelButton.setOnClickListener {
            onCancelClick()
        }
        (cancelButton.parent as? View)?.post {
            val bound = Rect()
            cancelButton.getHitRect(bound)
            // 扩大关闭按钮的点击区域
            bound.inset(
                -resources.getDimensionPixelSize(R.dimen.dp_5_45),
                -resources.getDimensionPixelSize(R.dimen.dp_5_45)
            )
            val touchDelegate = TouchDelegate(bound, cancelButton)
            (cancelButton.parent as View).touchDelegate = touchDelegate
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is set by onConfirmClick before leaving for settings, so the first resume after
        // that reports 1001 and closes the dialog.
        if (jumpToSystemSetting) {
            hostActivity?.resultCode = 1001
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()

        val dialogParentPanel =
            dialog.findViewById<View>(R.id.parentPanel)
        // Clears the panel padding so the custom layout fills the dialog.
        val panel: LinearLayout? = dialogParentPanel as DialogParentPanel2?
        panel?.setPadding(0, 0, 0, 0)
    }

    private fun onConfirmClick() {
        //OneTrack：“立即开启”按钮的点击  <checkbox勾选时>
        trackMultiLinkEvent(
            "click",
            "speed_download_wlan_dialog_open_btn",
            "button"
        )
        // The flag must be set before opening settings so onResume can recognize the return trip.
        jumpToSystemSetting = true
        MultiLinkChecker.instance.setDualWlanEnabled(true)
        context?.let { MultiLinkChecker.instance.jumpToSystemSetting(it) }
    }

    private fun onCancelClick() {
        //OneTrack：点击关闭按钮
        trackMultiLinkEvent(
            "click",
            "speed_download_wlan_dialog_close_btn",
            "button"
        )
        // Dismissing here goes through onDismiss, which saves the flags and finishes the activity
        // carrying result 1000.
        hostActivity?.resultCode = 1000
        dialog.dismiss()
    }

    private fun onDualWlanCheckedChangeListener(isChecked: Boolean) {
        if (isChecked) {
            confirmButton?.background?.setColorFilter(
                resources.getColor(R.color.multi_link_dialog_button_enabled_bg),
                PorterDuff.Mode.SRC_OVER
            )
            confirmButton?.setTextColor(resources.getColor(R.color.white))
        } else {
            confirmButton?.background?.setColorFilter(
                resources.getColor(R.color.multi_link_dialog_button_disable_bg),
                PorterDuff.Mode.SRC_OVER
            )
            confirmButton?.setTextColor(resources.getColor(R.color.multi_link_dialog_text_disable))
        }
    }

    private fun recordDialogExpose() {
        //该次弹窗本地记录次数加1
        curDialogDisplayCount++
        PrefUtils.setLong(
            "lastMultiLinkDialogTime",
            System.currentTimeMillis()
        )
        PrefUtils.setInt(
            "multiLinkDialogCounts",
            curDialogDisplayCount
        )
        trackMultiLinkEvent("expose", "speed_download_wlan_dialog", "dialog")
    }

    /**
     * 双链路加速的onetrack
     */
    private fun trackMultiLinkEvent(eventType: String, eventId: String, eventItem: String) {
        // Each event carries the current display count, plus is_no_prompt only while the ignore
        // row is visible.
        val map = HashMap<String, Any>()

        val ignoreCheckBoxState = ignoreCheckBoxState
        ignoreCheckBoxState?.let {
            map["is_no_prompt"] = it
        }
        map["dialog_display_cnt"] = curDialogDisplayCount
        MultiLinkTracker.trackMultiLinkEvent(eventType, eventId, eventItem, map)
    }
}
