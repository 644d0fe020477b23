/*
 * Holds the selected review-status filter and shows a dialog for changing it.
 * showStatusFilterDialog builds an AlertDialog whose content is a RadioGroup with one button per
 * AssembleVerifyStatus value, with the current filter pre-checked. On confirm, it maps the checked
 * button id back to a status, stores that status and passes it to the caller's callback. The
 * dialog and group references are kept only while the dialog lives and are cleared by its dismiss
 * listener. One lazily created instance is shared through the companion object.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.utils

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.app_assemble.AssembleVerifyStatus
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.ActivityMonitor

class AssembleReviewVerifyManager {

    /**
     * 审核状态
     */
    var filterVerifyStatus: AssembleVerifyStatus = AssembleVerifyStatus.FINISH_VERIFY

    /**
     * Kept so that a new show call can dismiss a dialog that is still open.
     */
    private var mAlertDialog : AlertDialog? = null

    /**
     * Read by the confirm handler to get the checked id; it is null once the dialog is dismissed.
     */
    private var radioGroupLayout: RadioGroup? = null

    private fun getRadioButtonView(
        context: Context,
        status: AssembleVerifyStatus
    ): RadioButton {
        val button = RadioButton(context)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = dp2Px(3.6363637f)
        params.marginStart = dp2Px(21.818182f)
        params.marginEnd = dp2Px(21.818182f)
        button.layoutParams = params
        // The status's filterRadioId doubles as the view id; the confirm handler relies on it to
        // find the chosen status, so each status needs a distinct value.
        button.id = status.filterRadioId
        button.setButtonDrawable(R.drawable.assemble_feedback_icon)
        button.setPadding(
            dp2Px(6.55f),
            button.paddingTop,
            button.paddingRight,
            button.paddingBottom
        )
        // Text color comes from the application context, while the label is resolved through the
        // passed context.
        button.setTextColor(AppGlobals.getContext().getColor(R.color.color_90_transparent))
        button.text = context.getString(status.filterStringRes)
        button.textSize = 16f
        return button
    }

    private fun getStatusFilterLayout(context: Context): View {
        val group = RadioGroup(context)
        group.orientation = RadioGroup.VERTICAL
        val allStatus = AssembleVerifyStatus.values()
        // -1 stays when no status matches the current filter, leaving the group with nothing
        // checked.
        var checkId = -1
        allStatus.forEach { status ->
            val radioButtonView = getRadioButtonView(context, status)
            if (filterVerifyStatus == status) {
                checkId = radioButtonView.id
            }
            group.addView(radioButtonView)
        }
        if (checkId != -1) {
            group.check(checkId)
        }
        // Stored so the confirm handler can read the selection after the user taps a button.
        radioGroupLayout = group
        return group
    }

    private fun onDismiss() {
        mAlertDialog = null
        radioGroupLayout = null
    }

    /**
     * 显示筛选弹出的框
     */
    fun showStatusFilterDialog(
        context: Context?,
        onChangeFilterVerifyStatus: (status: AssembleVerifyStatus) -> Unit
    ) {
        if (context == null || !ActivityMonitor.isActive(context)) {
            return
        }

        // Any dialog still showing is dismissed before a new one is built.
        mAlertDialog?.dismiss()
        mAlertDialog = AlertDialog.Builder(
            context,
            R.style.AlertDialog_Theme_DayNight
        )
            .setTitle(context.getString(R.string.app_assemble_source_filter_dialog_title))
            .setCancelable(true)
            .setView(getStatusFilterLayout(context))
            .setPositiveButton(R.string.app_assemble_source_filter_dialog_ok) { _, _ ->
                val nowCheckedRadioId = radioGroupLayout?.checkedRadioButtonId
                // The checked id is matched against each status's filterRadioId. If nothing is
                // checked, the id is -1 and nothing matches, so the filter falls back to
                // FINISH_VERIFY. The callback receives that status.
                filterVerifyStatus =
                    AssembleVerifyStatus.values().find { it.filterRadioId == nowCheckedRadioId }
                        ?: AssembleVerifyStatus.FINISH_VERIFY
                onChangeFilterVerifyStatus(filterVerifyStatus)
            }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener { onDismiss() }.show()

        // Besides the back key allowed by setCancelable, tapping outside the dialog also closes it
        // and runs onDismiss.
        mAlertDialog?.setCanceledOnTouchOutside(true)
    }

    companion object {
        @JvmStatic
        val manager: AssembleReviewVerifyManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AssembleReviewVerifyManager()
        }
    }
}
