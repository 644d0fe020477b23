/*
 * Keeps the fragment's bottom view in step with the slide animation that BottomAnimationRunnable
 * starts, and reaches the fragment through that runnable. Start makes the view visible and blocks
 * its touch events. End restores the events, re-enables pull-to-refresh and tells the player and
 * search bar that the animation is done.
 */
package com.xiaomi.appuniverse.business_ui.main.home

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class BottomAnimationListener internal constructor(
    private val ofValue: Float,
    private val owner: BottomAnimationRunnable
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        super.onAnimationStart(animation)
        owner.fragment.bottomView.visibility = View.VISIBLE
        //带动画切换 禁掉点击事件
        owner.fragment.bottomView.disableEvent = true
    }

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        owner.fragment.homePagePlayerView?.showAppInfoContentView()
        owner.fragment.headerSearchBarView.onFocusVideoAnimationEnd()
        owner.fragment.homePagePlayerView?.dealFocusAnimatorFinish()
        //动画完成后 开启下拉刷新
        owner.fragment.setSwipeRefreshLayoutEnable(true)
        //动画结束 恢复点击事件
        owner.fragment.bottomView.disableEvent = false
    }

    /**
     * Android also calls onAnimationEnd after a cancel, so the end steps still run; this handler
     * only gives the events back first.
     */
    override fun onAnimationCancel(animation: Animator) {
        super.onAnimationCancel(animation)
        //动画取消 恢复点击事件
        owner.fragment.bottomView.disableEvent = false
    }
}
