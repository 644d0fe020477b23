/*
 * Provides a centered, dimmed dialog for privacy prompts, built through createDialog. A static map
 * keeps a weak reference to the newest dialog for each ref string. Creating another dialog with
 * the same ref dismisses the previous one still alive. Window size and dim are applied in show,
 * after the base class has shown the window.
 */
package com.xiaomi.appuniverse.business_ui.useragreement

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

class PrivacyDialog(context: Context, themeResId: Int) : Dialog(context, themeResId), LifecycleObserver {

    companion object {
        const val TAG = "PrivacyDialog"
        const val WIDTH_RATIO = 0.72f
        const val DIM_AMOUNT = 0.3f

        /**
         * Weak references let a dismissed dialog, and the context it holds, be collected while its
         * ref key stays in the map.
         */
        private val dialogMap = HashMap<String, WeakReference<PrivacyDialog>>()

        @JvmStatic
        fun createDialog(context: Context, view: View, ref: String): PrivacyDialog {
            val dialog = PrivacyDialog(context, R.style.PrivacyDialog)
            dialog.setContentView(view)
            // 同一ref只保留最新的弹窗，旧弹窗关闭
            val weakReference = dialogMap.put(ref, WeakReference(dialog))
            if (weakReference != null) {
                val oldDialog = weakReference.get()
                if (oldDialog != null) {
                    oldDialog.dismiss()
                }
            }
            return dialog
        }
    }

    private fun updateWindowParams() {
        val window = window
        if (window != null) {
            window.setBackgroundDrawable(null)
            val lp = window.attributes
            lp?.gravity = Gravity.CENTER
            // Width is 72% of the screen width, truncated. A 1080 px wide screen gives 777 px.
            lp?.width = (UIUtils.getScreenWidth(AppGlobals.getContext()) * WIDTH_RATIO).toInt()
            lp?.dimAmount = DIM_AMOUNT
            window.attributes = lp
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }

    /**
     * Any exception from the base dismiss is logged instead of thrown, so createDialog and the
     * click handlers can dismiss without guarding.
     */
    override fun dismiss() {
        try {
            super.dismiss()
        } catch  (ex: Exception ) {
            Log.e(TAG, ex)
        }
    }

    override fun show() {
        super.show()
        updateWindowParams()
    }
}
