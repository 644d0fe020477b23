/*
 * Exponential ease-out timing curve; input 1 is pinned to exactly 1, since 1 - 2^-10 is about
 * 0.999.
 */
package com.xiaomi.appuniverse.common.utils

import android.animation.TimeInterpolator
import kotlin.math.pow

class EaseOutExpoInterpolator : TimeInterpolator {
    override fun getInterpolation(input: Float) =
        if (input == 1.0f) 1.0f else (1 - 2.0.pow(-10.0 * input)).toFloat()
}
