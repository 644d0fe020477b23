/*
 * Builds centred, dimmed dialogs and keeps at most one live dialog for each ref key. createDialog
 * records each new dialog under its ref and dismisses whichever dialog held that ref before. The
 * window width, gravity and dim are set when the dialog is shown, not when it is created.
 */
package com.xiaomi.appuniverse.ui.cloudgame

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.LifecycleObserver
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.UIUtils
import java.lang.ref.WeakReference
import java.util.HashMap

class CloudGameDialog : Dialog, LifecycleObserver {

    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    companion object {
        const val TAG = "CloudGameDialog"

        // 屏占比
        const val WIDTH_RATIO = 0.91f

        // 背景色dim amount
        const val DIM_AMOUNT = 0.3f
        // Weak references mean this map does not keep a dialog alive once nothing else holds it.
        private val dialogMap = HashMap<String, WeakReference<CloudGameDialog>>()

        @JvmStatic
        fun createDialog(context: Context, view: View, ref: String): CloudGameDialog {
            val dialog = CloudGameDialog(context, R.style.PrivacyDialog)
            dialog.setContentView(view)
            // 保证同一引用页面只有一个弹窗
            val dialogRef = dialogMap.put(ref, WeakReference(dialog))
            dialogRef?.get()?.dismiss()
            return dialog
        }
    }


    /**
     * 更新Dialog背景及参数：居中，透明度，宽度
     */
    private fun updateWindowParams() {
        val screenWidth: Int = UIUtils.getScreenWidth(AppGlobals.getContext())
        window?.run {
            setBackgroundDrawable(null)
            attributes = attributes?.apply {
                // Width is 91% of screen width, truncated; for example, 0.91 × 1080 = 982.8
                // becomes 982 px.
                width = (WIDTH_RATIO * screenWidth).toInt()
                gravity = Gravity.CENTER
                dimAmount = DIM_AMOUNT
            }
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) //模糊背景必须添加FLAG_DIM_BEHIND标志
        }
    }

    /**
     * Exceptions from dismissing are logged and swallowed, so createDialog can dismiss an older
     * dialog without the error reaching the caller.
     */
    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Exception) {
            Log.e(TAG, e)
        }
    }

    override fun show() {
        super.show()
        // Runs after super.show so the size, gravity and dim settings are applied to the window
        // that is now shown.
        updateWindowParams()
    }
}
