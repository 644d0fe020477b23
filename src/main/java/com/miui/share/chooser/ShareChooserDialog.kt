package com.miui.share.chooser

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The share chooser: a titled list of the usable targets, one row each with icon and title. A tap
 * closes the dialog and runs the row's target.
 */
class ShareChooserDialog : DialogFragment() {
    private var chooserTitle: CharSequence? = null
    private var shareList: List<ShareChooserItem> = emptyList()

    fun setTitle(title: CharSequence?) {
        chooserTitle = title
    }

    fun setShareList(list: List<ShareChooserItem>) {
        shareList = list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title and rows are not in the saved state (the rows hold live share targets), so a
        // chooser recreated after a rotation or a process restore closes instead of showing empty.
        if (savedInstanceState != null) {
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
        val rows = LinearLayout(context)
        rows.orientation = LinearLayout.VERTICAL
        shareList.forEach { item ->
            val row = TextView(context)
            row.text = item.title
            row.gravity = Gravity.CENTER_VERTICAL
            row.compoundDrawablePadding = padding
            row.setPadding(padding, padding / 2, padding, padding / 2)
            item.icon?.let { icon ->
                icon.setBounds(0, 0, padding * 3, padding * 3)
                row.setCompoundDrawablesRelative(icon, null, null, null)
            }
            row.setOnClickListener { v ->
                dismissAllowingStateLoss()
                item.clickListener.onClick(v)
            }
            rows.addView(row)
        }
        val content = ScrollView(context)
        content.addView(rows)
        return AlertDialog.Builder(context)
            .setTitle(chooserTitle)
            .setView(content)
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(): ShareChooserDialog {
            return ShareChooserDialog()
        }
    }
}
