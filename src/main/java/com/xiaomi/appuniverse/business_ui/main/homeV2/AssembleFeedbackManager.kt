/*
 * Shows a single-choice feedback dialog for a component and reports its exposure and the submitted
 * answer to OneTrack. One shared instance, obtained through getManager, holds the open dialog, its
 * checkboxes, its text field and its confirm button. popupFeedbackDialog builds these. The
 * checkbox listener keeps one option selected and keeps the button's selected state in sync, and
 * the dismiss listener drops all of them. The View extension at the end makes a long press open
 * the dialog and log the click.
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Log
import miuix.appcompat.app.AlertDialog
import com.xiaomi.appuniverse.business_core.debug.enableAndOpenDebugMode
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean

class AssembleFeedbackManager {

    /**
     * Set by popupFeedbackDialog and cleared in onDismiss.
     */
    private var mAlertDialog: AlertDialog? = null
    /**
     * Holds the checkboxes in the same order as typeAssembleContents; appendUserFeedbackContent
     * relies on matching indices to map a checked box back to its string.
     */
    private val typeAssembleViews = ArrayList<CheckBox>()
    private var typeAllEdit: EditText? = null
    private var feedbackOkBtn: TextView? = null

    companion object {
        /**
         * String resources for the options, one checkbox each, in display order.
         */
        private val typeAssembleContents = arrayListOf(
            R.string.app_assemble_feedback_question_one_like,
            R.string.app_assemble_feedback_question_one_unlike_content,
            R.string.app_assemble_feedback_question_one_unlike_app,
            R.string.app_assemble_feedback_question_one_notrelate_content
        )

        /**
         * Created on first access under a lock, so every caller shares one instance and its dialog
         * state.
         */
        @get:JvmName("managerValue") private val manager: AssembleFeedbackManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { AssembleFeedbackManager() }

        @JvmStatic
        fun getManager(): AssembleFeedbackManager {
            return manager
        }

        private const val FEEDBACK_SUBMIT_OPTION = "submit_option"

        private const val TAG = "AssembleFeedbackManager"
    }

    /**
     * Builds the tracked answer: the checked option strings joined by '|', then the free text, if
     * any. Example: with the second option checked and text 'slow', the result is '<second
     * option>|建议:slow'. Text with no box checked gives 'slow' alone, with no prefix.
     */
    private fun appendUserFeedbackContent(context: Context): String {
        val stringBuilder = StringBuilder()

        val answers = arrayListOf<CharSequence>()
        typeAssembleViews.forEachIndexed { index, checkBox ->
            val answer = typeAssembleContents.elementAtOrNull(index).takeIf { checkBox.isChecked }
            answer?.let { answers.add(context.getString(it)) }
        }
        stringBuilder.append(answers.joinToString("|"))

        // An empty field adds nothing; the label prefix is added only when option text comes
        // before it.
        if (typeAllEdit?.text != null && typeAllEdit?.text?.toString() != "") {
            if (stringBuilder.isNotEmpty()) stringBuilder.append("|建议:")
            stringBuilder.append(typeAllEdit?.text)
        }

        return stringBuilder.toString()
    }

    /**
     * Creates one unchecked option box. Every change to its checked state, whether from the user
     * or from code, goes through updateCheckBoxStatus.
     */
    private fun getCheckBoxView(context: Context): CheckBox {
        return CheckBox(context).apply {
            val llp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp2Px(3.6363637f)
            }
            layoutParams = llp
            setButtonDrawable(R.drawable.assemble_feedback_icon)
            isChecked = false
            // Only the left padding is changed; the other sides keep their current values.
            setPadding(dp2Px(6.55f), paddingTop, paddingRight, paddingBottom)
            setTextColor(AppGlobals.getContext().getColor(R.color.color_90_transparent))
            textSize = 16f
            setOnCheckedChangeListener { _, _ -> updateCheckBoxStatus(this) }
        }
    }

    /**
     * True when any option is checked. The free-text field alone does not count, so submitting
     * needs a checked box.
     */
    private fun hasContentFeedBack(): Boolean {
        var result = false
        typeAssembleViews.forEach {
            if (it.isChecked) {
                result = true
            }
        }
        return result
    }

    private fun initFeedbackContentView(
        context: Context,
        viewRefInfo: RefInfo?
    ): View? {
        val inflater = LayoutInflater.from(context)
        // Inflated without a parent; the dialog builder attaches it through setView.
        val contentView = inflater.inflate(R.layout.assemble_video_feedback_layout, null)
        val typeAssembleContent =
            contentView?.findViewById<LinearLayout>(R.id.feedback_type_assemble_content)
        typeAssembleContent?.let {
            // Cleared first so the rebuilt dialog's boxes start at index 0, in step with
            // typeAssembleContents.
            typeAssembleViews.clear()
            typeAssembleContents.forEach { content ->
                val checkBoxView = getCheckBoxView(context).apply {
                    text = context.getString(content)
                }
                typeAssembleViews.add(checkBoxView)
                typeAssembleContent.addView(checkBoxView)
            }
        }
        typeAllEdit = contentView?.findViewById(R.id.else_reason)
        feedbackOkBtn = contentView?.findViewById(R.id.feedback_ok_btn)
        feedbackOkBtn?.setOnClickListener {
            // With nothing checked, only a hint toast is shown and the dialog stays open.
            if (!hasContentFeedBack()) {
                MarketApp.showToast(context.getString(R.string.app_assemble_feedback_submit_tips), Toast.LENGTH_SHORT)
                return@setOnClickListener
            }
            trackFeedbackButtonClick(context, viewRefInfo)
            MarketApp.showToast(context.getString(R.string.app_assemble_feedback_submit_success), Toast.LENGTH_SHORT)
            // Dismissing fires the dismiss listener, which runs onDismiss and drops the view
            // references.
            mAlertDialog?.dismiss()
        }
        return contentView
    }

    /**
     * Drops the references to the dialog and its views, so the manager keeps none of a closed
     * dialog's views.
     */
    private fun onDismiss() {
        mAlertDialog = null
        typeAssembleViews.clear()
        typeAllEdit = null
        feedbackOkBtn = null
    }

    /**
     * Logs a 'click' event with the composed answer under submit_option. With a null RefInfo,
     * nothing is built or sent.
     */
    private fun trackFeedbackButtonClick(context: Context, viewRefInfo: RefInfo?) {
        if (viewRefInfo != null) {
            val eventInfo = HashMap<String, Any>()
            val feedbackText = appendUserFeedbackContent(context)
            Log.i(TAG, "feedbackText ----> $feedbackText")
            eventInfo[FEEDBACK_SUBMIT_OPTION] = feedbackText
            eventInfo["item_type"] = "button"
            eventInfo["item_name"] = "feedback_dialog_confirm_btn"
            OneTrackAnalyticUtils.trackEvent(
                "click",
                eventInfo,
                viewRefInfo
            )
        }
    }

    /**
     * Logs an 'expose' event for the dialog; it is skipped when viewRefInfo is null.
     */
    private fun trackFeedbackDialogExpose(viewRefInfo: RefInfo?) {
        if (viewRefInfo != null) {
            val eventInfo = HashMap<String, Any>()
            eventInfo["item_type"] = "dialog"
            eventInfo["item_name"] = "feedback_dialog"
            OneTrackAnalyticUtils.trackEvent(
                "expose",
                eventInfo,
                viewRefInfo
            )
        }
    }

    /**
     * Single-choice rule: checking a box unchecks the others, and the confirm button's selected
     * state then shows whether any box is checked.
     */
    internal fun updateCheckBoxStatus(checkBox: CheckBox) {
        val isChecked = checkBox.isChecked
        var hasContentSelected = false
        // Keep at most one option checked at a time
        if (isChecked) {
            typeAssembleViews.forEach {
                if (it != checkBox && it.isChecked) {
                    // Unchecking here fires that box's own listener. This re-enters the method
                    // with isChecked false, which only recomputes the button state.
                    it.isChecked = false
                }
            }
        }
        typeAssembleViews.forEach {
            if (it.isChecked) {
                hasContentSelected = true
            }
        }
        feedbackOkBtn?.isSelected = hasContentSelected
    }

    fun popupFeedbackDialog(
        context: Context?, viewRefInfo: RefInfo?
    ) {
        // No dialog is shown for a null context or for one that ActivityMonitor reports as
        // inactive.
        if (context == null || !ActivityMonitor.isActive(context)) {
            return
        }
        // Any dialog still open from an earlier call is dismissed before the new one is built.
        mAlertDialog?.dismiss()
        val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight)
        builder.setTitle(context.getString(R.string.app_assemble_feedback_title))
        builder.setCancelable(true)
        builder.setView(initFeedbackContentView(context, viewRefInfo))
        // onDismiss runs however the dialog closes: the confirm button, the back key, or a touch
        // outside.
        builder.setOnDismissListener(DialogInterface.OnDismissListener { onDismiss() })
        mAlertDialog = builder.show()
        // Exposure is tracked only after the dialog has been shown.
        trackFeedbackDialogExpose(viewRefInfo)
        mAlertDialog?.setCanceledOnTouchOutside(true)
    }

    /**
     * Logs a 'click' on the feedback entry point; the long-press handler calls it right after
     * popupFeedbackDialog. A null RefInfo skips it.
     */
    fun trackFeedbackClick(viewRefInfo: RefInfo?) {
        if (viewRefInfo != null) {
            val eventInfo = HashMap<String, Any>()
            eventInfo["item_type"] = "button"
            eventInfo["item_name"] = "feedback_btn"
            OneTrackAnalyticUtils.trackEvent(
                "click", eventInfo, viewRefInfo
            )
        }
    }
}

/**
 * 组件长按用于反馈弹窗
 */
fun View.initAssembleFeedbackDialog(appInfoNative: BaseNativeBean?) {
    // When enableAndOpenDebugMode() returns true, no long-press listener is installed.
    if (enableAndOpenDebugMode()) {
        return
    }
    // Needs both a context and a bean; otherwise the view keeps whatever long-click behaviour it
    // already had.
    context?.let { c ->
        appInfoNative?.let { bean ->
            setOnLongClickListener {
                val refInfo = bean.itemRefInfo
                AssembleFeedbackManager.getManager().popupFeedbackDialog(c, refInfo)
                AssembleFeedbackManager.getManager().trackFeedbackClick(refInfo)
                // Returning true consumes the long press, so no ordinary click follows it.
                true
            }
        }
    }
}
