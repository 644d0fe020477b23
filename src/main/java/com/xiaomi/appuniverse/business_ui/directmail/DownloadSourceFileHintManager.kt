/*
 * Shows a small system-overlay hint near the bottom of the screen when a source-file download
 * starts. Tapping the hint opens the download manager page, and the hint removes itself after five
 * seconds. The object keeps the current view and WindowManager in shared fields. dismiss clears
 * both fields and the isShowing flag, so each show call looks up the window service again and
 * inflates a new view.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.DeviceUtils

@SuppressLint("StaticFieldLeak")
object DownloadSourceFileHintManager {

    @Volatile
    var toastView: View? = null

    @Volatile
    var windowManager: WindowManager? = null

    private const val DURATION = 5000L

    private var isShowing: Boolean = false

    fun dismiss() {
        val view = toastView
        val manager = windowManager
        // The view is removed only while the hint is shown and the view is still attached; the
        // references are cleared either way.
        if (isShowing && manager != null && view != null){
            if (view.parent != null){
                manager.removeViewImmediate(view)
            }
        }
        toastView = null
        windowManager = null
        isShowing = false
    }

    private fun initView(): View {
        return LayoutInflater.from(AppGlobals.getContext()).inflate(R.layout.layout_source_file_download_toast,null)
    }

    fun showSourceFileDownloadStartToast() {
        if (toastView?.parent != null) {
            // Clears pending posts on the old view's handler so its earlier five-second dismiss
            // cannot close the new hint.
            toastView?.handler?.removeCallbacksAndMessages(null)
            windowManager?.removeView(toastView)
        }
        if (windowManager == null) {
            windowManager =
                AppGlobals.getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        }
        toastView = null
        toastView = initView()
        val layoutParams = WindowManager.LayoutParams().apply {
            // From API 26 overlay windows use TYPE_APPLICATION_OVERLAY; older releases use
            // TYPE_SYSTEM_ALERT.
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            }
            width = AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_420)
            height = AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_120)
            format = PixelFormat.TRANSLUCENT
            gravity = Gravity.BOTTOM
            // With BOTTOM gravity, y lifts the window up from the bottom edge by px_120 plus the
            // navigation bar height.
            y = AppGlobals.getContext().resources.getDimensionPixelSize(R.dimen.px_120) +
                    DeviceUtils.getNavigationBarHeight()
            windowAnimations = R.style.AppInstallNotificationWindowAnimation
            flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    // Not focusable, so key input keeps going to the window underneath.
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        }
        windowManager?.addView(toastView, layoutParams)
        isShowing = true
        toastView?.setOnClickListener {
            SourceFileDownloadHelper.startDownloadManagerPage(AppGlobals.getContext())
            dismiss()
        }
        toastView?.postDelayed({
            dismiss()
        }, DURATION)
    }
}
