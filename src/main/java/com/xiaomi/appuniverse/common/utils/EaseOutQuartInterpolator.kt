/*
 * Quartic ease-out timing curve: input 0.5 gives f = -0.5, so 1 - 0.0625 = 0.9375.
 */
package com.xiaomi.appuniverse.common.utils

import android.animation.TimeInterpolator

class EaseOutQuartInterpolator : TimeInterpolator {
    override fun getInterpolation(input: Float): Float {
        val f = input - 1.0f
        return 1.0f - (f * f * f * f)
    }
}
