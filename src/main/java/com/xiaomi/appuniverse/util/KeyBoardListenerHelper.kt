/*
 * Reports soft-keyboard visibility and height for one activity by measuring the decor view on
 * every global layout pass of the content view. The constructor sets ADJUST_RESIZE and registers
 * the layout listener, but only if ActivityMonitor reports the activity as active. destroy removes
 * that same listener instance. A change listener may be set, replaced or cleared at any time;
 * layout passes with none set do nothing. Errors in each step are logged and not rethrown.
 */
package com.xiaomi.appuniverse.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.core.view.ViewCompat

class KeyBoardListenerHelper(val activity: Activity) {

    companion object {
        private const val TAG = "KeyBoardListenerHelper"
    }

    /**
     * Holds a single listener. Setting a new one replaces the old one, and null turns later layout
     * passes into no-ops.
     */
    private var onKeyBoardChangeListener: OnKeyBoardChangeListener? = null

    /**
     * Kept as a field because destroy must pass this exact instance to
     * removeOnGlobalLayoutListener.
     */
    private val onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener =
        object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Layout passes are ignored while ActivityMonitor reports the activity inactive.
                if (!ActivityMonitor.isActive(activity)) {
                    return
                }
                try {
                    onKeyBoardChangeListener?.let {
                        val r = Rect()
                        activity.window.decorView.getWindowVisibleDisplayFrame(r)
                        // Example: a decor height of 2400 and a visible bottom of 1600 give 800,
                        // minus the bottom navigation bar height, which is reported as shown.
                        val heightDiff: Int =
                            activity.window.decorView.height - r.bottom -
                                (ViewCompat.getRootWindowInsets(activity.window.decorView)?.stableInsetBottom ?: 0)
                        // isShow is true only for a positive difference; zero or a negative value
                        // is reported as hidden, with that value passed through.
                        it.onKeyBoardChange(heightDiff > 0, heightDiff)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "onGlobalLayout error:${e.message}")
                }
            }
        }

    init {
        if (ActivityMonitor.isActive(activity)) {
            try {
                // Makes the window resize around the keyboard, so the visible frame bottom moves
                // up when the keyboard opens.
                activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                val androidContentView: View? = activity.findViewById(android.R.id.content)
                // Without a content view, no listener is registered, and nothing is ever reported.
                if (androidContentView != null) {
                    androidContentView.viewTreeObserver?.addOnGlobalLayoutListener(
                        onGlobalLayoutListener
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "KeyBoardListenerHelper error:${e.message}")
            }
        }
    }

    fun destroy() {
        Log.i(TAG, "destroy")
        // Removal is skipped when the activity is reported inactive at this point.
        if (!ActivityMonitor.isActive(activity)) {
            return
        }
        try {
            val androidContentView = activity.findViewById<View>(android.R.id.content)
            androidContentView.viewTreeObserver.removeOnGlobalLayoutListener(
                onGlobalLayoutListener
            )
        } catch (e: Exception) {
            Log.e(TAG, "destroy error:${e.message}")
        }
    }

    fun setOnKeyBoardChangeListener(listener: OnKeyBoardChangeListener?) {
        Log.i(TAG, "setOnKeyBoardChangeListener")
        onKeyBoardChangeListener = listener
    }

    interface OnKeyBoardChangeListener {
        /**
         * 软键盘高度变化时回调，高度为 decorView 底部与可见区域底部之差（不含底部导航栏）
         */
        fun onKeyBoardChange(isShow: Boolean, keyBoardHeight: Int)
    }
}
