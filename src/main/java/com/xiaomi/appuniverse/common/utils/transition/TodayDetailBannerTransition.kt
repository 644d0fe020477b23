/*
 * Fades the banner and posts event-bus messages when the animation starts and ends, tagged with
 * the enter flag and rId. On exit, it hides the supporting views as soon as the animator is
 * requested, before anything plays.
 */
package com.xiaomi.appuniverse.common.utils.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.transition.Fade
import android.transition.TransitionValues
import android.view.View
import android.view.ViewGroup
import com.xiaomi.appuniverse.common.utils.TransitionAnimModel
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

/**
 * 详情页banner过渡动画，在动画开始与结束时通过EventBus发送TransitionAnimModel事件
 */
class TodayDetailBannerTransition(
    private val rId: String?,
    private val enter: Boolean,
    private val appInfoView: View?,
    private val contentView: View,
    private var llTitle: View? = null
) : Fade() {

    override fun createAnimator(
        sceneRoot: ViewGroup?,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator? {
        // 退出时隐藏应用信息、内容和标题
        if (!enter) {
            // Hiding runs on every exit call, even when Fade returns null and no event is ever
            // posted.
            appInfoView?.visibility = View.GONE
            contentView.visibility = View.GONE
            llTitle?.visibility = View.GONE
        }
        // 默认的fade动画
        val animator = super.createAnimator(sceneRoot, startValues, endValues)
        animator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // A second argument of true marks the start and false marks the end; subscribers
                // tell the two phases apart only by this flag.
                EventBusWrapper.post(TransitionAnimModel(enter, true, rId))
            }

            override fun onAnimationEnd(animation: Animator) {
                EventBusWrapper.post(TransitionAnimModel(enter, false, rId))
            }
        })
        return animator
    }
}
