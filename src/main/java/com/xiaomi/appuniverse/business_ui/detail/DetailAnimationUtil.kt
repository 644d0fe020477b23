/*
 * Static helpers for two view animations: resizing a view's layout width to a target, and sliding
 * a view in from its bottom or right edge to its resting position. Each helper creates and starts
 * its own animator and reports completion through a callback.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import java.lang.ref.WeakReference

class DetailAnimationUtil {

    interface AnimationCallback {
        fun onAnimationEnd()
    }

    companion object {

        const val TAG = "DetailAnimationUtil"

        fun startButtonAnimation(
                view: View,
                aimWidth: Int,
                animationDuration: Long,
                function: () -> Unit
        ) {
            // Animates from the current measured width; each frame writes the value into
            // layoutParams and requests layout, so the view reflows as it resizes.
            val animator = ValueAnimator.ofInt(view.width, aimWidth)
            animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val params = view.layoutParams
                    params.width = animation.animatedValue as Int
                    view.requestLayout()
                    //动画执行结束
                    if (animation.animatedValue == aimWidth) {
                        function()
                    }
                }
            })
            animator.duration = animationDuration
            animator.start()
        }

        fun startPopupAnimation(
            view: View,
            animationDuration: Long,
            animCallback: AnimationCallback,
            isBottom: Boolean = true
        ) {
            // Held weakly so the running animator does not keep the callback alive; if it has been
            // collected, completion is skipped.
            val runnableRef = WeakReference(animCallback)
            // Starts one full height below, or one width to the right, and eases to 0; a view not
            // yet laid out has size 0 and does not move.
            val value: ObjectAnimator = if (isBottom) {
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, view.height.toFloat(), 0f)
            } else {
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, view.width.toFloat(), 0f)
            }
            value.setDuration(animationDuration)
            value.interpolator = DecelerateInterpolator()
            value.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    view.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    runnableRef.get()?.onAnimationEnd()
                }

                // Cancelling also reports completion.
                override fun onAnimationCancel(animation: Animator) {
                    onAnimationEnd(animation)
                }
            })
            value.start()
        }
    }
}
