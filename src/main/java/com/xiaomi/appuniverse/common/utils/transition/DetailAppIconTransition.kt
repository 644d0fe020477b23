package com.xiaomi.appuniverse.common.utils.transition

import android.transition.ChangeBounds
import android.transition.ChangeImageTransform
import android.transition.ChangeTransform
import android.transition.TransitionSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator

/**
 * Shared-element transition of the app icon between the page that opened the detail page and the
 * detail header: the icon moves and scales to its new bounds on enter, and back on return.
 */
class DetailAppIconTransition(enter: Boolean) : TransitionSet() {
    init {
        ordering = ORDERING_TOGETHER
        addTransition(ChangeBounds())
        addTransition(ChangeTransform())
        addTransition(ChangeImageTransform())
        duration = if (enter) 350L else 300L
        interpolator = if (enter) DecelerateInterpolator() else AccelerateDecelerateInterpolator()
    }
}
