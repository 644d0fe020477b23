/*
 * Home header AppBarLayout behavior that changes how long snap animations take and limits how far
 * a downward fling can expand the header. animateOffsetTo picks a duration from the fling velocity
 * or, without velocity, from distance, header height and animateOffsetVelocityRatio.
 * onNestedScroll rewrites negative unconsumed fling scroll when videoScrollRange is non-zero.
 */
package com.xiaomi.appuniverse.common.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

import com.xiaomi.appuniverse.customappbarlayout.AppBarLayout

import kotlin.math.roundToInt

public class HomePageHeaderBehavior : AppBarLayout.Behavior {

    /**
     * A value of 0 turns the fling limit off. Otherwise a non-touch downward scroll stops with the
     * header offset at -videoScrollRange.
     */
    var videoScrollRange: Int = 0

    /**
     * Values of 0 or below are stored as 1, so the division in animateOffsetTo never divides by
     * zero or changes sign.
     */
    var animateOffsetVelocityRatio: Int = 1
        set(value) {
            field = if (value <= 0)
                1 else value
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    // Slows the snap animation: fling duration is tripled, otherwise scaled by distance and ratio
    override fun animateOffsetTo(coordinatorLayout: CoordinatorLayout, child: AppBarLayout,
                                 offset: Int, velocity: Float) {
        val distance = Math.abs(getTopBottomOffsetForScrollingSibling() - offset)
        val absVelocity = Math.abs(velocity)
        val duration: Int
        if (absVelocity > 0) {
            // Example: distance 300 px at 1000 px/s gives 0.3 s, which becomes 300 ms and is
            // tripled to 900 ms.
            duration = 3 * (1000 * (distance / absVelocity)).roundToInt()
        } else {
            // Example: distance 150, height 300, ratio 2 gives 0.5 / 2 = 0.25. That yields 1.25 ×
            // 100 = 125 ms for a negative offset, or 187 ms for any other offset.
            val distanceRatio = distance.toFloat() / child.height
            val adjustedRatio = distanceRatio / animateOffsetVelocityRatio
            duration = ((adjustedRatio + 1) * if (offset < 0) 100 else 150).toInt()
        }
        animateOffsetWithDuration(coordinatorLayout, child, offset, duration)
    }

    /**
     * Returns both settings to their defaults, which turns the fling limit off.
     */
    fun resetScrollSetting() {
        videoScrollRange = 0
        animateOffsetVelocityRatio = 1
    }


    override fun onNestedScroll(
            coordinatorLayout: CoordinatorLayout, child: AppBarLayout, target: View,
            dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        var newDyUnconsumed = dyUnconsumed
        if (videoScrollRange != 0 && newDyUnconsumed < 0 && type == ViewCompat.TYPE_NON_TOUCH) {
            val curOffset: Int = child.y.toInt()
            // Example: range 300, offset -500, dy -250. Since -500 + 250 = -250 > -300, the fling
            // is stopped and dy becomes -200, so the header ends at -300.
            if (curOffset - newDyUnconsumed > -videoScrollRange) {
                ViewCompat.stopNestedScroll(target, type)

                newDyUnconsumed = curOffset + videoScrollRange

            }
        }
        super.onNestedScroll(
                coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed,
                newDyUnconsumed, type)
    }
}
