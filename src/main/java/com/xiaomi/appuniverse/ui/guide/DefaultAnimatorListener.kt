/*
 * Provides empty bodies for the four Animator.AnimatorListener callbacks, so an open subclass
 * overrides only the ones it needs.
 */
package com.xiaomi.appuniverse.ui.guide

import android.animation.Animator

open class DefaultAnimatorListener: Animator.AnimatorListener {


    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {

    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }
}
