/*
 * Shows, hides and toggles the soft keyboard through the application-context InputMethodManager,
 * and detects it by measuring the decor view. getDecorViewVisibleHeight drives both
 * isSoftInputVisible and the change listener. It measures the gap between the decor bottom and the
 * visible frame bottom, minus a baseline kept in decorViewDelta, which is shared by every window.
 * registerSoftInputChangedListener stores its layout listener as a tag on the content FrameLayout,
 * so unregisterSoftInputChangedListener can find and remove it. Register and unregister must use
 * the same activity.
 */
package com.xiaomi.appuniverse.util

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import com.xiaomi.appuniverse.AppGlobals
import kotlin.math.abs

object KeyboardUtils {
    private const val ID_SOFT_INPUT_EDIT_TEXT = "ID_SOFT_INPUT_EDIT_TEXT"
    /**
     * Tag key that links register and unregister on the content view; both must use this same key.
     */
    private const val TAG_SOFT_INPUT_CHANGE_LISTENER = -1110
    /**
     * Baseline gap last measured when only the system bars took space; shared across all windows
     * and calls.
     */
    private var decorViewDelta = 0

    @JvmStatic
    private fun getDecorViewVisibleHeight(window: Window?): Int {
        if (window == null) return 0
        val decorView = window.decorView
        val outRect = Rect()
        decorView.getWindowVisibleDisplayFrame(outRect)
        // abs keeps the gap positive whichever edge is lower.
        val delta = abs(decorView.bottom - outRect.bottom)
        // Example: with a status bar of 80 and a navigation bar of 130, a gap of 130 is at most
        // 210, so it becomes the baseline and 0 is returned. A later gap of 930 then returns 930 -
        // 130 = 800.
        if (delta <= MarketUtils.getStatusBarHeight() + DeviceUtils.getNavigationBarHeight()) {
            decorViewDelta = delta
            return 0
        }
        return delta - decorViewDelta
    }

    @JvmStatic
    fun hideSoftInput(activity: Activity?) {
        var view = activity?.currentFocus
        if (activity == null) return
        // With nothing focused, a tagged EditText is reused or added at index 0 of the decor view,
        // then focused, so there is a view whose window token the hide call can use.
        if (view == null) {
            val decorView = activity.window.decorView
            var fakeView: EditText? = decorView.findViewWithTag(ID_SOFT_INPUT_EDIT_TEXT)
            if (fakeView == null) {
                fakeView = EditText(activity)
                fakeView.setTag(ID_SOFT_INPUT_EDIT_TEXT)
                if (decorView is ViewGroup) {
                    decorView.addView(fakeView, 0, 0)
                }
                fakeView.requestFocus()
            } else {
                fakeView.requestFocus()
            }
            view = fakeView
        }
        hideSoftInput(view)
    }

    @JvmStatic
    private fun inputMethodManager(): InputMethodManager? {
        // Uses the application context, so the manager does not depend on any activity.
        val imm = AppGlobals.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)
        return if (imm is InputMethodManager) imm else null
    }

    @JvmStatic
    fun isSoftInputVisible(activity: Activity?): Boolean {
        // True only when the gap exceeds the baseline; at the bars-only baseline the height is 0.
        return getDecorViewVisibleHeight(activity?.window) > 0
    }

    @JvmStatic
    fun registerSoftInputChangedListener(
        activity: Activity?,
        softInputChangedListener: OnSoftInputChangedListener?
    ) {
        if (activity == null) return
        val frameLayout = activity.findViewById<FrameLayout>(android.R.id.content)
        // The starting height is captured, so the first callback fires only on an actual change.
        var height: Int = getDecorViewVisibleHeight(activity.window)
        val onGlobalLayoutListener: OnGlobalLayoutListener =
            object : OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val heightTmp: Int = getDecorViewVisibleHeight(activity.window)
                    // Reports only on a change, with isShow being height > 0; repeated layouts at
                    // the same height stay silent.
                    if (height != heightTmp) {
                        height = heightTmp
                        softInputChangedListener?.onSoftInputChanged(height > 0, height)
                    }
                }
            }
        frameLayout.viewTreeObserver
            .addOnGlobalLayoutListener(onGlobalLayoutListener)
        // A second registration on the same activity overwrites this tag, so unregister then
        // removes only the latest listener.
        frameLayout.setTag(
            TAG_SOFT_INPUT_CHANGE_LISTENER, onGlobalLayoutListener
        )
    }

    @JvmStatic
    fun showSoftInput(view: View) {
        // Flags 0 requests an explicit show.
        showSoftInput(view, 0)
    }

    @JvmStatic
    fun toggleSoftInput() {
        val imm = inputMethodManager()
        imm?.toggleSoftInput(0, 0)
    }

    /**
     * @param flags Provides additional operating flags.  Currently may be
     * 0 or have the [InputMethodManager.SHOW_IMPLICIT] bit set.
     */
    @JvmStatic
    fun showSoftInput(view: View, flags: Int) {
        val imm = inputMethodManager()
        if (imm != null) {
            // The view is made focusable and focused first, because the input method manager shows
            // the keyboard for the focused view.
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            view.requestFocus()
            // Handler() binds to the calling thread's looper, so this must run on a thread with a
            // Looper. If the manager reports the keyboard hidden, it is toggled once more.
            imm.showSoftInput(view, flags, object : ResultReceiver(Handler()) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    super.onReceiveResult(resultCode, resultData)
                    if (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN
                        || resultCode == InputMethodManager.RESULT_HIDDEN
                    ) {
                        toggleSoftInput()
                    }
                }
            })
            // A forced-show toggle is also requested right away, without waiting for the result
            // above.
            imm.toggleSoftInput(
                InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY
            )
        }
    }

    @JvmStatic
    fun hideSoftInput(view: View) {
        val imm = inputMethodManager()
        if (imm != null) {
            // Hides by the view's window token, so the view must be attached for this to have a
            // target.
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    @JvmStatic
    fun unregisterSoftInputChangedListener(activity: Activity?) {
        if (activity == null) return
        val frameLayout = activity.findViewById<FrameLayout>(android.R.id.content)
        val tag = frameLayout.getTag(TAG_SOFT_INPUT_CHANGE_LISTENER)
        // Does nothing if no listener was registered on this activity's content view.
        if (tag is OnGlobalLayoutListener) {
            frameLayout.viewTreeObserver.removeOnGlobalLayoutListener(tag)
        }
    }
}
