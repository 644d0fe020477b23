/*
 * Reacts to the soft keyboard appearing and disappearing, but only while the fragment reports that
 * its web view has focus. Showing the keyboard hides the download view, scrolls to the tab top and
 * stops the scroll view from clearing focus. Hiding it reverses each of these steps.
 */
package com.xiaomi.appuniverse.ui.detail

import android.view.View
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.SoftKeyBoardListener
import com.xiaomi.appuniverse.util.ThreadUtils

internal class InitViewKeyboardListener(private val fragment: AppDetailFragmentV2) :
    SoftKeyBoardListener.OnSoftKeyBoardChangeListener {

    override fun keyBoardShow(height: Int) {
        val hasFocus: Boolean = fragment.isWebViewHasFocus()
        Log.d("AppDetailFragmentV2", "keyBoardShow  || hasFocus = $hasFocus")
        if (hasFocus) {
            fragment.setDownloadViewVisibility(View.GONE, false)
            fragment.scrollToTabTop()
            // This stays false until the keyboard hides and focus clearing is turned back on.
            fragment.scrollView.shouldClearFocus = false
        }
    }

    override fun keyBoardHide(height: Int) {
        val hasFocus: Boolean = fragment.isWebViewHasFocus()
        Log.d("AppDetailFragmentV2", "keyBoardHide  || hasFocus = $hasFocus")
        if (hasFocus) {
            fragment.currentWebView?.callJsFunc("hideInputBox", "", null)
            // The JavaScript call and the focus flag take effect at once, but the download view
            // reappears only after 200 ms on the main thread.
            ThreadUtils.runOnMainThreadDelayed({
                fragment.setDownloadViewVisibility(
                    View.VISIBLE,
                    false
                )
            }, 200)
            fragment.scrollView.shouldClearFocus = true

            // The pager height is set up again once the keyboard is gone.
            fragment.initPagerHeight()

        }
    }
}
