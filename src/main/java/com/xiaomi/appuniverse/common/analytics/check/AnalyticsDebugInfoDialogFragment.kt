/*
 * Shows debug text in a closable, scrollable dialog. onCreate reads the text from the fragment
 * arguments under CheckAnalyticsUtil.PARAM_MESSAGE. onCreateDialog then puts it into the inflated
 * TextView inside an AlertDialog. The DialogFragment lifecycle calls onCreate before
 * onCreateDialog, which keeps message set before it is read.
 */
package com.xiaomi.appuniverse.common.analytics.check

import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.widget.TextView
import com.xiaomi.appuniverse.R
import miuix.appcompat.app.AlertDialog

class AnalyticsDebugInfoDialogFragment : DialogFragment() {
    private lateinit var message : String
    private lateinit var tvMsg: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            // The fallback text is used when the arguments lack the message key.
            message = args.getString(CheckAnalyticsUtil.PARAM_MESSAGE, "暂无信息")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.debug_dialog_message_view, null)
        tvMsg = view.findViewById(R.id.tv_msg)
        // Lets long text scroll inside the TextView instead of being cut off.
        tvMsg.movementMethod = ScrollingMovementMethod.getInstance()

        tvMsg.text = message

        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        builder.setPositiveButton("关闭", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dismiss()
            }

        })
        val dialog = builder.create()
        // Tapping outside the dialog also dismisses it, as well as the close button.
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

}
