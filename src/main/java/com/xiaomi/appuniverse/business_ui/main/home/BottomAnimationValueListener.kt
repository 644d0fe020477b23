/*
 * Moves the view by translationY = ofValue - value; with ofValue 320, the view goes from 320 to
 * 160 at the midpoint and ends at 0.
 */
package com.xiaomi.appuniverse.business_ui.main.home

import android.animation.ValueAnimator

internal class BottomAnimationValueListener(
    private val ofValue: Float,
    private val owner: BottomAnimationRunnable
) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        val animatedValue = valueAnimator.animatedValue as Float
        owner.fragment.bottomView.translationY = ofValue - animatedValue
    }
}
