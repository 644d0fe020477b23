/*
 * Gives empty bodies for all four AnimatorListener callbacks, so subclasses override only the ones
 * they need.
 */
package com.xiaomi.appuniverse.util

import android.animation.Animator

open class DefaultAnimatorListener : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
