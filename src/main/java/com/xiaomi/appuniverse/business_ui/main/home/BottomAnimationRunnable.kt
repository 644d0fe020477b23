/*
 * Builds a 500 ms ease-in-out animator that slides the fragment's bottom view up into place,
 * stores it in bottomViewAnimator, attaches the value and lifecycle listeners, and starts it.
 */
package com.xiaomi.appuniverse.business_ui.main.home

import android.animation.ValueAnimator
import android.view.animation.AccelerateDecelerateInterpolator

import com.xiaomi.appuniverse.R

internal class BottomAnimationRunnable(val fragment: NativeHomePagePagerFragment) :
    Runnable {
    override fun run() {
        // With no context, nothing is animated and the bottom tab is not shown.
        if (fragment.context() == null) {
            return
        }
        // Distance to travel is half the video height plus the corner dimension; for example, 300
        // + 20 gives 320.
        val ofValue =
            (fragment.halfVideoHeight + fragment.resources.getDimension(
                R.dimen.native_home_header_menu_corner
            ))
        // With a single value, the animator runs from 0 up to ofValue.
        val valueAnimator = ValueAnimator.ofFloat(ofValue)
        fragment.bottomViewAnimator = valueAnimator.setDuration(500L)
        val bottomViewAnim = fragment.bottomViewAnimator
        if (bottomViewAnim != null) {
            bottomViewAnim.setInterpolator(AccelerateDecelerateInterpolator())
            bottomViewAnim.addUpdateListener(BottomAnimationValueListener(ofValue, this))
            bottomViewAnim.addListener(BottomAnimationListener(ofValue, this))
            bottomViewAnim.start()
            // These calls run right after start, while the view is still fully offset.
            fragment.showBottomTabAndQuitFullScreen()
            fragment.homePagePlayerView?.setFocusVideoAppInfo()
        }
    }
}
