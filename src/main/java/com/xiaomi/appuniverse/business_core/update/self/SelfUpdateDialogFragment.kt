/*
 * Builds the self-update prompt from this app's own package info: a header row with version name,
 * download size and update time, the change log, and install and cancel buttons. When the host is
 * a TranslucentActivity, it passes that activity's page reference to SelfUpdateManager and
 * registers for Home key presses. Each button or Back press is reported to SelfUpdateManager, sets
 * the activity's result code and finishes the activity. The Home listener added in onCreateDialog
 * is removed in onDestroy.
 */
package com.xiaomi.appuniverse.business_core.update.self

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.receiver.HomeKeyReceiver
import com.xiaomi.appuniverse.ui.TranslucentActivity
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TimeUtils

import miuix.appcompat.app.AlertDialog

class SelfUpdateDialogFragment : DialogFragment(),
    DialogInterface.OnKeyListener,
    HomeKeyReceiver.OnHomeListener {
    /**
     * Every divider from getDividerLineView shares this one instance, so each divider is 1dp wide
     * and matches the row's height.
     */
    private val dividerLp = LinearLayout.LayoutParams(ResourceUtils.dp2px(1f), LinearLayout.LayoutParams.MATCH_PARENT)

    /**
     * Sets margins on the shared params after construction: 6.6dp at the sides and 3.6dp at top
     * and bottom.
     */
    init {
        val margin = ResourceUtils.dp2px(6.6f)
        val bottomMargin = ResourceUtils.dp2px(3.6f)
        dividerLp.setMargins(margin, bottomMargin, margin, bottomMargin)
    }

    private fun getDividerLineView(context: Context): View {
        return View(context).apply {
            layoutParams = dividerLp
            setBackgroundColor(context.resources.getColor(R.color.black_15_transparent))
        }
    }

    /**
     * Appends the version name, then the size (only when positive), then the update time, with a
     * divider before each of the last two. With a null appInfo the version and time views are
     * still added but stay empty.
     */
    private fun renderLocalTagsText(context: Context, parentLinearLayout: LinearLayout, appInfo: AppInfo?) {
        val textView = TextView(context)
        val sizeView = TextView(context)
        val updateTimeView = TextView(context)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textView.apply {
            textSize = 12.36f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            this.layoutParams = layoutParams
            setTextColor(context.resources.getColor(R.color.black_30_transparent))
            text = appInfo?.versionName
        }
        parentLinearLayout.addView(textView)

        // Size is apk plus expansion bytes, e.g. 40000000 + 10000000 = 50000000. A null appInfo
        // gives 0, which skips the size view and its divider.
        val appSize = if (appInfo != null) {
            appInfo.apkSize + appInfo.expansionSize
        } else {
            0L
        }
        if (appSize > 0) {
            sizeView.apply {
                textSize = 12.36f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                this.layoutParams = layoutParams
                text = com.xiaomi.appuniverse.util.TextUtils.getByteString(appSize)
                setTextColor(context.resources.getColor(R.color.black_30_transparent))
            }
            parentLinearLayout.addView(getDividerLineView(context))
            parentLinearLayout.addView(sizeView)
        }
        updateTimeView.apply {
            textSize = 12.36f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            this.layoutParams = layoutParams
            setTextColor(context.resources.getColor(R.color.black_30_transparent))
            if (appInfo != null) {
                text = context.resources.getString(
                    R.string.native_self_update_update_time,
                    TimeUtils.getYYMMDD(appInfo.updateTime)
                )
            }
        }
        // The time view and its divider are added in every case, even when the view has no text.
        parentLinearLayout.addView(getDividerLineView(context))
        parentLinearLayout.addView(updateTimeView)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A null result is tolerated throughout: the texts stay empty and the install button does
        // nothing.
        val appInfo: AppInfo? = AppInfo.getByPackageName(AppGlobals.getPkgName())
        // Everything below needs the host activity. Without one, the base dialog from super is
        // returned.
        this.activity?.apply {

            (this as? TranslucentActivity)?.let {
                SelfUpdateManager.instance.pageRef = it.getPageRef()
                HomeKeyReceiver.getInstance().addOnHomeListener(this@SelfUpdateDialogFragment)
            }

            val builder = AlertDialog.Builder(this)
            val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // 设置dialog头部布局
            val headerView = inflater.inflate(
                R.layout.self_update_dialog_head,
                null,
                false
            )
            val localTagsLayout = headerView.findViewById<LinearLayout>(R.id.update_local_tag_ll)
            renderLocalTagsText(this, localTagsLayout, appInfo)
            builder.setCustomTitle(headerView)

            // 设置dialog底部布局
            val bottomView = inflater.inflate(
                R.layout.self_update_dialog_button,
                null,
                false
            )
            // 设置更新日志
            val dialogContentTv = bottomView.findViewById<TextView>(R.id.dialog_content_tv)
            dialogContentTv.text = appInfo?.changeLog
            builder.setView(bottomView)

            val dialog = builder.create()
            // Outside touches can't close the dialog, so leaving it goes through the button or
            // Back handlers, which report the outcome.
            dialog.setCanceledOnTouchOutside(false)

            val installButton = bottomView.findViewById<Button>(R.id.ok)
            val cancelButton = bottomView.findViewById<Button>(R.id.cancel)
            installButton.text = getString(R.string.native_self_update_dialog_update)
            cancelButton.text = getString(R.string.native_self_update_cancel)
            installButton.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    (this@apply as? TranslucentActivity)?.apply {
                        // Without appInfo the click is ignored and the activity stays open.
                        appInfo?.let {
                            SelfUpdateManager.instance.onPositiveClick(it)
                            this.resultCode = Activity.RESULT_OK
                            finish()
                        }
                    }
                }
            })
            cancelButton.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    (this@apply as? TranslucentActivity)?.apply {
                        SelfUpdateManager.instance.onNegativeClick()
                        this.resultCode = Activity.RESULT_CANCELED
                        finish()
                    }
                }

            })

            dialog.setOnKeyListener(this@SelfUpdateDialogFragment)
            return dialog
        }
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration made in onCreateDialog so the receiver stops calling back into
        // this fragment.
        HomeKeyReceiver.getInstance().removeOnHomeListener(this)
    }

    override fun onHomeKeyPressed() {
        // Only records the press; the dialog and activity are left as they are.
        SelfUpdateManager.instance.recordClickInfo("selfHomePress")
    }

    /**
     * Only Back is handled. It is logged, the dialog is dismissed, the result is set to canceled
     * for a TranslucentActivity and the activity is finished. It returns true so default Back
     * handling is skipped; other keys return false.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        var consumed = false
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 处理返回键点击事件
            SelfUpdateManager.instance.recordClickInfo("selfBackPress")
            dismiss()
            (this@SelfUpdateDialogFragment.activity as? TranslucentActivity)?.run {
                this.resultCode = Activity.RESULT_CANCELED
            }
            this.activity.finish()
            consumed = true
        }
        return consumed
    }

}
