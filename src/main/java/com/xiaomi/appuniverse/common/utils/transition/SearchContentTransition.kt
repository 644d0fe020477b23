/*
 * Pairs the platform fade with a horizontal slide of the back icon, which comes in from the left
 * on enter and leaves to the left otherwise. Both play together for a fixed duration.
 */
package com.xiaomi.appuniverse.common.utils.transition

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.transition.Fade
import android.transition.TransitionValues
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

class SearchContentTransition(private val backIcon: View, private val enter: Boolean) : Fade() {
    companion object {
        /**
         * Duration in milliseconds, applied to the whole set in place of the transition's own
         * duration.
         */
        const val DURATION = 167L
    }

    override fun createAnimator(
        sceneRoot: ViewGroup?,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator? {
        if (startValues == null || endValues == null) return null
        val animator = super.createAnimator(sceneRoot, startValues, endValues)
            ?: return null
        // This is the distance from the parent's left edge to the icon's right edge, so
        // translating by -offset moves the icon fully off the left side; left 16 and width 48 give
        // -64.
        val offset = (backIcon.width + backIcon.left).toFloat()
        val translateBack = if (enter) {
            ObjectAnimator.ofFloat(backIcon, View.TRANSLATION_X, -offset, 0f)
        } else {
            ObjectAnimator.ofFloat(backIcon, View.TRANSLATION_X, 0f, -offset)
        }
        // The decelerate interpolator is set on the slide only, not on the whole set.
        translateBack.interpolator = DecelerateInterpolator()
        val animatorGroup = AnimatorSet()
        animatorGroup.playTogether(
            // fade动画
            animator,
            // 后退按钮平移动画
            translateBack
        )
        animatorGroup.duration = DURATION
        return animatorGroup
    }
}
