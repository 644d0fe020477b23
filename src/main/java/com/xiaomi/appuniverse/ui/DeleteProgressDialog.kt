/*
 * A bottom-anchored, full-width dialog that shows an indeterminate progress bar and cannot be
 * cancelled by the user.
 */
package com.xiaomi.appuniverse.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ExceptionUtils
import miuix.androidbasewidget.widget.ProgressBar

class DeleteProgressDialog(context: Context, themId: Int = 0) : Dialog(context, themId) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.delete_progress_layout)
        // Neither the back key nor an outside touch dismisses it, so the caller must dismiss it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        // Errors while restyling the bar go to ExceptionUtils and do not skip the window setup
        // below, unless that helper throws.
        try {
            findViewById<ProgressBar>(R.id.progress_bar).apply {
                // The light or dark drawable is chosen once, when the dialog is created.
                this.indeterminateDrawable = if(Client.isEnableDarkMode()) {
                    ContextCompat.getDrawable(
                        this@DeleteProgressDialog.context,
                        R.drawable.miuix_appcompat_progressbar_indeterminate_dark
                    )
                } else {
                    ContextCompat.getDrawable(
                        this@DeleteProgressDialog.context,
                        R.drawable.miuix_appcompat_progressbar_indeterminate_light
                    )
                }
            }
        }catch (e: Exception) {
            ExceptionUtils.throwExceptionIfDebug(e)
        }


        window?.apply {
            setGravity(Gravity.BOTTOM)
            attributes?.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
                // The attributes are assigned back to the window so the new width and height take
                // effect.
                window?.attributes = this
            }
        }
        // Clearing the decor padding lets the content span the full width.
        window?.decorView?.setPadding(0,0,0,0)
    }
}
